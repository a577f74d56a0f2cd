/*
 * Tests the picture and upload flow. Tapping a list row checks its status and asks for storage
 * access before opening UploadImageActivity with the row's FileInfo. GetImageActivity takes a
 * picture from the camera or picks one, turns it upright, scales it and returns its path. The
 * upload screen sends every kept picture to the server and reports success, unknown files, expired
 * sessions and an unreachable server. Test pictures are real JPEGs written with ImageIO, and
 * results are passed back by replaying activity results through Robolectric shadows.
 */
package com.calrorex.stemwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.support.v4.app.Fragment;

import com.calrorex.stemwizard.appFragmnet.IsefFragment;
import com.calrorex.stemwizard.appFragmnet.RequiredFilesFragment;
import com.calrorex.stemwizard.dao.FileInfo;
import com.calrorex.stemwizard.utility.PreferenceUtility;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** A row's picture is taken or picked, kept and uploaded to the stand-in server. */
public class UploadTest extends AppTest {
    /**
     * Both storage permissions, in the order the app requests them; HomeActivityTest reuses this
     * array.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A real JPEG picture of that size. */
    static File jpeg(File file, int width, int height) throws Exception {
        // Creates the parent directory so ImageIO can write into a fresh folder; TYPE_INT_RGB is
        // used because JPEG has no alpha channel.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static File pictures() {
        // The app's private external pictures folder, where the camera output file is written
        // below.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /** Picks an option of the latest picture-options list. */
    static void choose(int option) {
        ListView options = ((AlertDialog) latestDialog()).getListView();
        // Clicks the laid-out child at that position, with the position also passed as the item
        // id.
        options.performItemClick(options.getChildAt(option), option, option);
        idle();
    }

    private static Bitmap shown(Activity activity) {
        // Waits for a bitmap drawable, so the picture has been decoded before it is measured.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    private static void tapRow(Fragment fragment, int row) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerViewTeam);
        // Waits until that row is laid out, since clicking needs an actual child view.
        waitFor(() -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
    }

    @Test
    public void approvedIsefFileIsRefusedButRequiredFileIsOffered() {
        HomeTabActivity home = HomeTabTest.home("team");
        IsefFragment isef = HomeTabTest.fragment(home, IsefFragment.class);
        // Row 1 of the ISEF list is approved, and the app refuses to take another file for it.
        tapRow(isef, 1);
        assertEquals("Your file has been approved.You cannot upload another file.", dialogMessage());

        // An approved required file may be handed in again.
        RequiredFilesFragment required = new RequiredFilesFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, required).commitNow();
        tapRow(required, 1);
        // An options list rather than a refusal shows that the required file can be handed in
        // again.
        assertNotNull(((AlertDialog) latestDialog()).getListView());
    }

    @Test
    public void rowOpensUploadScreenOnceStorageIsGranted() {
        HomeTabActivity home = HomeTabTest.home("team");
        IsefFragment isef = HomeTabTest.fragment(home, IsefFragment.class);
        tapRow(isef, 0);
        choose(0);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        // Until storage is granted, the upload screen must not have been started.
        assertTrue(lastStarted() == null || !lastStarted().getComponent().getClassName().endsWith("UploadImageActivity"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Results of 0 mean PERMISSION_GRANTED, so the app goes on with the pending choice.
        home.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{0, 0});
        Intent upload = lastStarted();
        assertEquals(UploadImageActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(0, upload.getIntExtra("photo", -1));
        // The fragment extra names the list that opened the screen.
        assertEquals("IsefFragment", upload.getStringExtra("fragment"));
        FileInfo row = (FileInfo) upload.getSerializableExtra("fileInfo");

        // Granted already: the existing picture goes straight on.
        tapRow(isef, 0);
        choose(1);
        upload = lastStarted();
        assertEquals(1, upload.getIntExtra("photo", -1));
        assertEquals(row.getUpload_id(), ((FileInfo) upload.getSerializableExtra("fileInfo")).getUpload_id());
    }

    private static GetImageActivity getImage(int photo) {
        // Photo 0 starts the camera and photo 1 starts the picker, as the two tests below check.
        return Robolectric.buildActivity(GetImageActivity.class, new Intent().putExtra("photo", photo)).setup().get();
    }

    @Test
    public void cameraPictureIsSharedShownAndKeptSmaller() throws Exception {
        GetImageActivity activity = getImage(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content URI with the package name as its authority, and the file
        // behind it lies in pictures().
        assertEquals("com.calrorex.stemwizard", output.getAuthority());
        File photo = jpeg(new File(pictures(), output.getLastPathSegment()), 3000, 2000);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // A 90-degree EXIF orientation makes the stored 3000x2000 photo one that must be shown
        // upright as taller than wide.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Bitmap bitmap = shown(activity);
        assertTrue("turned upright", bitmap.getHeight() > bitmap.getWidth());

        tap(activity, R.id.keepPicture);
        waitFor(activity::isFinishing);
        File kept = new File(shadowOf(activity).getResultIntent().getStringExtra("imagePath"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Files.readAllBytes(kept.toPath())));
        // The upright 2000x3000 picture is scaled so its long side is 1280, and its width becomes
        // 2000 * 1280 / 3000 = 853.3, kept as 853.
        assertEquals(1280, image.getHeight());
        assertEquals(853, image.getWidth());
    }

    @Test
    public void existingPictureFromFileOrContentAndRetake() throws Exception {
        GetImageActivity activity = getImage(1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A cancelled pick leaves no picture, so keeping it brings the "Select image" alert.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        tap(activity, R.id.keepPicture);
        assertEquals("Select image", dialogMessage());

        File local = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.jpg"), 40, 30);
        // A file URI is decoded directly, keeping the 40-pixel width.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        assertEquals(40, shown(activity).getWidth());

        // Content with no local file is copied to a file first.
        Uri content = Uri.parse("content://media.example/picture/7");
        File remote = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "remote.jpg"), 60, 20);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream(Files.readAllBytes(remote.toPath())));
        ((ImageView) activity.findViewById(R.id.imageView)).setImageDrawable(null);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(60, shown(activity).getWidth());

        // Retake reopens the options, and choosing 1 starts the picker again.
        tap(activity, R.id.retake);
        choose(1);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    static FileInfo row(String uploadId, String mileId) {
        // Gson fills FileInfo from a JSON object using its field names; doc_status is
        // NOT_SUBMITTED and isef_forms is "4".
        return new Gson().fromJson("{\"upload_id\":\"" + uploadId + "\",\"mile_id\":\"" + mileId
                + "\",\"category_name\":\"Human Participants\",\"isef_forms\":\"4\",\"file_name\":\"Upload file\",\"doc_status\":\"NOT_SUBMITTED\"}", FileInfo.class);
    }

    static UploadImageActivity uploadScreen(FileInfo row) {
        // Starts the upload screen with the same extras a list row passes: the row, the camera
        // option and the calling fragment.
        return Robolectric.buildActivity(UploadImageActivity.class, new Intent(RuntimeEnvironment.getApplication(), UploadImageActivity.class)
                .putExtra("fileInfo", row).putExtra("photo", 0).putExtra("fragment", "IsefFragment")).setup().get();
    }

    /** Answers the picture screen that the upload screen opened with a kept picture. */
    static void keep(UploadImageActivity activity, File picture) {
        // Peeks without consuming until the upload screen has started GetImageActivity, then takes
        // that request off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null && shadowOf(activity)
                .peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(GetImageActivity.class.getName()));
        ShadowActivity.IntentForResult getImage = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GetImageActivity.class.getName(), getImage.intent.getComponent().getClassName());
        // Answers with an imagePath extra, the same key GetImageActivity returns.
        shadowOf(activity).receiveResult(getImage.intent, Activity.RESULT_OK, new Intent().putExtra("imagePath", picture.getAbsolutePath()));
    }

    @Test
    public void uploadSendsEveryPictureAndMarksSubmitted() throws Exception {
        signIn("team", "team-pass");
        UploadImageActivity activity = uploadScreen(row("1004", "31"));
        assertEquals("Upload file", text(activity, R.id.filename));
        assertEquals("4", text(activity, R.id.fileType));
        activity.findViewById(R.id.btUpload).performClick();
        // Uploading with no picture yet gives this alert instead of a request.
        assertEquals("Add image to be uploaded", dialogMessage());

        File upload = new File(pictures(), "upload");
        keep(activity, jpeg(new File(upload, "first.jpg"), 30, 20));
        activity.findViewById(R.id.btAddOneMore).performClick();
        // Add-one-more reopens the options, and choosing 0 starts the picture screen again.
        choose(0);
        keep(activity, jpeg(new File(upload, "second.jpg"), 20, 30));
        RecyclerView thumbnails = activity.findViewById(R.id.imageListRecyclerView);
        waitFor(() -> thumbnails.getChildCount() == 2);
        assertTrue(((ImageView) thumbnails.getChildAt(1)).getDrawable() instanceof BitmapDrawable);

        activity.findViewById(R.id.btUpload).performClick();
        assertEquals("File uploaded successfully.", alertAfter(latestDialog()));
        // The local pictures are deleted after a successful upload.
        waitFor(() -> upload.listFiles().length == 0);
        // The server keeps each picture under the upload id followed by an underscore and its file
        // name.
        assertEquals(Arrays.asList("1004_first.jpg", "1004_second.jpg"), Arrays.asList(uploads.toFile().list()).stream().sorted().collect(java.util.stream.Collectors.toList()));
        HomeTabTest.clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        HomeTabActivity home = start(HomeTabActivity.class);
        // Fixes the student to 9001, whose row 3 has file type "4", the one just uploaded; after
        // the upload it must show the waiting icon.
        HomeTabActivity.studentId = "9001";
        IsefFragment isef = HomeTabTest.fragment(home, IsefFragment.class);
        isef.getView().findViewById(R.id.lyRefreah).performClick();
        HomeTabTest.loadedRows(isef, 4);
        RecyclerView list = isef.getView().findViewById(R.id.recyclerViewTeam);
        ImageView icon = HomeTabTest.bind(list, 3).itemView.findViewById(R.id.categoryIcon);
        assertEquals(R.mipmap.home_activity_waiting, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void uploadFailuresAreTold() throws Exception {
        signIn("team", "team-pass");
        File picture = jpeg(new File(pictures(), "upload/one.jpg"), 10, 10);
        UploadImageActivity unknown = uploadScreen(row("9999", "31"));
        keep(unknown, picture);
        unknown.findViewById(R.id.btUpload).performClick();
        // Upload id 9999 is unknown to the server, which gives the failure alert.
        assertEquals("Failed to upload", alertAfter(latestDialog()));

        PreferenceUtility.storeString(unknown, "expired", "access_token");
        UploadImageActivity expired = uploadScreen(row("1004", "31"));
        keep(expired, picture);
        expired.findViewById(R.id.btUpload).performClick();
        // An expired token gives the session alert instead of a failure.
        assertEquals("Your session has expired. Please login again.", alertAfter(latestDialog()));

        server.stop();
        UploadImageActivity offline = uploadScreen(row("1004", "31"));
        keep(offline, picture);
        offline.findViewById(R.id.btUpload).performClick();
        assertEquals(HomeTabTest.SERVER_PROBLEM, alertAfter(latestDialog()));
        // With the server down the connection alert is shown and the screen stays open.
        assertFalse(offline.isFinishing());
    }
}
