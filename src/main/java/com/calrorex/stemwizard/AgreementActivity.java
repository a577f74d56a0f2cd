/*
 * Shows the agreement text and sends the user onward: accepting opens the sign-in screen and
 * declining closes this one. onCreate installs the debug crash handler and sets up the toolbar,
 * then wires both ripple buttons and loads the agreement into a web view. The buttons report back
 * through onComplete. On Lollipop and later the move to sign-in uses a shared-element transition
 * and this activity stays alive, stored in StaticVariable.lastActivity, while older versions start
 * sign-in and finish at once.
 */
package com.calrorex.stemwizard;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.calrorex.stemwizard.utility.Config;
import com.calrorex.stemwizard.utility.CrashHandler;
import com.calrorex.stemwizard.utility.StaticVariable;

public class AgreementActivity extends AppCompatActivity implements RippleView.OnRippleCompleteListener {
    TextView tvAgreement;
    private RippleView accept;
    private RippleView decline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only in debug builds is the process-wide default uncaught exception handler replaced,
        // which applies to every thread without its own handler, not just this screen.
        if (Config.isDebugMode)
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(AgreementActivity.this));


        setContentView(R.layout.activity_agreement);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");


        intialize();
    }

    private void intialize() {
        accept = (RippleView) findViewById(R.id.accept);
        accept.setOnRippleCompleteListener(this);
        decline = (RippleView) findViewById(R.id.decline);
        decline.setOnRippleCompleteListener(this);
        WebView webView = (WebView) findViewById(R.id.webView);
        String text;
        // The agreement string resource is wrapped in a minimal left-aligned HTML page so the web
        // view renders any markup it contains, decoded as utf-8.
        text = "<html><body><p align=\"left\">";
        text += getResources().getString(R.string.agreement);
        text += "</p></body></html>";
        webView.loadData(text, "text/html", "utf-8");


    }

    @Override
    public void onComplete(RippleView rippleView) {
        switch (rippleView.getId()) {
            case R.id.accept:
                Intent signInIntent = new Intent(this, SignInActivity.class);
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    // The accept button view is the shared element, paired with the transition
                    // name taken from the agreemnet_sign string.
                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(this,
                                    Pair.create((View) findViewById(R.id.btAccept), getResources().getString(R.string.agreemnet_sign)));

                    startActivity(signInIntent, options.toBundle());
                    // Unlike the pre-Lollipop branch, this activity is not finished here; a
                    // reference to it is kept in StaticVariable.lastActivity instead.
                    StaticVariable.lastActivity=AgreementActivity.this;
                } else {
                    startActivity(signInIntent);
                    finish();
                }
                break;
            case R.id.decline:
                finish();
                break;

        }
    }
}
