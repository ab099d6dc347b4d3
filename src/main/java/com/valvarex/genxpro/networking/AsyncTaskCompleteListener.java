package com.valvarex.genxpro.networking;

/**
 * Receives an HTTP response body together with the service code the request was sent with.
 */
public interface AsyncTaskCompleteListener {

    void onTaskCompleted(String response, int serviceCode);
}
