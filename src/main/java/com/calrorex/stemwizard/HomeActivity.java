/*
 * Shows a signed-in student's file list, lets them pick an image for a file, and handles logout. A
 * refresh tap posts the stored student id, token and region id to the server. The JSON array that
 * comes back fills two lists, each with its own adapter, and then updates a "more" counter. Either
 * adapter calls onUploadImage when a file needs an image. That path may first ask for storage
 * permissions, so onUploadImage saves the chosen file and source in fields for
 * onRequestPermissionsResult to reuse before it opens UploadImageActivity. An authentication
 * failure or logout clears the login flag and returns to SignInActivity.
 */
package com.calrorex.stemwizard;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrorex.stemwizard.appAdapter.FileInfoListAdapterTeam;
import com.calrorex.stemwizard.appInterface.FileUploadInterface;
import com.calrorex.stemwizard.appInterface.ServerResponse;
import com.calrorex.stemwizard.dao.FileInfo;
import com.calrorex.stemwizard.material_animations.TransitionHelper;
import com.calrorex.stemwizard.utility.PreferenceUtility;
import com.calrorex.stemwizard.utility.Utility;
import com.calrorex.stemwizard.webservice.ConnectWebService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends CapturereadyBaseActivity implements FileUploadInterface {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only reacts to this
     * value.
     */
    private static final int PERMISSIONS_REQUEST = 10;
    /**
     * Both lists receive the same parsed server rows, each backing its own adapter, so the two
     * views show identical contents.
     */
    private final ArrayList<FileInfo> mDataTeam = new ArrayList<>();
    private final ArrayList<FileInfo> mDataIndiviual = new ArrayList<>();
    /**
     * Scratch list rebuilt on every permission check with only the permissions still missing.
     */
    private final ArrayList<String> mRequestList = new ArrayList<>();
    /**
     * Dialog positions matter: 0 means camera, 1 means gallery, and 2 is treated as cancel by
     * onUploadImage.
     */
    private final String[] mOptions = new String[]{"open camera", "Existing picture", "Cancel"};
    /**
     * Insertion-ordered so the student picker lists names in the order they were added; only the
     * keys are displayed.
     */
    private final Map<String, String> mStudentList = new LinkedHashMap<>();
    private FileInfoListAdapterTeam mFileInfoListAdapterTeam, mFileInfoListAdapterIndiviual;
    private LinearLayout mLyRefresh;
    private boolean mLoading;
    /**
     * File waiting for a permission result; set when a request is issued and read back in
     * onRequestPermissionsResult.
     */
    private FileInfo mFileInfo;
    /**
     * Picture source chosen in the dialog (0 camera, 1 gallery), kept so the permission callback
     * can build the same intent.
     */
    private int mImageUploadType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Views and click listeners are wired before the student map is filled; that is fine
        // because the map is only read when the picker opens.
        intialize();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        mStudentList.put("student1", "1");
        mStudentList.put("student2", "2");
        mStudentList.put("student3", "3");
        mStudentList.put("student4", "4");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupWindowAnimations() {
        Slide slide = new Slide();
        slide.setSlideEdge(Gravity.LEFT);
        slide.setDuration(500);
        getWindow().setReenterTransition(slide);
        getWindow().setExitTransition(slide);

    }

    private void intialize() {
        mLyRefresh = (LinearLayout) findViewById(R.id.lyRefreah);
        ImageView imLogout = (ImageView) findViewById(R.id.imLogout);
        TextView tvWelcome = (TextView) findViewById(R.id.welcomeMessage);
        tvWelcome.setText("Welcome " + PreferenceUtility.getString(this, "name"));

        // team
        RecyclerView recyclerViewTeam = (RecyclerView) findViewById(R.id.recyclerViewTeam);
        recyclerViewTeam.setLayoutManager(new LinearLayoutManager(this));
        // Both adapters report uploads to this activity, so one onUploadImage serves both lists.
        mFileInfoListAdapterTeam = new FileInfoListAdapterTeam(mDataTeam, 0);
        mFileInfoListAdapterTeam.setOnFileUploadListner(this);
        recyclerViewTeam.setAdapter(mFileInfoListAdapterTeam);

        // Individual
        RecyclerView recyclerViewIndividual = (RecyclerView) findViewById(R.id.recyclerViewIndiviual);
        recyclerViewIndividual.setLayoutManager(new LinearLayoutManager(this));
        mFileInfoListAdapterIndiviual = new FileInfoListAdapterTeam(mDataIndiviual, 0);
        mFileInfoListAdapterIndiviual.setOnFileUploadListner(this);
        recyclerViewIndividual.setAdapter(mFileInfoListAdapterIndiviual);

        imLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutConfirmDialog(HomeActivity.this, "Click OK to Logout");
            }
        });
        mLyRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fetch runs only when a network is available, so tapping while offline sends
                // no request.
                if (Utility.isNetworkAvailable(HomeActivity.this, true))
                    callGetFileDetails();
            }
        });
        RelativeLayout rlSelectStudent = (RelativeLayout) findViewById(R.id.rlSelectStudent);
        rlSelectStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStudentNameList();
            }
        });

    }

    private void showStudentNameList() {
        // Copies the map keys into an array in insertion order so the dialog index maps straight
        // back to a name.
        final String[] studentName = new String[mStudentList.size()];
        int i = 0;
        for (Map.Entry<String, String> stringStringEntry : mStudentList.entrySet()) {
            studentName[i] = stringStringEntry.getKey();
            ++i;
        }
        // A checked index of -1 opens the dialog with nothing preselected; choosing a row closes
        // it and shows that name.
        new AlertDialog.Builder(this).setSingleChoiceItems(studentName, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TextView tvStudentName = (TextView) findViewById(R.id.tvStudentName);
                tvStudentName.setText(studentName[which]);
            }
        }).show();
    }

    private void logoutConfirmDialog(final Context context, String message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml("<font color='#F0A134'>" + message + "</font>."));
        builder.setPositiveButton(Html.fromHtml("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Clears the stored login flag so the app will not treat the user as signed in.
                PreferenceUtility.storeBoolean(context, false, "login");
                // CLEAR_TASK with NEW_TASK makes the sign-in screen the only activity in a fresh
                // task, so Back cannot return here.
                Intent intent = new Intent(context, SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(Html.fromHtml("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        android.support.v7.app.AlertDialog alertDialog = builder.show();
        // Button colors are set after show() because the dialog's buttons do not exist until it
        // has been created.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#F0A134"));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#F0A134"));
    }

    private void callGetFileDetails() {
        ConnectWebService service = new ConnectWebService();
        service.setOnServerResponse(new ServerResponse() {
            @Override
            public void setLoading(boolean loading) {
                // Mirrors the web call's loading state into the activity.
                mLoading = loading;
            }

            @Override
            public void onServerResponse(String result) {
                // Exact match against one literal body; any other failure text falls through to
                // JSON parsing and the retry alert.
                if (result.equals("{\"response\":\"Authentication Failed\"}")) {
                    PreferenceUtility.storeBoolean(HomeActivity.this, false, "login");
                    Intent intent = new Intent(HomeActivity.this, SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    try {
                        Gson gson = new Gson();
                        // A syntactically valid but non-array body throws JsonSyntaxException and
                        // lands in the catch; so does an empty body or "null", which parse to null.
                        List<FileInfo> list = gson.fromJson(result, new TypeToken<ArrayList<FileInfo>>() {
                        }.getType());
                        if (list == null) {
                            throw new JsonSyntaxException("no file list");
                        }

                        // The refresh control is hidden only after a parse succeeds, so a failed
                        // load leaves it visible for another try.
                        mLyRefresh.setVisibility(View.GONE);
                        mDataTeam.clear();
                        mDataTeam.addAll(list);
                        mFileInfoListAdapterTeam.notifyDataSetChanged();

                        mDataIndiviual.clear();
                        mDataIndiviual.addAll(list);
                        mFileInfoListAdapterIndiviual.notifyDataSetChanged();

                        // Clearing the parsed list is harmless because addAll has already copied
                        // its elements into both backing lists.
                        list.clear();
                        updateTeamCount();

                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        Utility.alerDialog(HomeActivity.this, "Please try again");
                    }
                }
            }

            @Override
            public void onServerError(String result) {
                Utility.alerDialog(HomeActivity.this, "Please try again");
            }
        });

        // The three request fields come from values saved in preferences; a missing value is sent
        // as whatever PreferenceUtility returns.
        Map<String, String> map = new HashMap<>();
        map.put("studentId", PreferenceUtility.getString(HomeActivity.this, "student_id"));
        map.put("api_token", PreferenceUtility.getString(HomeActivity.this, "access_token"));
        map.put("region_id", PreferenceUtility.getString(HomeActivity.this, "region_id"));
        service.setLoadingMessage("Please wait Loading");
        service.stringPostRequest("https://portal.example/api/v1/getFileData?", this, map, true);
    }


    private void updateTeamCount() {
        final TextView tvTeamListCount = (TextView) findViewById(R.id.tvTeamListCount);
        // Delayed 100 ms so the RecyclerView can lay out the new rows before the last visible
        // position is read.
        tvTeamListCount.postDelayed(new Runnable() {
            @Override
            public void run() {
                RecyclerView recyclerViewTeam = (RecyclerView) findViewById(R.id.recyclerViewTeam);
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerViewTeam.getLayoutManager();
                int positionItem = mLayoutManager.findLastVisibleItemPosition();
                // Rows below the last visible one: with 10 rows and position 3 last visible, 10 -
                // 1 - 3 = 6, so "6 more". With no rows the position is -1 and 0 - 1 - (-1) = 0.
                int positionNow = mDataTeam.size() - 1 - positionItem;
                tvTeamListCount.setText(positionNow + " more");
            }
        }, 100L);

    }

    @Override
    public void onUploadImage(final FileInfo fileInfo, int fileType) {
        new AlertDialog.Builder(this).setSingleChoiceItems(mOptions, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Index 2 is the Cancel entry, which closes the dialog without doing anything
                // else.
                if (2 == which)
                    return;
                mImageUploadType = which;
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    // If permissions are still missing, the file is saved and this method stops;
                    // onRequestPermissionsResult later finishes the launch.
                    if (!checkForPermissions()) {
                        mFileInfo = fileInfo;
                        return;
                    }
                }
                // Clears any earlier pending file once permissions are already granted and the
                // launch goes ahead here.
                mFileInfo = null;
                Intent intent = new Intent(HomeActivity.this, UploadImageActivity.class);
                intent.putExtra("fileInfo", fileInfo);
                // Passes the source through unchanged, so UploadImageActivity gets 0 for camera or
                // 1 for gallery.
                if (mImageUploadType == 0) // camera
                {
                    intent.putExtra("photo", 0);
                } else if (mImageUploadType == 1) // gallery photo
                {
                    intent.putExtra("photo", 1);
                }
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    transitionToActivity(intent);
                } else {
                    startActivity(intent);
                }
            }
        }).show();
    }

    /**
     * Though Its need to get Image bitmap and give Uri for the image. I need to access SDcard attributes.
     * So need to prompt User explicitly to allow the access .
     * For Android 6.0 and above need to ask the user for SDcard Access permissions.
     * {permission.READ_EXTERNAL_STORAGE,permission.WRITE_EXTERNAL_STORAGE}
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean checkForPermissions() {
        // Cleared first so only permissions missing in this call are requested.
        mRequestList.clear();
        // nothing to request when both permissions are already granted
        if (ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Below Android 6.0 checkSelfPermission reports install-time permissions as granted,
            // so this branch returns true there.
            return true;
        } else {
            if (ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mRequestList.add(permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mRequestList.add(permission.WRITE_EXTERNAL_STORAGE);
            }
            // Asks only for the missing ones; the answer arrives asynchronously in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, mRequestList.toArray(new String[mRequestList.size()]), PERMISSIONS_REQUEST);
        }
        // False tells the caller a request is pending and it must not start the upload itself.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty, so we check
                int length = grantResults.length;
                int index = 0;
                // The index advances inside the condition, so the loop stops at the first denial;
                // for [granted, denied], index reaches 1, then the denied entry ends the loop
                // without launching.
                while (index < length && grantResults[index++] == PackageManager.PERMISSION_GRANTED) {
                    // The launch happens only after the last result has been checked and every
                    // result was granted.
                    if (index == length) {
                        Intent intent = new Intent(this, UploadImageActivity.class);
                        // Uses the file and source saved by onUploadImage when it had to wait for
                        // the request.
                        intent.putExtra("fileInfo", mFileInfo);
                        if (mImageUploadType == 0) // camera
                        {
                            intent.putExtra("photo", 0);
                        } else if (mImageUploadType == 1) // gallery photo
                        {
                            intent.putExtra("photo", 1);
                        }
                        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                            transitionToActivity(intent);
                        } else {
                            startActivity(intent);
                        }
                    }
                }
            }
            break;
        }
    }

    private void transitionToActivity(final Intent intent) {
        startActivity(
                intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(this, TransitionHelper.createSafeTransitionParticipants(this, true)).toBundle()
        );
    }
}
