/*
 * Tests SignInActivity: empty-field checks, the server's refusal message, and everything a
 * successful sign-in stores in preferences. It also checks the flags derived for the team,
 * single-student, newbie and starter accounts, the forgot-password dialog's checks and replies,
 * and the no-network path. Each case reads its outcome from the alert or dialog the activity
 * shows, or from stored preferences.
 */
package com.calrorex.stemwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.calrorex.stemwizard.utility.PreferenceUtility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Sign-in and forgot-password against the stand-in server. */
public class SignInTest extends AppTest {

    /**
     * Fills the form with an empty domain and taps sign in.
     */
    private String signInAlert(String username, String password) {
        SignInActivity activity = fill(username, password, "");
        tap(activity, R.id.sign);
        return alertAfter(null);
    }

    @Test
    public void signInChecksFieldsAndShowsServerMessage() {
        // The username is checked before the password, so an empty username gives its own alert
        // even when a password is present.
        assertEquals("Enter Username", signInAlert("", "x"));
        assertEquals("Enter Password", signInAlert("team", ""));
        assertEquals("Invalid username or password", signInAlert("team", "wrong"));
        assertFalse(pref("login"));
    }

    @Test
    public void teamSignInStoresSessionAndOpensWelcome() {
        signIn("team", "team-pass", "school.example");
        // A successful sign-in opens LetsStartActivity.
        assertEquals(LetsStartActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(pref("login"));
        assertEquals("tok-team-7f3a", prefString("access_token"));
        assertEquals("501", prefString("student_id"));
        assertEquals("12", prefString("region_id"));
        assertEquals("team", prefString("name"));
        // The student map is keyed by student name, with each student's id as its value.
        Map<String, String> students = PreferenceUtility.getHaspMap(RuntimeEnvironment.getApplication(), "student_detail");
        assertEquals("9001", students.get("Alice Brown"));
        assertEquals("9002", students.get("Ben Carter"));
        assertTrue(pref("isef_exists"));
        assertTrue(pref("comman_file_exists"));
        assertEquals("team", prefString("login_type"));
        assertFalse(pref("display_no_record"));
        assertFalse(pref("display_domain"));
        // Type "1" is the setting under which HomeTabTest expects the required list per student.
        assertEquals("1", prefString("required_file_type"));
        // The domain typed at sign-in is kept as domain_url.
        assertEquals("school.example", prefString("domain_url"));
    }

    @Test
    public void oneStudentSignInAndFlagsFromCounts() {
        signIn("solo", "solo-pass");
        assertEquals("indiviual", prefString("login_type"));
        // The student map is stored as a JSON object of name to id.
        assertEquals("{\"Chloe Diaz\":\"9101\"}", prefString("student_detail"));
        // No files and isef_exists "0": nothing to hand in.
        signIn("newbie", "newbie-pass");
        assertFalse(pref("isef_exists"));
        assertFalse(pref("comman_file_exists"));
        assertTrue(pref("display_no_record"));
        assertFalse(pref("display_domain"));
        // No files yet but ISEF forms expected: the domain must be visited first.
        signIn("starter", "starter-pass");
        assertFalse(pref("display_no_record"));
        assertTrue(pref("display_domain"));
    }

    private String forgot(SignInActivity activity, String email, String domain) {
        activity.findViewById(R.id.forgotPassword).performClick();
        // The forgot-password form is itself a dialog, so its fields are found through that
        // dialog.
        Dialog dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.etEmail)).setText(email);
        ((TextView) dialog.findViewById(R.id.forgotPassworDomainName)).setText(domain);
        dialog.findViewById(R.id.btSubmit).performClick();
        return alertAfter(dialog);
    }

    @Test
    public void forgotPasswordChecksAndAsksServer() {
        SignInActivity activity = start(SignInActivity.class);
        assertEquals("Enter Email address", forgot(activity, "", "school.example"));
        // "team@" fails the email format check before the domain is looked at.
        assertEquals("Enter valid Email", forgot(activity, "team@", "school.example"));
        assertEquals("Enter domain name", forgot(activity, "team@school.example", ""));
        // For a domain that has the account, the server's reply naming the address is shown.
        assertEquals("A link to reset your password has been sent to team@school.example",
                forgot(activity, "team@school.example", "school.example"));
        // For a domain without the account, the server's reply is shown as the alert.
        assertEquals("No account of fair.example has the email team@school.example",
                forgot(activity, "team@school.example", "fair.example"));
    }

    @Test
    public void noNetworkAlertsAndSendsNothing() throws InterruptedException {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app report no connection before it sends anything.
        shadowOf(manager).setActiveNetworkInfo(null);
        SignInActivity activity = fill("team", "team-pass", "");
        tap(activity, R.id.sign);
        assertEquals("No internet connection. Please connect and try again", dialogMessage());
        // A request would have put its progress dialog over the alert and, once answered, signed in.
        Thread.sleep(500);
        idle();
        assertTrue(latestDialog() instanceof android.support.v7.app.AlertDialog);
        assertFalse(pref("login"));
        assertFalse(activity.isFinishing());
    }
}
