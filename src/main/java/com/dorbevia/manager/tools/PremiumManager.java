/*
 * Keeps a locally stored premium flag in the "hp_premium" preferences and syncs it with the
 * server. verifyActivation posts the device identifier and app version, then calls grantPremium or
 * revokePremium according to the reply. isActivated reads the same key that the two setters write.
 * The setters also hide or show MapListActivity.noAdsLayout when that view exists.
 */
package com.dorbevia.manager.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.dorbevia.manager.G;
import com.dorbevia.manager.MapListActivity;
import com.dorbevia.manager.R;

import java.util.HashMap;
import java.util.Map;

public class PremiumManager {

    // Asks the server whether this device has a purchase and updates the stored premium state.
    public static void verifyActivation(final Activity activity, final boolean sholMassages) {

        // When offline, the method returns early and leaves the stored state as it is.
        if (!AppDialogHelper.isNetworkAvailable()) return;

        // Without the phone permission, a device that is not premium is left untouched and nothing
        // is sent.
        if (!isActivated() && !AppDialogHelper.hasPhonePermission(activity)) return;

        // Reaching this point without the permission means the stored state is active. It is
        // revoked rather than checked, since the request needs the identifier from getImei.
        if (!AppDialogHelper.hasPhonePermission(activity)) {
            revokePremium();
            return;
        }

        Request<String> request = new StringRequest(Request.Method.POST, G.getAppUrl(), new Response.Listener<String>() {

            @Override
            public void onResponse(String string) {
                Log.i("fsdfsdfs", "string = " + string);
                // Only these three exact replies change the state; any other text, an empty body
                // included, leaves it unchanged. The two fixed toasts and the app_actived toast
                // appear only when sholMassages is true.
                switch (string) {
                    case "error":
                        if (sholMassages) {
                            G.showToast("خطا");

                        }
                        revokePremium();
                        break;
                    case "activation_not_exist":
                        if (sholMassages) {
                            G.showToast("پرداخت یافت نشد.");
                           }
                        revokePremium();
                        break;
                    case "activation_exist": {
                        if (sholMassages) {
                            G.showToast(activity.getString(R.string.app_actived));
                        }
                        grantPremium();
                        break;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("sdgsdgsfdg", " volleyError = " + volleyError.getMessage());
            }
        })  {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("charset", "utf-8");
                params.put("version", "" + G.versionCode);
                params.put("action", "buyBefor");
                params.put("imei", AppDialogHelper.getImei(activity));
                return params;
            }
        };
        // 20000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry also waits up
        // to 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        G.getInstance().addToRequestQueue(request, "");
    }

    public static boolean isActivated() {

        SharedPreferences sp = G.appContext.getSharedPreferences("hp_premium", Context.MODE_PRIVATE);
        // A missing key reads as "NOT_SET", and only the exact value "actived" counts as premium.
        String key = sp.getString("premium_key", "NOT_SET");

        return  key.equals("actived");
    }

    public static void revokePremium() {

        SharedPreferences sp = G.appContext.getSharedPreferences("hp_premium", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Revoking writes an empty string instead of removing the key; either way isActivated
        // returns false.
        editor.putString("premium_key", "");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isActivated sees the change immediately.
        editor.apply();

        if (MapListActivity.noAdsLayout != null) {
            MapListActivity.noAdsLayout.setVisibility(View.VISIBLE);
        }

    }

    public static void grantPremium() {

        SharedPreferences sp = G.appContext.getSharedPreferences("hp_premium", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("premium_key", "actived");
        editor.apply();

        if (MapListActivity.noAdsLayout != null) {
            MapListActivity.noAdsLayout.setVisibility(View.GONE);
        }

    }
}
