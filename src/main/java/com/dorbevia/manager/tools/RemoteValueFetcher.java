/*
 * Fetches one server-side value by key name and passes the reply to a listener. The key is fixed
 * at construction, and setListener returns the fetcher, so calls chain as new
 * RemoteValueFetcher(name).setListener(l).fetch(activity). The result arrives later, on Volley's
 * callback.
 */
package com.dorbevia.manager.tools;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.dorbevia.manager.G;

import java.util.HashMap;
import java.util.Map;

public class RemoteValueFetcher {

    /**
     * Read when the reply arrives, not when fetch is called, so it can be set after fetch as long
     * as that happens before the response. When it is null the result is dropped.
     */
    ValueListener listener;
    String key = "";
    public interface ValueListener {
        void onValueReceived(String value);
    }

    public RemoteValueFetcher(String key) {
        this.key = key;
    }

    // Requests the server value stored under the key; failures are reported as "error".
    public void fetch(final Activity activity) {

        Request<String> request = new StringRequest(Request.Method.POST, G.getAppUrl(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    // A null body is passed on as an empty string.
                    listener.onValueReceived(response == null ? "" : response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    // Any Volley error, a timeout included, reaches the listener as the literal
                    // "error", the same text a server reply of "error" would give.
                    listener.onValueReceived("error");
                }
            }
        })  {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("charset", "utf-8");
                params.put("version", "" + G.versionCode);
                params.put("action", "getValue");
                params.put("key_name", key);
                return params;
            }
        };
        // Same timing as the activation check: a 20000 ms timeout with one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        G.getInstance().addToRequestQueue(request, "");
    }

    public RemoteValueFetcher setListener(ValueListener listener) {
        this.listener = listener;
        return this;
    }
}
