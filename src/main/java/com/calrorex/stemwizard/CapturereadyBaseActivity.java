/*
 * Base activity for screens with a shared toolbar: onCreate installs the debug crash handler, and
 * onPostCreate runs after the subclass's onCreate has set its layout, so R.id.toolbar can be found
 * and made the action bar.
 */
package com.calrorex.stemwizard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.calrorex.stemwizard.utility.Config;
import com.calrorex.stemwizard.utility.CrashHandler;

public class CapturereadyBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Config.isDebugMode)
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(CapturereadyBaseActivity.this));


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }
}
