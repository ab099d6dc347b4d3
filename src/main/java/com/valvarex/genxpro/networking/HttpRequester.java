package com.valvarex.genxpro.networking;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valvarex.genxpro.AppController;
import com.valvarex.genxpro.repository.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one server call as soon as it is built. The "url" entry of the map is the address, the
 * other non-null entries go as form fields, and the reply body comes back on the main thread to
 * listener.onTaskCompleted(response, serviceCode).
 */
public class HttpRequester implements Response.Listener<String>, Response.ErrorListener {

    private final int serviceCode;
    private final AsyncTaskCompleteListener listener;

    public HttpRequester(Context context, int method, Map<String, String> map, int serviceCode, AsyncTaskCompleteListener listener) {
        this(serviceCode, listener);
        final Map<String, String> params = formFields(map);
        send(new StringRequest(method, map.get(util.Param.URL), this, this) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    protected HttpRequester(int serviceCode, AsyncTaskCompleteListener listener) {
        this.serviceCode = serviceCode;
        this.listener = listener;
    }

    /**
     * The map without "url" and without null values, which a form can't carry.
     */
    protected static Map<String, String> formFields(Map<String, String> map) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null && !entry.getKey().equals(util.Param.URL)) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    protected void send(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(util.TIMEOUT, util.MAX_RETRY, util.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onResponse(String response) {
        listener.onTaskCompleted(response, serviceCode);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        util.removeDialog();
        util.appLog("HttpRequester", String.valueOf(error));
    }
}
