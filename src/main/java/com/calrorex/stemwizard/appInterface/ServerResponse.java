/*
 * Web request callbacks: loading state, response body, or error text.
 */
package com.calrorex.stemwizard.appInterface;

public interface ServerResponse {
    void setLoading(boolean loading);

    void onServerResponse(String response);

    void onServerError(String error);
}
