/*
 * Gets one image from the camera or from a content picker, previews it, and on keep returns a
 * compressed copy's path to the caller. The photo intent extra picks the first source: 0 opens the
 * camera, and any other value, including the missing-extra default of -1, opens the picker.
 * onActivityResult stores the result in mPhotoImagePath and shows it. Retake reopens the upload
 * option dialog, whose callbacks relaunch a source. Keep needs a non-null path, compresses it on a
 * background task and finishes with RESULT_OK and an imagePath extra.
 */
package com.calrorex.stemwizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.andexert.library.RippleView;
import com.calrorex.stemwizard.appInterface.ImageCompressInterface;
import com.calrorex.stemwizard.appInterface.UploadOptionInterface;
import com.calrorex.stemwizard.dao.FileInfo;
import com.calrorex.stemwizard.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GetImageActivity extends CapturereadyBaseActivity implements RippleView.OnRippleCompleteListener,
        ImageCompressInterface, UploadOptionInterface {
    /**
     * When Utility.getPath returns this value, the picked image is fetched through
     * Utility.downloadImage before it is previewed.
     */
    public static String DOWNLOAD_IMAGE = "download_image";
    /**
     * Shared by both picker branches; a dialog still showing is dismissed before a new one
     * replaces it, and the UI runnable nulls it after dismissing.
     */
    ProgressDialog progressDialog;
    /**
     * Current image path: set by createImageFile before the camera runs, or by getPath or
     * downloadImage after a pick; cleared on a non-OK result and in onDestroy.
     */
    private String mPhotoImagePath;
    private int mImageUploadType;
    private final String[] options = {"open camera", "Existing picture", "Cancel"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_image);
        intialize();
        // -1 is the default when the caller sent no photo extra, and it falls to the picker
        // branch.
        mImageUploadType = getIntent().getIntExtra("photo", -1);

        if (mImageUploadType == 0) {
            takePhoto();
        } else {
            chooseExistingPhoto();
        }

    }

    @Override
    protected void onDestroy() {
        mPhotoImagePath = null;
        Utility.recycleImagesFromView(findViewById(R.id.imageView));
        super.onDestroy();
    }

    private void intialize() {
        RippleView ripbtRetake = (RippleView) findViewById(R.id.retake);
        RippleView ripbtKeepPicture = (RippleView) findViewById(R.id.keepPicture);
        ripbtRetake.setOnRippleCompleteListener(this);
        ripbtKeepPicture.setOnRippleCompleteListener(this);
    }


    private void chooseExistingPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Request code 1 routes the returned content URI to the picker branch of onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void takePhoto() {
        // If createImageFile throws, only a stack trace is printed, no camera is launched, and
        // mPhotoImagePath keeps its previous value.
        File photoFile = null;
        try {
            photoFile = createImageFile(this);
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The authority string must match a FileProvider declared for the app; the content URI
            // lets the camera write into app-specific storage without a raw file path.
            Uri outputFileUri = FileProvider.getUriForFile(GetImageActivity.this,
                    "com.calrorex.stemwizard",
                    photoFile);

            // Let every camera app that can handle the intent write to the file
            List<ResolveInfo> resolvedIntentActivities = this.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                String packageName = resolvedIntentInfo.activityInfo.packageName;

                this.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    outputFileUri);
            // With EXTRA_OUTPUT the picture is written into the file, so the result branch for
            // request 0 reads mPhotoImagePath rather than the returned intent.
            startActivityForResult(takePictureIntent, 0);
        }


    }

    private File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir can return null when external storage is unavailable, and
        // createTempFile then falls back to the system temp directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Recorded before the camera is launched because the camera result carries no path back.
        mPhotoImagePath = image.getAbsolutePath();
        return image;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Any result other than RESULT_OK, including cancel, clears the path so keep will ask
        // for an image.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 0:
                    // Null here means no file was prepared, so the preview is skipped.
                    if (mPhotoImagePath != null) {

                        try {
                            ImageView imageView = (ImageView) findViewById(R.id.imageView);
                            // Any exception while building the bitmap only prints a trace and
                            // leaves the preview empty; the path stays set, so keep can still
                            // proceed.
                            imageView.setImageBitmap(Utility.fixImageRotationImageView(mPhotoImagePath, null));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case 1:
                    // Returns without touching mPhotoImagePath, so an earlier selection remains.
                    if (data == null) {
                        return;
                    }
                    final Uri imageUri = data.getData();
                    if (imageUri != null) {
                        // getPath turns the URI into a path string; a null result leaves no
                        // preview and a null path, so keep asks for an image again.
                        mPhotoImagePath = Utility.getPath(GetImageActivity.this, imageUri);
                        if (mPhotoImagePath != null) {
                            if (mPhotoImagePath.equals(DOWNLOAD_IMAGE)) {
                                // Dismissing a leftover dialog first keeps only one spinner on
                                // screen.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                progressDialog = new ProgressDialog(this);
                                progressDialog.setMessage(Html.fromHtml("<font color='#F0A134'  ><big>Please wait...</big></font>"));
                                // Not cancelable, so the user waits until the worker posts back to
                                // the UI thread.
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // downloadImage runs on the worker thread, and its result
                                        // overwrites mPhotoImagePath before the posted runnable
                                        // reads it for the preview.
                                        mPhotoImagePath = Utility.downloadImage(imageUri, GetImageActivity.this);
                                        if (GetImageActivity.this != null) {
                                            // Views may only be touched on the UI thread, so
                                            // dismissing the dialog and setting the bitmap are
                                            // posted with runOnUiThread.
                                            GetImageActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                        progressDialog = null;
                                                    }
                                                    ImageView imageView = (ImageView) findViewById(R.id.imageView);
                                                    imageView.setImageBitmap(Utility.fixImageRotationImageView(mPhotoImagePath, null));
                                                }
                                            });
                                        }
                                    }
                                });
                                thread.start();


                            } else {

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                progressDialog = new ProgressDialog(this);
                                progressDialog.setMessage(Html.fromHtml("<font color='#F0A134'  ><big>Please wait...</big></font>"));
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                // The path is already known in this branch; the thread only posts
                                // the preview to the UI thread, where it runs after
                                // onActivityResult has returned.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (GetImageActivity.this != null) {
                                            GetImageActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                        progressDialog = null;
                                                    }
                                                    ImageView imageView = (ImageView) findViewById(R.id.imageView);

                                                    try {
                                                        // Exceptions are logged under the OutOfMemoryError
                                                        // tag and the view stays empty, while
                                                        // mPhotoImagePath keeps the picked path.
                                                        imageView.setImageBitmap(Utility.fixImageRotationImageView(mPhotoImagePath, null));
                                                    } catch (Exception e) {

                                                        Log.d("OutOfMemoryError", "Exception" + e.toString());
                                                    }
                                                }
                                            });

                                        }
                                    }
                                });
                                thread.start();
                            }
                        }

                    }
                    break;
            }
        } else {
            mPhotoImagePath = null;
        }
    }

    private void onUploadImage() {
        // This activity is passed as the UploadOptionInterface, so the chosen option comes back
        // through onTakePhoto or chooseFromGallery, each of which relaunches a source.
        Utility.showUploadOption(this, this, null);
    }

    @Override
    public void onTakePhoto(FileInfo item) {
        // The FileInfo argument is ignored; only the source type is recorded before the camera is
        // launched again.
        mImageUploadType = 0;
        takePhoto();
    }

    @Override
    public void chooseFromGallery(FileInfo item) {
        mImageUploadType = 1;
        chooseExistingPhoto();
    }

    @Override
    public void onComplete(RippleView rippleView) {
        switch (rippleView.getId()) {
            case R.id.keepPicture:
                // A null path means nothing was taken or picked yet, or the last attempt was
                // cancelled, so an alert asks for an image instead of compressing.
                if (mPhotoImagePath != null) {
                    compressImage();
                } else {
                    Utility.alerDialog(this, "Select image");
                }
                break;
            case R.id.retake:
                onUploadImage();
                break;

        }
    }

    private void compressImage() {
        // Created here but shown in onPreExecute, which runs on the UI thread before
        // doInBackground starts.
        final ProgressDialog pDialog = new ProgressDialog(this);

        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage(Html.fromHtml("<font color='#F0A134'>Please wait compressing image...</font>."));
        pDialog.setCancelable(false);

        final AsyncTask<String, Void, String> convertTask = new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (pDialog != null) {
                    pDialog.show();
                }
            }

            @Override
            protected String doInBackground(String... params) {

                // Runs on a background thread; the returned string is handed to onImageCompressed
                // as the compressed file's path, which may be null or empty.
                return Utility.compressImageByRatio(mPhotoImagePath);

            }

            @Override
            protected void onPostExecute(String bitmap) {
                super.onPostExecute(bitmap);
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // onPostExecute runs on the UI thread, so the result can be delivered and the
                // activity finished from here.
                onImageCompressed(bitmap);
            }
        }.execute();


    }

    /**
     * Either way the caller gets RESULT_OK with an imagePath extra. For example, a null or empty
     * string from compression sends back mPhotoImagePath unchanged, and a non-empty one replaces
     * it.
     */
    @Override
    public void onImageCompressed(String bitmapPath) {


        // Fall back to the original image when compression produced no file
        if (TextUtils.isEmpty(bitmapPath)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("imagePath", mPhotoImagePath);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("imagePath", bitmapPath);
            setResult(RESULT_OK, resultIntent);
            finish();
        }


    }


}
