/*
 * Shows the signed-in user's file tabs and a student picker, both built from values read through
 * PreferenceUtility. onCreate calls intialize first; it fills content with tab titles chosen by
 * the "isef_exists" and "comman_file_exists" flags and hands them to ViewPagerAdapter. The static
 * studentId holds the current student; picking another calls the two FragmentRefreshListener
 * callbacks that fragments register through the setters. Logging out and confirming the domain
 * dialog both store "login" as false and start SignInActivity in a fresh task.
 */
package com.calrorex.stemwizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrorex.stemwizard.appFragmnet.CommanFileFragment;
import com.calrorex.stemwizard.appFragmnet.IsefFragment;
import com.calrorex.stemwizard.appFragmnet.RequiredFilesFragment;
import com.calrorex.stemwizard.appInterface.FragmentRefreshListener;
import com.calrorex.stemwizard.utility.PreferenceUtility;
import com.calrorex.stemwizard.utility.Utility;

import java.util.Iterator;
import java.util.Map;

public class HomeTabActivity extends CapturereadyBaseActivity {
    private ViewPagerAdapter mSectionsPagerAdapter;
    private int cuurentTab = 0;
    /**
     * Index of the last student picked in showStudentList, passed back as the dialog's preselected
     * item; it starts at 0, matching the first key that onCreate shows.
     */
    int selectedStudentPostion = 0;
    /**
     * Static, so every instance shares it and it outlives this activity; onCreate sets it to the
     * first map value, and a pick in showStudentList replaces it.
     */
    public static String studentId;

    public static final int ISEF_FILE = 0;
    public static final int COMMON_FILE = 1;
    public static final int REQUIRED_FILE = 2;
    /**
     * These titles double as keys: getItem and onPageSelected switch on the exact text, spaces
     * included, so changing one changes which fragment and selector state a tab gets.
     */
    public static final String ISEF = "Files and Forms";
    public static final String COMMON = "Common  ISEF";
    public static final String REQUIRED = "REQUIRED FILE";

    /**
     * Both listeners stay null until a fragment registers through its setter; showStudentList
     * skips a null one.
     */
    FragmentRefreshListener isefFragmentRefreshListener;
    FragmentRefreshListener reqFragmentRefreshListener;
    /**
     * Tab titles in page order, assigned in intialize; index i is page i for both the adapter and
     * onPageSelected.
     */
    String[] content;

    public FragmentRefreshListener getIsefFragmentRefreshListener() {
        return isefFragmentRefreshListener;
    }

    public void setIsefFragmentRefreshListener(FragmentRefreshListener isefFragmentRefreshListener) {
        this.isefFragmentRefreshListener = isefFragmentRefreshListener;
    }

    public FragmentRefreshListener getReqFragmentRefreshListener() {
        return reqFragmentRefreshListener;
    }

    public void setReqFragmentRefreshListener(FragmentRefreshListener reqFragmentRefreshListener) {
        this.reqFragmentRefreshListener = reqFragmentRefreshListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tab);
        // Must run before the check below, because it is what assigns content.
        intialize();
        // Maps a student name (key) to a student id (value), as the lines below read them.
        Map<String, String> studentDeatilsList = PreferenceUtility.getHaspMap(this, "student_detail");
        // With one student there is nothing to pick, so the selector is hidden; otherwise only a
        // REQUIRED first tab changes it, hidden when "required_file_type" is "0".
        if (studentDeatilsList.size() == 1) {
            findViewById(R.id.rlaySelectStudent).setVisibility(View.GONE);
        } else {
            if (content.length > 0 && content[0] == REQUIRED) {
                if (!PreferenceUtility.getString(this, "required_file_type").equals("0"))
                    findViewById(R.id.rlaySelectStudent).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.rlaySelectStudent).setVisibility(View.GONE);
            }
        }
        // Requires at least one entry: on an empty map, toArray()[0] throws
        // ArrayIndexOutOfBoundsException.
        studentId = (String) studentDeatilsList.values().toArray()[0];
        TextView tvStudentName = (TextView) findViewById(R.id.tvStudentName);
        tvStudentName.setText((String) studentDeatilsList.keySet().toArray()[0]);

        if (PreferenceUtility.getBoolean(this, "display_no_record")) {
            Utility.alerDialog(this, "No File to be Submit.");
        }

        // The message is HTML that showDomainDialog renders with Html.fromHtml, so the <br/> and
        // font tags become line breaks and colour around the stored "domain_url".
        if (PreferenceUtility.getBoolean(this, "display_domain")) {
            showDomainDialog(this, "Before using this app, you must first identify the ISEF Forms that will be needed for " +
                    "your project. <br/>1. Please go to  <font color='#2A7DCD'>" + PreferenceUtility.getString(this, "domain_url") + " </font> to login. <br/>  2. Go to Files and Forms milestone. You will be presented with questions and your answers to the questions provided will return a list of the ISEF Forms most likely needed for your project.");
        }
    }

    private void intialize() {
        ImageView imLogout = (ImageView) findViewById(R.id.imLogout);
        TextView welcomeMessage = (TextView) findViewById(R.id.welcomeMessage);
        welcomeMessage.setText("Welcome " + PreferenceUtility.getString(this, "name") + "!");
        imLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutConfirmDialog(HomeTabActivity.this, "Are you sure want to logout?");
            }
        });
        Map<String, String> studentDeatilsList = PreferenceUtility.getHaspMap(this, "student_detail");
        // One student gives either a single ISEF tab or none, and the adapter gets isTeam false.
        if (studentDeatilsList.size() == 1) {
            if (PreferenceUtility.getBoolean(this, "isef_exists") || PreferenceUtility.getBoolean(this, "comman_file_exists"))
                content = new String[]{ISEF};
            else
                content = new String[]{};
            mSectionsPagerAdapter = new ViewPagerAdapter(false, getSupportFragmentManager(), content);
        } else {
            // Several students: both flags true gives {ISEF, COMMON}, only the common flag gives
            // {COMMON}, only the ISEF flag gives {ISEF}, neither gives no tabs; isTeam is true.
            if (PreferenceUtility.getBoolean(this, "isef_exists") || PreferenceUtility.getBoolean(this, "comman_file_exists"))
                if (PreferenceUtility.getBoolean(this, "isef_exists") == true && PreferenceUtility.getBoolean(this, "comman_file_exists") == true)
                    content = new String[]{ISEF, COMMON};
                else if (PreferenceUtility.getBoolean(this, "isef_exists") == false && PreferenceUtility.getBoolean(this, "comman_file_exists") == true)
                    content = new String[]{COMMON};
                else if (PreferenceUtility.getBoolean(this, "comman_file_exists") == false && PreferenceUtility.getBoolean(this, "isef_exists") == true)
                    content = new String[]{ISEF};
                else
                    content = new String[]{};
            else
                content = new String[]{};
            mSectionsPagerAdapter = new ViewPagerAdapter(true, getSupportFragmentManager(), content);
        }

        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        findViewById(R.id.rlaySelectStudent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only when Utility.isNetworkAvailable returns true.
                if (Utility.isNetworkAvailable(HomeTabActivity.this, true) == true)
                    showStudentList();
            }
        });

        // Any type other than "0" sets the static id to an empty string; "0" sets it to "perTeam".
        if (!PreferenceUtility.getString(this, "required_file_type").equals("0"))
            RequiredFilesFragment.REQUIRED_FILE_STUDENT_ID = "";
        else
            RequiredFilesFragment.REQUIRED_FILE_STUDENT_ID = "perTeam";

        // The page listener is only attached when there is more than one student.
        if (studentDeatilsList.size() > 1) {
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Every matched case breaks to the check below, so the selector's final state
                    // comes from "required_file_type"; only an unknown title returns before that
                    // check.
                    switch (content[position]) {
                        case ISEF:
                            findViewById(R.id.rlaySelectStudent).setVisibility(View.VISIBLE);
                            findViewById(R.id.rlaySelectStudent).setVisibility(View.GONE);

                            break;
                        case COMMON:
                            findViewById(R.id.rlaySelectStudent).setVisibility(View.GONE);
                            break;
                        case REQUIRED:

                            break;
                        default:
                            return;
                    }
                    if (!PreferenceUtility.getString(HomeTabActivity.this, "required_file_type").equals("0"))
                        findViewById(R.id.rlaySelectStudent).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.rlaySelectStudent).setVisibility(View.GONE);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }


    }

    private void showStudentList() {
        // Keys are copied in the map's iteration order, so a dialog position maps back to a name
        // and, through get, to its id.
        final Map<String, String> studentDeatilsList = PreferenceUtility.getHaspMap(this, "student_detail");
        final String[] studentList = new String[studentDeatilsList.size()];

        Iterator<String> studentName = studentDeatilsList.keySet().iterator();
        int arrayPostion = 0;
        while (studentName.hasNext()) {
            String name = studentName.next();
            studentList[arrayPostion] = name;
            arrayPostion++;
        }
        // Opens with the previous pick checked; a tap closes the dialog at once.
        new AlertDialog.Builder(this).setSingleChoiceItems(studentList, selectedStudentPostion, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                TextView tvStudentName = (TextView) findViewById(R.id.tvStudentName);
                tvStudentName.setText(studentList[position]);
                // studentId is updated before the callbacks run, so any listener that reads it
                // sees the new student.
                studentId = studentDeatilsList.get(studentList[position]);
                if (reqFragmentRefreshListener != null) {
                    reqFragmentRefreshListener.onRefresh();
                }
                if (isefFragmentRefreshListener != null) {
                    isefFragmentRefreshListener.onRefresh();
                }
                // Remembered so the next opening of the list preselects this student.
                selectedStudentPostion = position;
            }

        }).show();
    }

    /**
     * Creates one fragment per title in content; isTeam is only passed on to
     * IsefFragment.getNewInstance.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        boolean isTeam;

        public ViewPagerAdapter(boolean isTeam, FragmentManager supportFragmentManager, String[] content) {
            super(supportFragmentManager);
            this.content = content;
            this.isTeam = isTeam;
        }

        String[] content;

        @Override
        public Fragment getItem(int position) {
            // Switching on the title rather than the position keeps a page's fragment tied to its
            // label whatever subset of tabs is shown.
            switch (this.content[position]) {
                case ISEF:
                    return IsefFragment.getNewInstance(isTeam);
                case COMMON:
                    return new CommanFileFragment();
                case REQUIRED:
                    return new RequiredFilesFragment();
            }
            // Any title without a case falls back to a CommanFileFragment.
            return new CommanFileFragment();
        }

        @Override
        public int getCount() {
            return content.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return content[position];
        }
    }

    /**
     * Not cancelable, so only Yes or Cancel closes it. Yes stores "login" as false, starts
     * SignInActivity with CLEAR_TASK and NEW_TASK so the back stack is dropped, and finishes this
     * activity.
     */
    private void logoutConfirmDialog(final Context context, String message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml("<font color='#F0A134'>" + message + "</font>"));
        builder.setCancelable(false);
        builder.setPositiveButton(Html.fromHtml("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PreferenceUtility.storeBoolean(context, false, "login");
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

        android.support.v7.app.AlertDialog alert = builder.show();
        // Buttons can only be fetched after show(), so the colours are set on the shown dialog.
        alert.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#F0A134"));
        alert.getButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#F0A134"));


    }

    /**
     * Not cancelable and has only OK, so the dialog ends in signing out: "login" becomes false and
     * SignInActivity starts in a fresh task.
     */
    private void showDomainDialog(final Context context, String message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(message));
        builder.setCancelable(false);
        builder.setPositiveButton(Html.fromHtml("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PreferenceUtility.storeBoolean(context, false, "login");
                Intent intent = new Intent(context, SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        android.support.v7.app.AlertDialog alert = builder.show();
        alert.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#F0A134"));
    }
}
