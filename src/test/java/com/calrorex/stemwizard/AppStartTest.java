package com.calrorex.stemwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.calrorex.stemwizard.utility.Config;
import com.calrorex.stemwizard.utility.CrashHandler;
import com.calrorex.stemwizard.utility.PreferenceUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** Launch routing, the agreement, the welcome screen and the debug crash handler. */
public class AppStartTest extends AppTest {

    private Class<?> routedTo() {
        SplahScreenActivity splash = start(SplahScreenActivity.class);
        waitFor(splash::isFinishing);
        return intentClass(nextStarted(splash));
    }

    private static Class<?> intentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void splashRoutesByStoredFlags() {
        assertEquals(AgreementActivity.class, routedTo());
        PreferenceUtility.storeBoolean(RuntimeEnvironment.getApplication(), true, "login");
        assertEquals(LetsStartActivity.class, routedTo());
        PreferenceUtility.storeBoolean(RuntimeEnvironment.getApplication(), true, "let_us_start");
        assertEquals(HomeTabActivity.class, routedTo());
    }

    @Test
    public void splashLeftWhileRoutingIsPostedOpensNothing() throws Exception {
        ActivityController<SplahScreenActivity> splash = Robolectric.buildActivity(SplahScreenActivity.class).setup();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int wait = 0; wait < 500 && main.isIdle(); wait++) {
            Thread.sleep(10);
        }
        assertFalse("routing not posted", main.isIdle());
        splash.pause().stop().destroy();
        idle();
        assertNull(nextStarted(splash.get()));
    }

    @Test
    public void agreementShowsTextAndAcceptOpensSignIn() {
        AgreementActivity activity = start(AgreementActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains(activity.getString(R.string.agreement)));
        tap(activity, R.id.accept);
        assertEquals(SignInActivity.class, intentClass(nextStarted(activity)));
    }

    @Test
    public void agreementDeclineCloses() {
        AgreementActivity activity = start(AgreementActivity.class);
        tap(activity, R.id.decline);
        assertTrue(activity.isFinishing());
        assertNull(nextStarted(activity));
    }

    @Test
    public void welcomeGreetsAndStartOpensHome() {
        PreferenceUtility.storeString(RuntimeEnvironment.getApplication(), "Alice", "name");
        LetsStartActivity activity = start(LetsStartActivity.class);
        assertEquals("Welcome Alice!", text(activity, R.id.welcomeMessage));
        waitFor(() -> shown(activity.findViewById(R.id.mainView)));
        tap(activity, R.id.lets_start);
        assertTrue(pref("let_us_start"));
        assertEquals(HomeTabActivity.class, intentClass(nextStarted(activity)));
    }

    @Test
    public void debugModeInstallsCrashHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Config.isDebugMode = true;
        try {
            start(AgreementActivity.class);
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashHandler);
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), CrashHandler.REPORT_FILE);
            assertTrue(new String(Files.readAllBytes(report.toPath())).contains("IllegalStateException: boom"));
        } finally {
            Config.isDebugMode = false;
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
