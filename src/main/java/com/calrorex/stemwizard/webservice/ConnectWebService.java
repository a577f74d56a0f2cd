package com.calrorex.stemwizard.webservice;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrorex.stemwizard.appInterface.ServerResponse;
import com.calrorex.stemwizard.utility.Config;

import java.util.Map;

/**
 * One form POST to the server. The listener hears setLoading(true) when it is sent, then on the
 * main thread setLoading(false) and either the body or the error's message.
 */
public class ConnectWebService {
    private ServerResponse mServerResponse;
    private String mLoadingMessage;

    public void setOnServerResponse(ServerResponse serverResponse) {
        mServerResponse = serverResponse;
    }

    public void setLoadingMessage(String loadingMessage) {
        mLoadingMessage = loadingMessage;
    }

    /**
     * showProgress shows the loading message in a progress dialog until the answer comes.
     */
    public void stringPostRequest(String url, Context context, final Map<String, String> params, boolean showProgress) {
        final ProgressDialog progressDialog = showProgress ? ProgressDialog.show(context, null, mLoadingMessage, true, false) : null;
        mServerResponse.setLoading(true);
        StringRequest request = new StringRequest(Request.Method.POST, Config.serverUrl(url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                finished(progressDialog);
                mServerResponse.onServerResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finished(progressDialog);
                mServerResponse.onServerError(error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Uploads of several pictures take longer than Volley's default, and a POST is not
        // repeated, so that nothing is stored twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    private void finished(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        mServerResponse.setLoading(false);
    }
}
