/*
 * Tests the tabbed home screen. It checks which tabs appear for the stored flags and login type,
 * and what the ISEF, common and required lists show, including status icons. It also covers
 * reloads on tab and student changes, the retry bar after a server error, expired sessions, the
 * no-record and domain dialogs, and logout. Rows are read by binding each adapter position into a
 * fresh view holder rather than reading laid-out children, so rows off screen are counted too.
 * Expected orders depend on which student is selected first, so tests branch on
 * HomeTabActivity.studentId. Several helpers and constants here are reused by HomeActivityTest and
 * UploadTest.
 */
package com.calrorex.stemwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrorex.stemwizard.appFragmnet.CommanFileFragment;
import com.calrorex.stemwizard.appFragmnet.IsefFragment;
import com.calrorex.stemwizard.appFragmnet.RequiredFilesFragment;
import com.calrorex.stemwizard.utility.PreferenceUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/** The home tabs and their lists, signed in against the stand-in server. */
public class HomeTabTest extends AppTest {
    /**
     * ISEF rows of student 9001 in list order; 9002 has the same four files in a different order.
     */
    static final List<String> ISEF_9001 = Arrays.asList("1A", "Checklist", "3", "4");
    static final List<String> ISEF_9002 = Arrays.asList("Checklist", "3", "4", "1A");
    /**
     * The exact alert text for an unreachable server, also expected by UploadTest.
     */
    static final String SERVER_PROBLEM = "There was some problem with the connection to the server.Please try again";

    static HomeTabActivity home(String username) {
        signIn(username, username + "-pass");
        return start(HomeTabActivity.class);
    }

    /**
     * Collects tab titles in tab order; an activity with no tabs gives an empty list.
     */
    private static List<String> tabs(HomeTabActivity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * Returns the first attached fragment of that type; if the tab for it was never added, the
     * AssertionError names the type.
     */
    static <T extends Fragment> T fragment(HomeTabActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Each row's text, bound through the list's own adapter. */
    static List<String> rows(Fragment fragment) {
        // Every list fragment here uses the same recyclerViewTeam id for its list.
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerViewTeam);
        return rows(list);
    }

    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // Goes up to getItemCount rather than getChildCount, so positions that are not laid out
        // are bound and counted as well.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            texts.add(((TextView) bind(list, i).itemView.findViewById(R.id.fileType)).getText().toString());
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        // Creates a detached holder of view type 0 and binds the position into it; the raw adapter
        // type is why the unchecked warning is suppressed.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    static List<String> loadedRows(Fragment fragment, int count) {
        // Waits for the exact row count, so a partial or still-empty list is never returned.
        waitFor(() -> rows(fragment).size() == count);
        return rows(fragment);
    }

    private static String firstStudent() {
        // Takes the first key of the stored student map; the screen is expected to show this
        // student's name first.
        return PreferenceUtility.getHaspMap(RuntimeEnvironment.getApplication(), "student_detail").keySet().iterator().next();
    }

    @Test
    public void tabsFollowStoredFlags() {
        HomeTabActivity team = home("team");
        // The team account with both flags set gets the ISEF tab, then the common tab.
        assertEquals(Arrays.asList(HomeTabActivity.ISEF, HomeTabActivity.COMMON), tabs(team));
        assertEquals(firstStudent(), text(team, R.id.tvStudentName));
        assertEquals("Welcome team!", text(team, R.id.welcomeMessage));
        // A changed flag is only read by a newly started activity, so each check starts a fresh
        // screen.
        PreferenceUtility.storeBoolean(team, false, "isef_exists");
        assertEquals(Arrays.asList(HomeTabActivity.COMMON), tabs(start(HomeTabActivity.class)));
        PreferenceUtility.storeBoolean(team, true, "isef_exists");
        PreferenceUtility.storeBoolean(team, false, "comman_file_exists");
        assertEquals(Arrays.asList(HomeTabActivity.ISEF), tabs(start(HomeTabActivity.class)));

        // The individual login gets a single ISEF tab.
        assertEquals(Arrays.asList(HomeTabActivity.ISEF), tabs(home("solo")));
        // For the individual login, clearing isef_exists alone keeps the ISEF tab; clearing
        // comman_file_exists as well leaves no tabs.
        PreferenceUtility.storeBoolean(team, false, "isef_exists");
        assertEquals(Arrays.asList(HomeTabActivity.ISEF), tabs(start(HomeTabActivity.class)));
        PreferenceUtility.storeBoolean(team, false, "comman_file_exists");
        assertEquals(Arrays.asList(), tabs(start(HomeTabActivity.class)));
    }

    @Test
    public void isefListShowsStudentFilesWithStatusIcons() {
        HomeTabActivity team = home("team");
        IsefFragment isef = fragment(team, IsefFragment.class);
        String infoId = HomeTabActivity.studentId;
        assertEquals(infoId.equals("9001") ? ISEF_9001 : ISEF_9002, loadedRows(isef, 4));
        RecyclerView list = isef.getView().findViewById(R.id.recyclerViewTeam);
        // Waits for four laid-out children so that loading has ended before the icons are bound.
        waitFor(() -> list.getChildCount() == 4);
        // One expected status icon per row position of the first student's list.
        int[] icons = {R.mipmap.home_activity_waiting, R.mipmap.home_activity_approved,
                R.mipmap.home_activity_waiting, R.mipmap.home_activity_not_submitted};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = bind(list, i).itemView.findViewById(R.id.categoryIcon);
            // getCreatedFromResId tells which mipmap the drawable was loaded from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // One student also sees the common files below the ISEF files.
        IsefFragment solo = fragment(home("solo"), IsefFragment.class);
        // The single student sees eight rows: the four ISEF files, then the four common files.
        assertEquals(Arrays.asList("3", "4", "1A", "Checklist", "Project Summary", "Abstract", "7", "Photo Release"),
                loadedRows(solo, 8));
    }

    @Test
    public void commonListShowsCommonFiles() {
        CommanFileFragment common = fragment(home("team"), CommanFileFragment.class);
        assertEquals(Arrays.asList("Photo Release", "Project Summary", "Abstract", "7"), loadedRows(common, 4));
    }

    @Test
    public void switchingTabsReloadsOnlyTheTabShown() {
        HomeTabActivity team = home("team");
        IsefFragment isef = fragment(team, IsefFragment.class);
        CommanFileFragment common = fragment(team, CommanFileFragment.class);
        loadedRows(isef, 4);
        loadedRows(common, 4);
        ViewPager pager = team.findViewById(R.id.container);
        // Passing false switches pages without animation, so the new page is current at once.
        pager.setCurrentItem(1, false);
        // The hidden ISEF tab keeps its four rows when the common tab is shown.
        assertEquals(4, rows(isef).size());
        assertTrue(common.getUserVisibleHint());
        loadedRows(common, 4);
        // Going back clears the common fragment's visible hint but leaves its rows in place.
        pager.setCurrentItem(0, false);
        assertEquals(4, rows(common).size());
        assertFalse(common.getUserVisibleHint());
    }

    @Test
    public void recreatedTeamTabAddsNoCommonFiles() {
        signIn("team", "team-pass");
        // setup() drives the activity to resumed, and recreate() destroys and rebuilds it with its
        // fragments restored.
        ActivityController<HomeTabActivity> controller = Robolectric.buildActivity(HomeTabActivity.class).setup();
        controller.recreate();
        IsefFragment isef = fragment(controller.get(), IsefFragment.class);
        // Waits for rows and for the progress bar to hide, so the count is taken after loading
        // ends; a count above 4 would mean common files were appended.
        waitFor(() -> !rows(isef).isEmpty() && !shown(isef.getView().findViewById(R.id.progressBar)));
        assertEquals(4, rows(isef).size());
    }

    @Test
    public void requiredListForStudentOrTeam() {
        HomeTabActivity team = home("team");
        RequiredFilesFragment required = new RequiredFilesFragment();
        // The required list is not a tab, so it is added over the content view; commitNow attaches
        // it at once so getView() works below.
        team.getSupportFragmentManager().beginTransaction().add(android.R.id.content, required).commitNow();
        // With required_file_type "1" the list follows the selected student, so the expected order
        // depends on which student that is.
        assertEquals(HomeTabActivity.studentId.equals("9001")
                        ? Arrays.asList("Poster", "Lab Notebook", "Display Board", "Bibliography")
                        : Arrays.asList("Lab Notebook", "Display Board", "Bibliography", "Poster"),
                loadedRows(required, 4));

        // With type "0" the list is per team, and one fixed order is expected whichever student is
        // selected.
        PreferenceUtility.storeString(team, "0", "required_file_type");
        HomeTabActivity perTeam = start(HomeTabActivity.class);
        RequiredFilesFragment teamFiles = new RequiredFilesFragment();
        perTeam.getSupportFragmentManager().beginTransaction().add(android.R.id.content, teamFiles).commitNow();
        assertEquals(Arrays.asList("Display Board", "Bibliography", "Poster", "Lab Notebook"), loadedRows(teamFiles, 4));
    }

    @Test
    public void pickingStudentReloadsLists() {
        HomeTabActivity team = home("team");
        IsefFragment isef = fragment(team, IsefFragment.class);
        loadedRows(isef, 4);
        String first = HomeTabActivity.studentId;
        team.findViewById(R.id.rlaySelectStudent).performClick();
        // Item 1 is the second student, whichever of the two was shown first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String second = first.equals("9001") ? "9002" : "9001";
        assertEquals(second, HomeTabActivity.studentId);
        assertEquals(second.equals("9001") ? "Alice Brown" : "Ben Carter", text(team, R.id.tvStudentName));
        // The ISEF list reloads for the newly picked student.
        waitFor(() -> rows(isef).equals(second.equals("9001") ? ISEF_9001 : ISEF_9002));
    }

    @Test
    public void serverErrorShowsRetryBarAndTapLoadsAgain() throws Exception {
        signIn("team", "team-pass");
        // The port is kept so that a new server can be started where the app already sends its
        // requests.
        int port = server.port();
        server.stop();
        HomeTabActivity team = start(HomeTabActivity.class);
        IsefFragment isef = fragment(team, IsefFragment.class);
        assertEquals(SERVER_PROBLEM, alertAfter(null));
        // After the error the ISEF tab shows its retry bar.
        waitFor(() -> shown(isef.getView().findViewById(R.id.lyRefreah)));

        // Restarts on the same port with the same data file and a new empty uploads directory.
        server = new StubServer(port, Paths.get("stubs/data.tsv"), Files.createTempDirectory("uploads"));
        isef.getView().findViewById(R.id.lyRefreah).performClick();
        loadedRows(isef, 4);
        assertFalse(shown(isef.getView().findViewById(R.id.lyRefreah)));
    }

    static void clickButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        // Runs the click's pending work so callers can check its results right away.
        idle();
    }

    static void assertSignedOut() {
        assertFalse(pref("login"));
        assertEquals(SignInActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void expiredSessionSignsOut() {
        signIn("team", "team-pass");
        PreferenceUtility.storeString(RuntimeEnvironment.getApplication(), "expired", "access_token");
        HomeTabActivity team = start(HomeTabActivity.class);
        // An "expired" token makes the first load answer with the session alert; OK then signs
        // out.
        assertEquals("Your session has expired. Please login again.", alertAfter(null));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertSignedOut();
    }

    @Test
    public void noRecordAndDomainDialogs() {
        home("newbie");
        // The newbie account has nothing to hand in, so the no-record dialog appears.
        assertEquals("No File to be Submit.", dialogMessage());

        // The third argument is the domain, which the starter account's dialog names.
        signIn("starter", "starter-pass", "fair.example");
        HomeTabActivity home = start(HomeTabActivity.class);
        assertTrue(dialogMessage().contains("Please go to fair.example to login."));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertSignedOut();
    }

    @Test
    public void logoutAsksFirst() {
        HomeTabActivity team = home("team");
        team.findViewById(R.id.imLogout).performClick();
        assertEquals("Are you sure want to logout?", dialogMessage());
        // The negative button keeps the user signed in and dismisses the dialog.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pref("login"));
        Dialog cancelled = latestDialog();
        assertFalse(cancelled.isShowing());

        team.findViewById(R.id.imLogout).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertSignedOut();
        assertTrue(team.isFinishing());
    }
}
