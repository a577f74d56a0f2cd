/*
 * Signs a user in: it checks that username and password are filled in, posts them to the
 * authenticate endpoint, and on a "login" value of "success" writes the returned token, ids,
 * student details and derived flags to preferences before opening LetsStartActivity and finishing.
 * A forgot-password dialog collects an email and a domain name and posts the email to a path built
 * from that domain, then shows the server's message. Every request goes through a fresh
 * ConnectWebService whose ServerResponse callback receives either the reply text or an error. On
 * Lollipop and later the two input cards start invisible, and onEnterAnimationComplete reveals
 * them one after the other, guarded so the reveal runs once.
 */
package com.calrorex.stemwizard;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.calrorex.stemwizard.appInterface.ServerResponse;
import com.calrorex.stemwizard.utility.AppAnimations;
import com.calrorex.stemwizard.utility.Config;
import com.calrorex.stemwizard.utility.CrashHandler;
import com.calrorex.stemwizard.utility.PreferenceUtility;
import com.calrorex.stemwizard.utility.StaticVariable;
import com.calrorex.stemwizard.utility.Utility;
import com.calrorex.stemwizard.webservice.ConnectWebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {
    private EditText mEtUserName;
    private EditText mEtPassword;
    private EditText mEtDomainName;

    private RelativeLayout mRlDomainName;
    private boolean mLoading;
    /**
     * Guards onEnterAnimationComplete so the card reveal runs at most once, whether the framework
     * or the delayed call scheduled in intialize reaches it first.
     */
    private boolean mAnimate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In debug builds uncaught exceptions on any thread go to CrashHandler; installing it
        // before the layout is inflated also covers failures during inflation.
        if (Config.isDebugMode) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        setContentView(R.layout.activity_sign_in);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupWindowAnimations();
        // intialize looks up views by id, so it must run after setContentView.
        intialize();
    }


    /**
     * Binds the three input fields, wires the sign-in ripple and the forgot-password link, and on
     * API 21+ schedules the card reveal.
     */
    private void intialize() {

        mEtUserName = (EditText) findViewById(R.id.userName);
        mEtPassword = (EditText) findViewById(R.id.password);
        mEtDomainName = (EditText) findViewById(R.id.domainName);

        RippleView rippleView = (RippleView) findViewById(R.id.sign);

        // The action runs when the ripple animation completes rather than on the tap itself;
        // validation runs first, so an empty field shows an alert without any network check, and
        // the request is sent only when Utility.isNetworkAvailable reports a connection.
        rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (validate()) {
                    if (Utility.isNetworkAvailable(SignInActivity.this, true)) {
                        callLoginApi();
                    }
                }
            }
        });

        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            // The cards stay hidden until the circular reveal shows them
            findViewById(R.id.cardUsername).setVisibility(View.INVISIBLE);
            findViewById(R.id.cardPassword).setVisibility(View.INVISIBLE);
            // Calling onEnterAnimationComplete after 300 ms starts the reveal even if the
            // framework has not delivered that callback yet; mAnimate stops a second call from
            // repeating it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onEnterAnimationComplete();
                }
            }, 300);
        }

        TextView forgotPassword = (TextView) findViewById(R.id.forgotPassword);

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });
    }

    /**
     * Builds an untitled, non-cancelable dialog, so it closes only through the cancel image or a
     * submit that passes every check.
     */
    private void showForgotPasswordDialog() {
        final Dialog dialog = new Dialog(SignInActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_forgot_password);
        dialog.setCancelable(false);

        ImageView cancelImage = (ImageView) dialog.findViewById(R.id.imgCancel);
        Button submitButton = (Button) dialog.findViewById(R.id.btSubmit);
        final EditText etEmail = (EditText) dialog.findViewById(R.id.etEmail);
        final EditText forgotPassworDomainName= (EditText) dialog.findViewById(R.id.forgotPassworDomainName);


        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order and stop at the first failure: empty email, email not
                // matching Patterns.EMAIL_ADDRESS, empty domain name, then connectivity; e.g.
                // "user@" passes the empty check but fails the pattern.
                if (TextUtils.isEmpty(etEmail.getText().toString())) {
                    Utility.alerDialogLoginPage(SignInActivity.this, "Enter Email address");
                } else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) {
                    Utility.alerDialogLoginPage(SignInActivity.this, "Enter valid Email");
                } else if(TextUtils.isEmpty(forgotPassworDomainName.getText().toString()) ){
                    Utility.alerDialogLoginPage(SignInActivity.this, "Enter domain name");
                } else if (Utility.isNetworkAvailable(SignInActivity.this, true)) {
                    // Dismissing before the request keeps the dialog from staying open behind the
                    // server's reply; when the network check fails the dialog stays open with the
                    // values entered.
                    dialog.dismiss();
                    callForgotPasswordApi(etEmail.getText().toString(), forgotPassworDomainName.getText().toString());
                }

            }});

        dialog.show();
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // Starting from the dialog window's current attributes means only width and height change.
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * The reply's message is shown in an alert for "success" and for any other status; unparseable
     * JSON, a missing status or message key, and any server error all show the same generic
     * connection message.
     */
    private void callForgotPasswordApi(String email, String domainName) {
        ConnectWebService connectWebService = new ConnectWebService();
        connectWebService.setOnServerResponse(new ServerResponse() {
            @Override
            public void onServerResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");
                    if (status.equals("success")) {
                        Utility.alerDialogLoginPage(SignInActivity.this, "" + message);
                    } else {
                        Utility.alerDialogLoginPage(SignInActivity.this, "" + message);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Utility.alerDialogLoginPage(SignInActivity.this, "There was some problem with the connection to the server.Please try again");
                }
            }

            @Override
            public void onServerError(String error) {
                Utility.alerDialogLoginPage(SignInActivity.this, "There was some problem with the connection to the server.Please try again");
            }

            @Override
            public void setLoading(boolean isLoading) {
                mLoading = true;
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("forgot_email", email);
        connectWebService.setLoadingMessage("Please wait...");
        // The trimmed domain name becomes the last path segment, e.g. " school " posts
        // forgot_email to .../forgotPassword/school.
        connectWebService.stringPostRequest("https://superadmin.portal.example/api/v1/forgotPassword/" + domainName.trim(), SignInActivity.this, params, true);
    }



    /**
     * Reveals the username card 400 ms and the password card 900 ms after the first call; counted
     * from the 300 ms fallback in intialize, that is 700 ms and 1200 ms. After the second reveal
     * the activity held in StaticVariable.lastActivity, if any, is finished.
     */
    @Override
    public void onEnterAnimationComplete() {
        if (!mAnimate) {
            return;
        }

        mAnimate = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppAnimations.showFabCircularRevealView(findViewById(R.id.cardUsername));
            }
        }, 400);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppAnimations.showFabCircularRevealView(findViewById(R.id.cardPassword));
                if (StaticVariable.lastActivity != null) {
                    StaticVariable.lastActivity.finish();
                }

            }
        }, 900);
    }

    /**
     * Shows one alert for the first empty field, username before password, and returns false; text
     * is not trimmed, so input made only of spaces counts as filled.
     */
    private boolean validate() {
        boolean valid = true;

        if (TextUtils.isEmpty(mEtUserName.getText())) {
            Utility.alerDialogLoginPage(SignInActivity.this, "Enter Username");
            valid = false;
        } else if (TextUtils.isEmpty(mEtPassword.getText())) {
            Utility.alerDialogLoginPage(SignInActivity.this, "Enter Password");
            valid = false;
        }
        return valid;
    }

    /**
     * A "login" of "success" passes the JSON to loginSuccess, and any other value shows the
     * server's message; a parse failure, a missing key (including one thrown from loginSuccess),
     * or a server error shows "Please try again" and leaves the user on this screen.
     */
    private void callLoginApi() {
        ConnectWebService connectWebService = new ConnectWebService();
        connectWebService.setOnServerResponse(new ServerResponse() {
            @Override
            public void onServerResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("login").equals("success")) {
                        loginSuccess(jsonObject);
                    } else {
                        String message = jsonObject.getString("message");
                        Utility.alerDialogLoginPage(SignInActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.alerDialogLoginPage(SignInActivity.this, "Please try again");
                }
            }

            @Override
            public void onServerError(String error) {
                Utility.alerDialogLoginPage(SignInActivity.this, "Please try again");
            }

            @Override
            public void setLoading(boolean isLoading) {
                mLoading = true;
            }
        });
        Map<String, String> params = new HashMap<>();
        // Username and password are sent exactly as typed, without trimming.
        params.put("username", mEtUserName.getText().toString());
        params.put("password", mEtPassword.getText().toString());

        connectWebService.setLoadingMessage("Please wait…");
        connectWebService.stringPostRequest("https://superadmin.portal.example/api/v1/authenticate", this, params, true);
    }

    /**
     * Reads every field and the whole studentDetails array before writing any preference, so a
     * missing key throws to the catch in callLoginApi with the stored login state untouched.
     */
    private void loginSuccess(JSONObject jsonObject) throws JSONException {
        String accessToken = jsonObject.getString("api_token");
        String studentId = jsonObject.getString("student_id");
        String regionId = jsonObject.getString("region_id");
        String name = jsonObject.getString("username");
        String isefExists = jsonObject.getString("isef_exists");
        String isefCommonCount = jsonObject.getString("isef_common_count");
        String isefDefaultCount = jsonObject.getString("isef_default_count");
        HashMap<String, String> hashMap = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("studentDetails");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject studentDetail = jsonArray.getJSONObject(i);
            // Keyed by name, so two entries with the same name keep only the last info_id, and the
            // team count below counts distinct names.
            hashMap.put(studentDetail.getString("name"), studentDetail.getString("info_id"));
        }
        PreferenceUtility.storeBoolean(SignInActivity.this, true, "login");
        PreferenceUtility.storeString(SignInActivity.this, accessToken, "access_token");
        PreferenceUtility.storeString(SignInActivity.this, studentId, "student_id");
        PreferenceUtility.storeString(SignInActivity.this, regionId, "region_id");
        PreferenceUtility.storeString(SignInActivity.this, name, "name");
        // The domain stored comes from this screen's domain field, not from the server reply.
        PreferenceUtility.storeString(SignInActivity.this, mEtDomainName.getText().toString(), "domain_url");
        PreferenceUtility.storeHashMap(SignInActivity.this, hashMap, "student_detail");

        // The stored isef_exists flag follows isef_default_count rather than the isef_exists
        // field, e.g. "2" stores true and "0" stores false.
        if (Integer.parseInt(isefDefaultCount) > 0) {
            PreferenceUtility.storeBoolean(SignInActivity.this, true, "isef_exists");
        } else {
            PreferenceUtility.storeBoolean(SignInActivity.this, false, "isef_exists");
        }
        if (Integer.parseInt(isefCommonCount) > 0) {
            PreferenceUtility.storeBoolean(SignInActivity.this, true, "comman_file_exists");
        } else {
            PreferenceUtility.storeBoolean(SignInActivity.this, false, "comman_file_exists");
        }

        // More than one distinct student name gives a "team" login; zero or one entries give
        // "indiviual".
        if (hashMap.size() > 1) {
            PreferenceUtility.storeString(SignInActivity.this, "team", "login_type");
        } else {
            PreferenceUtility.storeString(SignInActivity.this, "indiviual", "login_type");
        }

        // The two display flags split the case where both counts are zero: an isef_exists of "1"
        // sets display_domain, any other value sets display_no_record, and if either count is
        // above zero both are false. E.g. counts 0 and 0 with isef_exists "0" give
        // display_no_record true and display_domain false.
        if (Integer.parseInt(isefDefaultCount) == 0 && Integer.parseInt(isefCommonCount) == 0 && !isefExists.equals("1")) {
            PreferenceUtility.storeBoolean(SignInActivity.this, true, "display_no_record");
        } else {
            PreferenceUtility.storeBoolean(SignInActivity.this, false, "display_no_record");
        }

        if (Integer.parseInt(isefDefaultCount) == 0 && Integer.parseInt(isefCommonCount) == 0 && isefExists.equals("1")) {
            PreferenceUtility.storeBoolean(SignInActivity.this, true, "display_domain");
        } else {
            PreferenceUtility.storeBoolean(SignInActivity.this, false, "display_domain");
        }
        // Written as "1" before navigating; mileStoneSuccess is the other writer of this key, from
        // mile_type.
        PreferenceUtility.storeString(SignInActivity.this, "1", "required_file_type");
        startActivity();
    }

    /**
     * Sends the stored student_id, access_token, region_id and required_file_mile_id to the
     * milestoneType endpoint; success, parse failure and server error all end in startActivity, so
     * the result only changes required_file_type.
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
                    startActivity();
                }
            }

            @Override
            public void onServerError(String error) {
                startActivity();
            }

            @Override
            public void setLoading(boolean isLoading) {
                mLoading = true;
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("studentId", PreferenceUtility.getString(SignInActivity.this, "student_id"));
        params.put("api_token", PreferenceUtility.getString(SignInActivity.this, "access_token"));
        params.put("region_id", PreferenceUtility.getString(SignInActivity.this, "region_id"));
        params.put("mile_id", PreferenceUtility.getString(SignInActivity.this, "required_file_mile_id"));
        connectWebService.setLoadingMessage("Please wait…");
        connectWebService.stringPostRequest("https://superadmin.portal.example/api/v1/milestoneType", SignInActivity.this, params, true);
    }

    /**
     * A mile_type of "1" after trimming, e.g. " 1 ", stores "1"; any other value stores "0", and a
     * missing key leaves the stored value as it was before navigation.
     */
    private void mileStoneSuccess(JSONObject jsonObject) {
        try {
            if (jsonObject.getString("mile_type").trim().equals("1")) {
                PreferenceUtility.storeString(SignInActivity.this, "1", "required_file_type");
            } else {
                PreferenceUtility.storeString(SignInActivity.this, "0", "required_file_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity();
    }

    /**
     * This no-argument overload sits beside Activity.startActivity(Intent); finishing takes the
     * sign-in screen off the back stack, so Back from LetsStartActivity does not return here.
     */
    private void startActivity() {
        startActivity(new Intent(SignInActivity.this, LetsStartActivity.class));
        finish();
    }

    private void setupWindowAnimations() {

    }
}
