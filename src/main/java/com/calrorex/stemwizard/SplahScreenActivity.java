/*
 * Shows a splash image, waits about one second on a background thread, then on the UI thread
 * routes to AgreementActivity when the stored login flag is false, to LetsStartActivity when
 * let_us_start is false, and otherwise to HomeTabActivity, finishing itself in each case. The
 * context field doubles as an alive flag: onDestroy clears it, and the routing runnable checks it
 * both before and after moving to the UI thread. The milestone request stores required_file_type
 * and then starts the same routing runnable, whatever the request's result.
 */
package com.calrorex.stemwizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.calrorex.stemwizard.appInterface.ServerResponse;
import com.calrorex.stemwizard.utility.Config;
import com.calrorex.stemwizard.utility.CrashHandler;
import com.calrorex.stemwizard.utility.PreferenceUtility;
import com.calrorex.stemwizard.utility.Utility;
import com.calrorex.stemwizard.webservice.ConnectWebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplahScreenActivity extends AppCompatActivity {

    /**
     * Non-null only between onCreate and onDestroy; the background routing thread reads it to tell
     * whether the activity is still alive.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.isDebugMode) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        setContentView(R.layout.activity_splah_screen);
        context = SplahScreenActivity.this;

        ImageView splashBackground = (ImageView) findViewById(R.id.splashBackground);
        splashBackground.setImageResource(R.mipmap.splash_activity_splash_screen);

        // The one-second wait runs off the main thread, so the UI thread is not blocked while the
        // splash shows.
        new Thread(runnable).start();

    }

    @Override
    protected void onDestroy() {
        // Clearing context before the images are recycled makes any routing step still pending
        // return without navigating.
        context = null;
        Utility.recycleImagesFromView(findViewById(R.id.activityMainView));
        super.onDestroy();
    }

    /**
     * Each start sleeps 1000 ms and then routes; an interrupt only cuts the sleep short, and
     * routing still goes ahead.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // context is cleared in onDestroy, so no navigation happens after the activity is gone
            if (context != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy may have run since the check above, while this waited to run.
                        if (context == null) {
                            return;
                        }
                        // Both flags default to false when absent, so a first launch with no
                        // stored values goes to AgreementActivity.
                        if (!PreferenceUtility.getBoolean(SplahScreenActivity.this, "login", false)) {
                            Intent i = new Intent(context, AgreementActivity.class);
                            startActivity(i);
                            finish();
                        } else if (!PreferenceUtility.getBoolean(SplahScreenActivity.this, "let_us_start", false)) {
                            Intent i = new Intent(context, LetsStartActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            Intent i = new Intent(context, HomeTabActivity.class);
                            startActivity(i);
                            finish();
                        }
                    }
                });
            }
        }
    };

    /**
     * Sends the same stored fields as the sign-in screen's milestone request; success, parse
     * failure and server error each end by starting runnable on a new thread, so routing happens
     * whatever the outcome.
     */
    private void callMileStoneApi() {
        ConnectWebService connectWebService = new ConnectWebService();
        connectWebService.setOnServerResponse(new ServerResponse() {
            @Override
            public void onServerResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    mileStoneSuccess(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Thread(runnable).start();
                }
            }

            @Override
            public void onServerError(String error) {
                new Thread(runnable).start();
            }

            @Override
            public void setLoading(boolean isLoading) {

            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("studentId", PreferenceUtility.getString(SplahScreenActivity.this, "student_id"));
        params.put("api_token", PreferenceUtility.getString(SplahScreenActivity.this, "access_token"));
        params.put("region_id", PreferenceUtility.getString(SplahScreenActivity.this, "region_id"));
        params.put("mile_id", PreferenceUtility.getString(SplahScreenActivity.this, "required_file_mile_id"));
        connectWebService.setLoadingMessage("Please wait...");
        connectWebService.stringPostRequest("https://superadmin.portal.example/api/v1/milestoneType", SplahScreenActivity.this, params, true);
    }

    /**
     * A trimmed mile_type of "1" stores "1" and any other value stores "0"; a missing key leaves
     * the stored value unchanged, and routing still starts.
     */
    private void mileStoneSuccess(JSONObject jsonObject) {
        try {
            if (jsonObject.getString("mile_type").trim().equals("1")) {
                PreferenceUtility.storeString(SplahScreenActivity.this, "1", "required_file_type");
            } else {
                PreferenceUtility.storeString(SplahScreenActivity.this, "0", "required_file_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(runnable).start();
    }
}
