/*
 * Shared base for the upload tabs: it takes upload requests from the file list adapter, offers the
 * upload choices, checks storage permissions and then opens UploadImageActivity with the chosen
 * file and mode. onUploadImage refuses approved files outside the required-files list, and
 * otherwise hands off to the option dialog. The UploadOptionInterface callbacks onTakePhoto and
 * chooseFromGallery set mode 0 or 1. If storage permissions are missing, the file and mode wait in
 * fields until onRequestPermissionsResult finds every result granted and resumes the launch.
 * onResume clears the waiting file.
 */
package com.calrorex.stemwizard.appFragmnet;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.View;

import com.calrorex.stemwizard.HomeTabActivity;
import com.calrorex.stemwizard.UploadImageActivity;
import com.calrorex.stemwizard.appInterface.FileUploadInterface;
import com.calrorex.stemwizard.appInterface.UploadOptionInterface;
import com.calrorex.stemwizard.dao.FileInfo;
import com.calrorex.stemwizard.material_animations.TransitionHelper;
import com.calrorex.stemwizard.utility.Utility;

import java.util.ArrayList;

public class BaseFragment extends Fragment implements FileUploadInterface, UploadOptionInterface {

    private static final String mOptions[] = new String[]{"open camera", "Existing picture", "Cancel"};
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request made
     * in checkForPermissions.
     */
    private static final int PERMISSIONS_REQUEST = 0x0A;
    /**
     * Rebuilt on each permission check so it holds only the permissions missing at that moment;
     * protected so subclasses can read it.
     */
    protected final ArrayList<String> mRequestList = new ArrayList<>();
    /**
     * File kept while the permission dialog is open, so the launch can resume with it after the
     * result arrives.
     */
    private FileInfo mFileInfo;
    /**
     * Upload mode sent as the "photo" extra: 0 from onTakePhoto, 1 from chooseFromGallery.
     */
    private int mImageUploadType;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            int grantCount = 0;

            // Stops at the first result that is not granted, so grantCount equals
            // the length only when every requested permission was granted.
            for (; grantCount < grantResults.length; grantCount++) if (grantResults[grantCount] != PackageManager.PERMISSION_GRANTED) break;

            // A cancelled request delivers no results and opens nothing.
            if (grantResults.length > 0 && grantCount == grantResults.length) {
                // Reuses the mode and file stored before the request, so the activity opens in the
                // mode the user picked.
                showUploadActivity(mFileInfo, getClass().getSimpleName(), mImageUploadType);
            }

        }
    }

    /*
    Check for read and write permission
     */
    private boolean checkForPermissions() {
        // Clearing first stops permissions from an earlier check being requested again.
        mRequestList.clear();

        // With both permissions already held, this returns true without showing any dialog.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
            return true;

        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            mRequestList.add("android.permission.READ_EXTERNAL_STORAGE");

        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            mRequestList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        // Asks only for the missing permissions; the answer comes back to
        // onRequestPermissionsResult under PERMISSIONS_REQUEST.
        requestPermissions(mRequestList.toArray(new String[mRequestList.size()]), PERMISSIONS_REQUEST);

        // False tells the caller to hold off; the launch then happens from
        // onRequestPermissionsResult.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mFileInfo = null;
    }

    /**
     * effect of transition animation
     * @param intent
     */
    private void transitionToActivity(Intent intent) {
        // The participant pairs from TransitionHelper feed the shared-element scene animation
        // built just below.
        @SuppressWarnings("unchecked") Pair<View, String>[] pairs = TransitionHelper.createSafeTransitionParticipants(getActivity(),
                true);
        getActivity().startActivity(
                intent,
                ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity(), pairs).
                        toBundle());
    }

    /**
     * upload image file
     * @param fileInfo
     * @param fileType
     */
    @Override
    public void onUploadImage(FileInfo fileInfo, int fileType)
    {

        // An approved file blocks new uploads except in the required files.
        if(fileInfo.getDoc_status().equals("APPROVED")  && fileType!=HomeTabActivity.REQUIRED_FILE)
        {
            // Returns before the option dialog, so no upload choice is offered for this file.
            Utility.alerDialog(getActivity(),"Your file has been approved.You cannot upload another file.");
            return;
        }
        Utility.showUploadOption(getActivity(), this,fileInfo);

    }

    @Override
    public void onTakePhoto(FileInfo fileInfo) {
        mImageUploadType = 0;

        // Permissions are checked only on API 21 and later; older devices go straight to the
        // upload screen.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            if (!checkForPermissions()) {
                // Saved only on the deferred path, so onRequestPermissionsResult can open the
                // upload screen for this file.
                mFileInfo = fileInfo;
                return;
            }
        }

        // The tag is the runtime subclass name, for example "IsefFragment", which lets
        // UploadImageActivity tell which tab started it.
        showUploadActivity(fileInfo, getClass().getSimpleName(), 0);
    }

    @Override
    public void chooseFromGallery(FileInfo fileInfo) {
        mImageUploadType = 1;

        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            if (!checkForPermissions()) {
                mFileInfo = fileInfo;
                return;
            }
        }

        showUploadActivity(fileInfo, getClass().getSimpleName(), 1);

    }

    /**
     * on file Upload
     * @param fileInfo
     * @param tagFragment
     * @param imageUploadType
     */
    public void showUploadActivity(FileInfo fileInfo, String tagFragment, int imageUploadType) {

        // Keys "fileInfo", "fragment" and "photo" carry the file, the caller's class name and the
        // upload mode.
        Intent intent = new Intent(getActivity().getApplicationContext(), UploadImageActivity.class);
        intent.putExtra("fileInfo", fileInfo);
        intent.putExtra("fragment", tagFragment);
        intent.putExtra("photo",imageUploadType);

        // Scene transition on API 21 and later, plain startActivity below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            transitionToActivity(intent);
        else
            startActivity(intent);
    }



}
