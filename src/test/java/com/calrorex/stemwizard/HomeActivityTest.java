/*
 * Tests the single-list home screen after signing in as the team account. Refreshing fills the
 * team and individual lists from the server. A body that is not a list brings a retry alert, and
 * an expired session signs the user out. The tests also cover the student picker, the logout
 * confirmation, and tapping a row to open the upload screen once storage access is granted. Each
 * test starts from home(), and the test that points the app at a second HttpServer through the
 * stemwizard.server property points it back at server.port() before it ends.
 */
package com.calrorex.stemwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.calrorex.stemwizard.dao.FileInfo;
import com.calrorex.stemwizard.utility.PreferenceUtility;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

/** The single-list home screen, opened by its intent. */
public class HomeActivityTest extends AppTest {

    /**
     * Signs in before starting the screen so the activity finds a stored session, using the same
     * username plus "-pass" pattern that HomeTabTest.home builds.
     */
    private static HomeActivity home() {
        signIn("team", "team-pass");
        return start(HomeActivity.class);
    }

    /**
     * Relies on findViewById's inferred return type, so an id that belongs to some other kind of
     * view fails with a ClassCastException at the caller.
     */
    private static RecyclerView list(HomeActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void refreshLoadsBothListsAndCountsRowsBelow() {
        HomeActivity activity = home();
        assertEquals("Welcome team", text(activity, R.id.welcomeMessage));
        activity.findViewById(R.id.lyRefreah).performClick();
        // The load is asynchronous, so the test polls until the count label ends in " more" before
        // it reads any rows.
        waitFor(() -> text(activity, R.id.tvTeamListCount).endsWith(" more"));
        assertEquals(24, HomeTabTest.rows(list(activity, R.id.recyclerViewTeam)).size());
        // Both lists are compared by their bound fileType texts and hold the same 24 rows.
        assertEquals(HomeTabTest.rows(list(activity, R.id.recyclerViewTeam)), HomeTabTest.rows(list(activity, R.id.recyclerViewIndiviual)));
        assertFalse(shown(activity.findViewById(R.id.lyRefreah)));
        // The count label gives the rows below the last visible one: with 24 rows and last visible
        // position 9, it reads 24 - 1 - 9 = 14 more.
        int lastVisible = ((LinearLayoutManager) list(activity, R.id.recyclerViewTeam).getLayoutManager()).findLastVisibleItemPosition();
        // A position above 0 shows the list was really laid out, so the count check below is not
        // trivially met.
        assertTrue(lastVisible > 0);
        assertEquals((24 - 1 - lastVisible) + " more", text(activity, R.id.tvTeamListCount));
    }

    @Test
    public void bodyThatIsNoListAlertsAndExpiredSessionSignsOut() throws Exception {
        HomeActivity activity = home();
        // The handler reads the body through this reference on each request, so the test can
        // change it between taps; "{}" is an object, not a list.
        AtomicReference<String> body = new AtomicReference<>("{}");
        // Port 0 lets the system choose a free port on loopback, and that port is read back from
        // getAddress() below.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // The content length is taken from String.length(), which matches the byte count for
            // ASCII bodies such as "{}" and "null".
            exchange.sendResponseHeaders(200, body.get().length());
            exchange.getResponseBody().write(body.get().getBytes());
            exchange.close();
        });
        other.start();
        // Sends the app's next requests to this server instead of the shared one.
        System.setProperty("stemwizard.server", "http://127.0.0.1:" + other.getAddress().getPort());
        try {
            activity.findViewById(R.id.lyRefreah).performClick();
            assertEquals("Please try again", alertAfter(latestDialog()));
            // After a failed load the refresh bar stays visible so the user can try again.
            assertTrue(shown(activity.findViewById(R.id.lyRefreah)));
            // A JSON null is not a list either, so it must give the same alert.
            body.set("null");
            activity.findViewById(R.id.lyRefreah).performClick();
            assertEquals("Please try again", alertAfter(latestDialog()));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            other.stop(0);
        }

        System.setProperty("stemwizard.server", "http://127.0.0.1:" + server.port());
        // The server refuses this token, so the refresh clears the login flag, opens
        // SignInActivity and finishes the screen.
        PreferenceUtility.storeString(activity, "expired", "access_token");
        activity.findViewById(R.id.lyRefreah).performClick();
        waitFor(activity::isFinishing);
        assertFalse(pref("login"));
        assertEquals(SignInActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void studentRowOffersFourStudents() {
        HomeActivity activity = home();
        activity.findViewById(R.id.rlSelectStudent).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The student dialog lists four entries, and picking index 2 shows "student3".
        assertEquals(4, dialog.getItems().length);
        dialog.clickOnItem(2);
        assertEquals("student3", text(activity, R.id.tvStudentName));
    }

    @Test
    public void logoutAsksThenSignsOut() {
        HomeActivity activity = home();
        activity.findViewById(R.id.imLogout).performClick();
        assertEquals("Click OK to Logout.", dialogMessage());
        // The positive button both clears the login flag and finishes the screen.
        HomeTabTest.clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pref("login"));
        assertEquals(SignInActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowOpensUploadScreenWithChosenSource() {
        HomeActivity activity = home();
        activity.findViewById(R.id.lyRefreah).performClick();
        RecyclerView team = list(activity, R.id.recyclerViewTeam);
        waitFor(() -> team.getChildCount() > 0);
        lastStarted();
        team.getChildAt(0).performClick();
        // Item 1 asks for an existing picture; storage is not granted yet, so Robolectric records
        // a permission-request intent instead of the upload screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", lastStarted().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UploadTest.STORAGE);
        // Grants storage and replays the callback with the recorded request code and results of 0
        // (PERMISSION_GRANTED), which lets the app go on to the upload screen.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                UploadTest.STORAGE, new int[]{0, 0});
        Intent upload = lastStarted();
        assertEquals(UploadImageActivity.class.getName(), upload.getComponent().getClassName());
        // The photo extra carries the option index chosen in the dialog: 1 here, 0 further down.
        assertEquals(1, upload.getIntExtra("photo", -1));
        assertEquals("1001", ((FileInfo) upload.getSerializableExtra("fileInfo")).getUpload_id());

        // Storage is already granted now, so choosing item 0 starts the upload screen straight
        // away.
        team.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, lastStarted().getIntExtra("photo", -1));
    }
}
