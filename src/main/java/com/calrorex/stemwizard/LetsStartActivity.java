/*
 * Welcome screen that greets the user by the stored name and, once the ripple on the start button
 * finishes, stores "let_us_start" as true, opens HomeTabActivity and finishes itself. Below
 * Lollipop the main view appears at once; from Lollipop on, onEnterAnimationComplete hides a cover
 * view and reveals the main view 400 ms later. The mAnimate flag keeps that reveal to a single
 * run.
 */
package com.calrorex.stemwizard;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.calrorex.stemwizard.utility.AppAnimations;
import com.calrorex.stemwizard.utility.Config;
import com.calrorex.stemwizard.utility.CrashHandler;
import com.calrorex.stemwizard.utility.PreferenceUtility;

public class LetsStartActivity extends AppCompatActivity {
    private LinearLayout mMainView;
    /**
     * Cleared on the first onEnterAnimationComplete, so later calls return at once.
     */
    private boolean mAnimate = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash handler is installed only when Config.isDebugMode is set.
        if (Config.isDebugMode) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(this));
        }
        setContentView(R.layout.activity_lets_start);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        intialize();
    }

    private void intialize() {
        mMainView = (LinearLayout) findViewById(R.id.mainView);
        TextView welcomeMessage = (TextView) findViewById(R.id.welcomeMessage);
        welcomeMessage.setText("Welcome " + PreferenceUtility.getString(this, "name")+"!");

        RippleView rippleView = (RippleView) findViewById(R.id.lets_start);
        rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                PreferenceUtility.storeBoolean(LetsStartActivity.this, true,"let_us_start");
                Intent intent = new Intent(LetsStartActivity.this, HomeTabActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Below API 21 the main view is shown directly and the cover view removed, with no reveal.
        if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            mMainView.setVisibility(View.VISIBLE);
            View view = findViewById(R.id.view);
            view.setVisibility(View.GONE);
        } else {
                // Posting with zero delay runs the call after onCreate returns; the framework may
                // also call onEnterAnimationComplete, and mAnimate keeps the second call from
                // repeating the reveal.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onEnterAnimationComplete();
                    }
                }, 0);

        }
    }

    @Override
    public void onEnterAnimationComplete() {
        if (!mAnimate)
            return;
        mAnimate = false;
        View view = findViewById(R.id.view);
        view.setVisibility(View.INVISIBLE);
        Handler handler = new Handler();
        // The reveal of the main view starts 400 ms after the cover view is hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppAnimations.animateRevealShow(mMainView);
            }
        }, 400);
    }

}
