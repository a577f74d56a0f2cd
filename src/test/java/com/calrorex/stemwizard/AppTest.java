package com.calrorex.stemwizard;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.calrorex.stemwizard.utility.PreferenceUtility;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/, started once on a free
 * local port; Config sends every request there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static StubServer server;
    static Path uploads;

    @Before
    public void startServer() throws Exception {
        // Each test gets fresh data, so uploads of one test do not change another's lists.
        if (server != null) {
            server.stop();
        }
        uploads = Files.createTempDirectory("uploads");
        server = new StubServer(0, Paths.get("stubs/data.tsv"), uploads);
        System.setProperty("stemwizard.server", "http://127.0.0.1:" + server.port());
    }

    /** Idles the main looper, a frame at a time, until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the ripple and draws it frame by frame, as a device does, until it has finished. */
    static void tap(RippleView rippleView) {
        long now = SystemClock.uptimeMillis();
        rippleView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        rippleView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100; frame++) {
            rippleView.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rippleView.getFrameRate()));
        }
    }

    static void tap(Activity activity, int rippleId) {
        tap((RippleView) activity.findViewById(rippleId));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for an alert of the app's own, other than the dialog given, and gives its message. */
    static String alertAfter(Dialog previous) {
        waitFor(() -> latestDialog() != previous && latestDialog() instanceof android.support.v7.app.AlertDialog);
        return dialogMessage();
    }

    static String dialogMessage() {
        Dialog dialog = latestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The activity that the app started last, from any screen. */
    static Intent lastStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The sign-in screen with its fields filled in. */
    static SignInActivity fill(String username, String password, String domain) {
        SignInActivity activity = start(SignInActivity.class);
        ((TextView) activity.findViewById(R.id.userName)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        ((TextView) activity.findViewById(R.id.domainName)).setText(domain);
        return activity;
    }

    /** Signs in on the real sign-in screen and waits until it opens the welcome screen. */
    static void signIn(String username, String password, String domain) {
        SignInActivity activity = fill(username, password, domain);
        tap(activity, R.id.sign);
        waitFor(activity::isFinishing);
    }

    static void signIn(String username, String password) {
        signIn(username, password, "");
    }

    static boolean pref(String key) {
        return PreferenceUtility.getBoolean(RuntimeEnvironment.getApplication(), key);
    }

    static String prefString(String key) {
        return PreferenceUtility.getString(RuntimeEnvironment.getApplication(), key);
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
