/*
 * Background service that asks the app server for a push message and shows at most one
 * notification per message id. onHandleIntent starts a thread that queues a Volley POST with
 * action "push". The response listener parses the JSON, checks status and the last shown id in
 * preferences, and calls showNotification. That posts a notification which opens the message link
 * when tapped. Failures are logged or swallowed, and in every failure case nothing is shown.
 */
package com.dorbevia.manager.tools;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dorbevia.manager.G;
import com.dorbevia.manager.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Push extends IntentService {
    public Push() {
        super("VersionCheck");
    }

    /**
     * Tapping the notification opens url with ACTION_VIEW, and setAutoCancel removes the
     * notification at that moment.
     */
    public void showNotification(String title, String body, String url, String marquee) {
        Uri uri = Uri.parse(url);
        Intent iAction = new Intent(Intent.ACTION_VIEW, uri);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
        // updated rather than a second one being created.
        PendingIntent pendingAction = PendingIntent.getActivity(this, 0, iAction, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        androidx.core.app.NotificationCompat.Builder notib;
        // From Android O every notification must name a channel, so the channel is created before
        // the builder that refers to its id.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "4654";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "4654NAME",
                    nm.IMPORTANCE_LOW
            );

            if (nm != null) {
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                // The pattern alternates off and on durations in milliseconds, beginning with a
                // 100 ms wait before the first vibration.
                channel.setVibrationPattern(
                        new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}
                );
                nm.createNotificationChannel(channel);
            }

            notib = new androidx.core.app.NotificationCompat.Builder(this, channelId);
            notib.setSmallIcon(R.drawable.icon);
            notib.setTicker(marquee);
            notib.setContentTitle(title);
            notib.setContentText(body);
            notib.setContentIntent(pendingAction);
            notib.setAutoCancel(true);
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
        } else {
            // Before Android O, the builder takes no channel id.
            notib = new androidx.core.app.NotificationCompat.Builder(this);
            notib.setSmallIcon(R.drawable.icon);
            notib.setTicker(marquee);
            notib.setContentTitle(title);
            notib.setContentText(body);
            notib.setContentIntent(pendingAction);
            notib.setAutoCancel(true);
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
        }
        // The notification id is fixed at 1, so a newer message replaces the one showing.
        // VersionCheck also posts with id 1, so the two services' notifications replace each
        // other.
        nm.notify(1, notib.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The request is only queued on this thread. Its response arrives later through the
        // listener, after onHandleIntent has returned.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = G.getAppUrl();

                    Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Push", "Push string = " + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // All six fields are read before status is checked. A response
                                // missing any of them throws, the exception is swallowed, and
                                // nothing is shown or stored.
                                int id = jsonObject.getInt("id");
                                boolean status = jsonObject.getBoolean("status");
                                String marquee = jsonObject.getString("title_first");
                                String title = jsonObject.getString("title");
                                String msg = jsonObject.getString("description");
                                String link = jsonObject.getString("link");
                                if (status) {
                                    // Example: the stored id is 5 and the server returns id 7 with
                                    // status true, so the notification is shown and 7 is stored.
                                    // The next reply with id 7 shows nothing. Because the default
                                    // is 0, a message with id 0 is never shown on a fresh install.
                                    if (G.getPreferences().getInt("lastPushId", 0) != id) {
                                        showNotification(title, msg, link, marquee);
                                        G.getPreferences().edit().putInt("lastPushId", id).apply();
                                    }
                                }
                            } catch (Exception e){}
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            // These pairs form the URL-encoded POST body. The server tells the
                            // push request apart from a version check by action and receives the
                            // installed versionCode.
                            Map<String, String> params = new HashMap<>();
                            params.put("charset", "utf-8");
                            params.put("action", "push");
                            params.put("version", G.versionCode + "");
                            return params;
                        }
                    };
                    // The first attempt waits 10000 ms and at most one retry follows. Volley's
                    // backoff multiplier of 1 raises the retry's timeout to 20000 ms.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
                    G.getInstance().addToRequestQueue(stringRequest, "");
                } catch (Exception e) {
                    Log.i("Push", "Push e = " + e.getMessage());
                }
            }
        });
        thread.start();
    }
}
