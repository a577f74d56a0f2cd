/*
 * Collects one or more images for a single FileInfo upload slot and posts them to the server as
 * Base64 form fields. onCreate reads the FileInfo, photo mode and fragment name from the launching
 * intent, fills the header, then starts GetImageActivity once. Each OK result adds an image path
 * to uploadingImageList, which ImageListAapter draws as a grid. The add-more button reopens
 * GetImageActivity through the UploadOptionInterface callbacks, and the upload button builds the
 * request in callUploadApi. A success reply shows a dialog whose OK button leaves the screen.
 */
package com.calrorex.stemwizard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrorex.stemwizard.appAdapter.ImageListAapter;
import com.calrorex.stemwizard.appInterface.ServerResponse;
import com.calrorex.stemwizard.appInterface.UploadOptionInterface;
import com.calrorex.stemwizard.dao.FileInfo;
import com.calrorex.stemwizard.utility.PreferenceUtility;
import com.calrorex.stemwizard.utility.Utility;
import com.calrorex.stemwizard.webservice.ConnectWebService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageActivity extends CapturereadyBaseActivity implements View.OnClickListener, UploadOptionInterface {
    /**
     * Paths returned by GetImageActivity, in the order they were picked. The same list object is
     * handed to ImageListAapter, so additions appear after notifyDataSetChanged, and its order
     * sets the filename_N/file_N indices.
     */
    private final ArrayList<String> uploadingImageList = new ArrayList<>();
    private ImageListAapter imageListAapter;
    private FileInfo fileInfo;
    /**
     * 0 or 1 from the "photo" extra, or -1 when the extra is absent; it is forwarded unchanged to
     * GetImageActivity.
     */
    private int mImageUploadType;
    private final String []options= new String []{"open camera", "Existing picture", "Cancel"};
    /**
     * True while ConnectWebService reports a request in progress through setLoading; onClick
     * ignores upload taps during that time, so a second request is not started.
     */
    private boolean loading;
    private String fragmentName;
    private Intent intent;
    /**
     * One request code is shared by the first pick and every add-more pick, so all results go
     * through the same branch of onActivityResult.
     */
    private static final int UPLOADING_IMAGE = 10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        // fileInfo must be present, because initialize and callUploadApi dereference it without a
        // null check.
        fileInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
        mImageUploadType = getIntent().getIntExtra("photo", -1);
        fragmentName = getIntent().getStringExtra("fragment");
        initialize();
         intent = new Intent(UploadImageActivity.this, GetImageActivity.class);
        // Any other photo value, including -1, leaves the intent without a "photo" extra.
        if(mImageUploadType == 0)
        {
            intent.putExtra("photo",0);

        }
        else if(1== mImageUploadType)
        {
            intent.putExtra("photo",1);
        }

        // The picker is posted rather than started inline. On API 21 and later it waits 500 ms;
        // below that it uses 0 ms, which still runs only after onCreate has returned and the
        // message queue reaches it.
        int delayMilliSeconds =0;
        if(Build.VERSION_CODES.LOLLIPOP<=Build.VERSION.SDK_INT)
        {
            delayMilliSeconds =500;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                startActivityForResult(intent, UPLOADING_IMAGE);
            }
        }, delayMilliSeconds);



        // Cleared here so the first upload tap is accepted.
        loading = false;
    }


    private void initialize() {
        LinearLayout btAddOneMore=(LinearLayout)findViewById(R.id.btAddOneMore);
        TextView welcomeMessage=(TextView)findViewById(R.id.welcomeMessage);
        welcomeMessage.setText("Welcome " + PreferenceUtility.getString(this, "name"));
        btAddOneMore.setOnClickListener(this);
        Button btUpload = (Button) findViewById(R.id.btUpload);
        btUpload.setOnClickListener(this);

        RecyclerView imageListRecyclerView = (RecyclerView) findViewById(R.id.imageListRecyclerView);
        // Thumbnails are laid out in a vertical grid of three columns.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        imageListRecyclerView.setLayoutManager(layoutManager);
        imageListAapter = new ImageListAapter(uploadingImageList);
        imageListRecyclerView.setAdapter(imageListAapter);


        TextView filename = (TextView) findViewById(R.id.filename);
        TextView fileType = (TextView) findViewById(R.id.fileType);
        filename.setText(""+fileInfo.getFile_name());

        // An isef_forms value of "0" means a category upload, shown by its category name; any
        // other value is shown as is. callUploadApi makes the same choice for the "type" field.
        if (fileInfo.getIsef_forms().equals("0")) {
            fileType.setText(fileInfo.getCategory_name());
        } else {
            fileType.setText(fileInfo.getIsef_forms());
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks add nothing to the list.
        if (Activity.RESULT_OK != resultCode) return;

        if (requestCode == UPLOADING_IMAGE)
        {


            // A null path is still added; ImageListAapter shows null entries with no image, and
            // encodeBase64 would then fail on it.
            String path = data.getStringExtra("imagePath");
            uploadingImageList.add(path);
            imageListAapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings(value = {"ConstantConditions"})

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btAddOneMore) {
            addMoreImage();
        } else if (id == R.id.btUpload) {

            // Taps made while a request is in flight are dropped.
            if(!loading) {
                // checkFileSizeVaild returns true, so the upload is built only when the network
                // check passes.
                if (!checkFileSizeVaild()) {

                } else if (Utility.isNetworkAvailable(UploadImageActivity.this, true)) {
                    callUploadApi();
                }
            }

        }
    }

    private void callUploadApi() {
        // An empty list stops here with a prompt, before any request is built or any file is
        // encoded.
        if (uploadingImageList.size() == 0) {
            Utility.alerDialog(UploadImageActivity.this, "Add image to be uploaded");
            return;
        }
        ConnectWebService connectWebService = new ConnectWebService();
        // setLoading keeps the loading flag in step with the request, so onClick can reject repeat
        // taps.
        connectWebService.setOnServerResponse(new ServerResponse() {
            @Override
            public void setLoading(boolean isLoading) {
                loading = isLoading;
            }

            @Override
            public void onServerResponse(String json) {
                try {
                    // An authentication failure is detected by an exact match on the raw reply,
                    // before JSON parsing, and leads to the logout dialog.
                    if (json.equals("{\"response\":\"Authentication Failed\"}" )) {
                        Utility.logoutConfirmDialog(UploadImageActivity.this);
                    } else {
                        Log.d("tag",""+json);
                        JSONObject jsonObject =new JSONObject(json);
                        String check=jsonObject.getString("result");

                        // Only a result of "success" uses this class's alerDialog, whose OK button
                        // leaves the screen. Other results keep the user here with the list
                        // intact, so they can try again.
                        if (check.equals("success")) {
                            alerDialog(UploadImageActivity.this, "File uploaded successfully");
                        } else {
                            Utility.alerDialog(UploadImageActivity.this, "Failed to upload");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.alerDialog(UploadImageActivity.this, "There was some problem with the connection to the server.Please try again");
                }
            }

            @Override
            public void onServerError(String error) {
                Utility.alerDialog(UploadImageActivity.this, "There was some problem with the connection to the server.Please try again");
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("region_id",PreferenceUtility.getString(UploadImageActivity.this, "region_id"));
        params.put("studentId",PreferenceUtility.getString(UploadImageActivity.this, "student_id"));
        if(fileInfo.getIsef_forms().equals("0"))
        {
            params.put("type",fileInfo.getCategory_name());
        }
        else
        {
            params.put("type","isef");
        }
        params.put("api_token",PreferenceUtility.getString(UploadImageActivity.this, "access_token"));
        params.put("upload_id",fileInfo.getUpload_id());
        params.put("mile_id",fileInfo.getMile_id());


        // Each image adds an indexed pair in list order. With two paths this gives
        // filename_0/file_0 and then filename_1/file_1. The name is the last segment of the path,
        // and the file is its whole contents, Base64-encoded in memory.
        for (int i=0;i<uploadingImageList.size(); i++){
            params.put("filename_"+i,new File(uploadingImageList.get(i)).getName());
            params.put("file_"+i,encodeBase64(new File(uploadingImageList.get(i))));
        }
        params.put("info_id", Utility.getStudentInfoId(UploadImageActivity.this));

        connectWebService.setLoadingMessage("Please wait uploading...");
        connectWebService.stringPostRequest("https://uploads.example/api/v1/uploadFiles", UploadImageActivity.this, params,true);




    }

    public void alerDialog(Context context, String message){
        // deleteUploadedImages runs on a new background thread, so the dialog shows without
        // waiting for it; nothing here waits for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utility.deleteUploadedImages(null);
            }
        }).start();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(Html.fromHtml("<font color='#F0A134'>" + message + "</font>."));
        // The dialog is not cancelable, so only OK closes it, and the OK handler always calls
        // onBackPressed.
        dialog.setCancelable(false);
        dialog.setPositiveButton(Html.fromHtml("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                onBackPressed();
            }
        });
        AlertDialog alertDialog = dialog.show();
        // getButton is called after show(), because AlertDialog creates its buttons only when it
        // is shown.
        Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextColor(Color.parseColor("#F0A134"));

    }


    private boolean checkFileSizeVaild() {
        return true;
    }

    /**
     * Reads the whole file into memory through an 8 KB buffer and returns it as Base64 with
     * DEFAULT flags, which insert a line break every 76 characters. Returns null if the file
     * cannot be opened or read; try-with-resources closes the stream in every case.
     */
    private String encodeBase64(File selectedPicture) {
        try (BufferedInputStream bis = new BufferedInputStream (new FileInputStream(selectedPicture))) {
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead;
            while( (bytesRead = bis.read(buffer)) != -1)
                baos.write(buffer, 0, bytesRead);
            return  Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the upload option chooser with this activity as the listener; the user's choice
     * arrives at onTakePhoto or chooseFromGallery.
     */
    private void addMoreImage() {
        Utility.showUploadOption(this, this, null);
    }

    @Override
    public void onTakePhoto(FileInfo fileInfo) {
        Intent openCamera=new Intent(UploadImageActivity.this, GetImageActivity.class);
        openCamera.putExtra("photo",0);
        startActivityForResult(openCamera, UPLOADING_IMAGE);

    }

    @Override
    public void chooseFromGallery(FileInfo fileInfo) {

        Intent openGallery=new Intent(UploadImageActivity.this, GetImageActivity.class);
        openGallery.putExtra("photo",1);
        startActivityForResult(openGallery, UPLOADING_IMAGE);
    }
}
