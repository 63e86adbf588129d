/*
 * Static helpers for the app's permission prompts, its contact and purchase dialogs, and a few
 * small device and network utilities. The permission checks read a first-time flag from
 * preferences. They then show either a rationale popup that requests the permission or a popup
 * that opens the app's system settings, and they return false whenever a popup was shown, so
 * callers must check again later. Contact and help actions show a wait dialog, fetch a value by
 * key through RemoteValueFetcher, dismiss the wait dialog in the callback and launch an intent
 * built from that value. Purchase flows post form fields with Volley, map the server's plain-text
 * keyword replies to toasts and PremiumManager calls, and send the device identifier from getImei,
 * which itself runs the phone permission check.
 */
package com.dorbevia.manager.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorbevia.manager.G;
import com.dorbevia.manager.R;
import com.dorbevia.manager.international_buy.ActivityActivation;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AppDialogHelper {
    /**
     * Wait dialogs shared by every flow in this class: loadingDialog is set by the contact and
     * help actions, and waitDialog by showPaymentMethodDialog. Each new call replaces the stored
     * reference, and a reply callback dismisses whichever dialog was stored last, not necessarily
     * the one its own call opened.
     */
    static Dialog waitDialog, loadingDialog;

    /**
     * Returns true when READ_PHONE_STATE is granted or the device is below API 23, where there are
     * no runtime permissions. Otherwise it shows exactly one popup and returns false. Trace: on
     * the first ask the flag is true and no rationale is due, so the rationale popup requests the
     * permission. After one denial the rationale branch clears the flag and shows the rationale
     * again. Once the system stops offering a rationale, the flag is false and the settings popup
     * is shown.
     */
    public static boolean checkPhonePermission(Activity activity) {
        SharedPreferences sp2 = G.getPreferences();
        boolean isFirsTime = sp2.getBoolean("checkPhonePermission", true);
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user has blocked further prompts; the stored flag is the only thing
                // that tells these two cases apart here.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                    if (isFirsTime)
                        showPhonePermissionRationale(activity);
                    else
                        showPhoneSettingsPopup(activity);

                    return false;
                } else {
                    // The flag is cleared only on this branch, so the first time the system later
                    // stops offering a rationale, the user is sent to settings instead of getting
                    // another request that would not show a system prompt.
                    sp2.edit().putBoolean("checkPhonePermission", false).apply();
                    showPhonePermissionRationale(activity);
                    return false;
                }
            } else
                return true;
        } else
            return true;
    }

    /**
     * A pure check with no popups and no preference writes. Both denied branches return false, so
     * the rationale test never changes the result, and it returns true below API 23.
     */
    public static boolean hasPhonePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {

                    return false;
                } else {
                    return false;
                }
            } else
                return true;
        } else
            return true;
    }

    /**
     * Same three-stage flow as checkPhonePermission but for WRITE_EXTERNAL_STORAGE. It keeps its
     * own flag under checkStoragePermissionFirstTime, so phone and storage permissions move
     * through the rationale and settings stages independently.
     */
    public static boolean checkStoragePermission(Activity activity) {
        SharedPreferences prefs = G.getPreferences();
        boolean isFirstTime = prefs.getBoolean("checkStoragePermissionFirstTime", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (isFirstTime)
                        showStoragePermissionRationale(activity);
                    else
                        showStorageSettingsPopup(activity);

                    return false;
                } else {
                    // Clearing the flag here sends the next no-rationale case to
                    // showStorageSettingsPopup rather than to another request.
                    prefs.edit().putBoolean("checkStoragePermissionFirstTime", false).apply();
                    showStoragePermissionRationale(activity);
                    return false;
                }
            } else
                return true;
        } else
            return true;
    }

    /**
     * Shows the contact popup with four rows. Each row fetches its target by key only when tapped,
     * so opening the popup sends no request. The popup is shown only while the activity is not
     * finishing, but fonts and click listeners are attached either way.
     */
    public static void showContactPopup(final Activity activity) {
        View view;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view = activity.getLayoutInflater().inflate(R.layout.contact_popup, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        if (!activity.isFinishing())
            dialog.show();
        G.applyFonts((ViewGroup) view);

        view.findViewById(R.id.lytEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait dialog goes into the shared field, and the callback dismisses it first,
                // so the spinner closes on both the success and the failure path.
                loadingDialog = showWaitDialog(activity);
                RemoteValueFetcher remoteValueFetcher = new RemoteValueFetcher("email");
                remoteValueFetcher.setListener(new RemoteValueFetcher.ValueListener() {
                    @Override
                    public void onValueReceived(String value) {
                        dismissQuietly(loadingDialog);
                        // An empty reply or the literal reply "error" counts as failure and only
                        // gives a toast; any other reply is used as the mail address.
                        if (value.length() < 1 || value.equals("error"))
                            G.showToast(activity.getString(R.string.error));
                        else {
                            try {
                                // ACTION_SENDTO with a mailto URI limits the chooser to apps that
                                // handle mailto, and the body text carries the version from
                                // G.versionCode. Any exception while starting, for example when no
                                // mail app exists, becomes the data_error toast.
                                Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                                        Uri.fromParts("mailto", value, null));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "send from MLM Genealogy v" + G.versionCode);
                                activity.startActivity(Intent.createChooser(sendIntent, "Send email"));
                            } catch (Exception e) {
                                G.showToast(activity.getString(R.string.data_error));
                            }
                        }
                    }
                });
                remoteValueFetcher.fetch(activity);
            }
        });
        view.findViewById(R.id.lytInstagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog = showWaitDialog(activity);
                RemoteValueFetcher remoteValueFetcher = new RemoteValueFetcher("instagram");
                remoteValueFetcher.setListener(new RemoteValueFetcher.ValueListener() {
                    @Override
                    public void onValueReceived(String value) {
                        dismissQuietly(loadingDialog);
                        if (value.length() < 1 || value.equals("error"))
                            G.showToast(activity.getString(R.string.error));
                        else {
                            // The _u path combined with setPackage targets the Instagram app
                            // directly. If nothing in that package handles it,
                            // ActivityNotFoundException makes the code send the plain profile URL
                            // to any viewer. Example: the value shop first tries
                            // instagram.com/_u/shop in the app, then instagram.com/shop.
                            Uri uri = Uri.parse("http://instagram.com/_u/" + value);
                            Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                            instagramIntent.setPackage("com.instagram.android");

                            try {
                                activity.startActivity(instagramIntent);
                            } catch (ActivityNotFoundException e) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://instagram.com/" + value)));
                            }
                        }
                    }
                });
                remoteValueFetcher.fetch(activity);
            }
        });
        view.findViewById(R.id.lytWhatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog = showWaitDialog(activity);
                RemoteValueFetcher remoteValueFetcher = new RemoteValueFetcher("whatsapp");
                remoteValueFetcher.setListener(new RemoteValueFetcher.ValueListener() {
                    @Override
                    public void onValueReceived(String value) {
                        dismissQuietly(loadingDialog);
                        if (value.length() < 1 || value.equals("error"))
                            G.showToast(activity.getString(R.string.error));
                        else {
                            PackageManager pm = activity.getPackageManager();
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            try {
                                // The fetched value goes into the phone parameter as-is, while the
                                // message text is URL-encoded as UTF-8. Encoding can throw, which
                                // is why the URL is built inside the try.
                                String url = "https://api.whatsapp.com/send?phone=" + value + "&text=" +
                                        URLEncoder.encode("send from MLM Genealogy v" + G.versionCode, "UTF-8");
                                sendIntent.setPackage("com.whatsapp");
                                sendIntent.setData(Uri.parse(url));
                                // resolveActivity confirms the WhatsApp package can open the link
                                // before starting it, so a missing app gives the
                                // whatsapp_not_found toast instead of an exception.
                                if (sendIntent.resolveActivity(pm) != null)
                                    activity.startActivity(sendIntent);
                                else
                                    G.showToast(activity.getString(R.string.whatsapp_not_found));
                            } catch (Exception e) {
                                G.showToast(activity.getString(R.string.whatsapp_not_found));
                            }
                        }
                    }
                });
                remoteValueFetcher.fetch(activity);
            }
        });
        view.findViewById(R.id.lytTelegram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog = showWaitDialog(activity);
                RemoteValueFetcher remoteValueFetcher = new RemoteValueFetcher("telegram");
                remoteValueFetcher.setListener(new RemoteValueFetcher.ValueListener() {
                    @Override
                    public void onValueReceived(String value) {
                        dismissQuietly(loadingDialog);
                        if (value.length() < 1 || value.equals("error"))
                            G.showToast(activity.getString(R.string.error));
                        else {
                            try {
                                if (isPackageInstalled("org.telegram.messenger", activity)) {
                                    final Intent teleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + value));
                                    teleIntent.setPackage("org.telegram.messenger");
                                    activity.startActivity(teleIntent);
                                } else {
                                    G.showToast("برنامه تلگرام یافت نشد.");
                                }
                            } catch (Exception e) {
                                // The wait dialog was already dismissed at the top of the
                                // callback; this second dismissal goes through dismissQuietly,
                                // which ignores any exception it raises.
                                dismissQuietly(loadingDialog);
                                G.showToast("خطای غیر منتظره. دوباره تلاش کنید.");
                            }
                        }
                    }
                });
                remoteValueFetcher.fetch(activity);
            }
        });

    }

    /**
     * Null-tolerant dismiss that swallows any exception from dismiss, for example when the
     * dialog's window is gone because its activity has finished. Reply callbacks use it because
     * they may run after the screen has closed.
     */
    public static void dismissQuietly(Dialog dialog) {
        try {
            if (dialog != null) dialog.dismiss();
        } catch (Exception ignored) {
        }
    }


    // Tries the IMEI, then the Wi-Fi MAC address, then ANDROID_ID; a known shared ANDROID_ID value is rejected.
    private static String getDeviceId2(Activity activity) {
        // The permission check can show a popup as a side effect. Without the grant the method
        // returns "" before it touches TelephonyManager.
        if (checkPhonePermission(activity) == false)
            return "";

        TelephonyManager telephonyManager = null;
        String deviceId = "";
        try {
            telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception here, such as a SecurityException, leaves deviceId at "" so that the
            // Wi-Fi fallback runs.
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }

        if (deviceId == null || deviceId.equals("")) {
            try {
                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                deviceId = wifiManager.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
            }

            // The listed MAC string also counts as missing, so the method falls through to
            // ANDROID_ID.
            if (deviceId == null || deviceId.equals("") || deviceId.equals("02:00:00:00:00:00")) {
                deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        // The last resort asks TelephonyManager again without a try, so the result can still be
        // null, and getImei turns that into the text "null".
        if ("9774d56d682e549c".equals(deviceId) || deviceId == null || deviceId.equals(""))
            deviceId = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

        return deviceId;
    }

    /**
     * Returns null when READ_PHONE_STATE is not granted to the application context, and "" when
     * anything throws. Otherwise it returns getDeviceId2's result with + "" appended, which turns
     * a null id into the four-character string "null". The purchase requests put this value
     * straight into their imei form field.
     */
    public static String getImei(Activity activity) {
        try {
            if (ContextCompat.checkSelfPermission(
                    G.getAppContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                return null;
            return getDeviceId2(activity) + "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the key's value as a string, or "" when the key is missing or holds JSON null, since
     * isNull is true for both. getString also converts non-string values, so a number 5 comes back
     * as "5". If anything throws, for instance on a null object, the message is logged under
     * error_JsonObject and "" is returned.
     */
    public static String getStringFromJsonObject(JSONObject object, String key) {
        String result = "";
        try {
            if (!object.isNull(key))
                result = object.getString(key);
            return result;
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.i("error_JsonObject", "error in getStringFromJsonObject = " + e.getMessage());
        }

        return "";
    }

    /**
     * Returns a lowercase two-letter country code, or "" when none is known. The SIM's ISO code
     * wins, so IR becomes ir. If that code is missing or not two characters long, the network
     * country code is used instead, but only on phones that are not CDMA. Any exception, including
     * a missing telephony service, leaves the result at "".
     */
    public static String getSimCountryCode(Context context) {
        String strSimCountry = "";
        try {
            TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = telMan.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2) {
                strSimCountry = simCountryIso.toLowerCase(Locale.US);
            } else {
                if (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountryIso = telMan.getNetworkCountryIso();
                    if (networkCountryIso != null && networkCountryIso.length() == 2) {
                        strSimCountry = networkCountryIso.toLowerCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
        }
        return strSimCountry;
    }

    public static void openAppInMarket(Activity activity) {
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }


    /**
     * Popup for when the phone permission can no longer be requested from inside the app. It
     * reuses the shared popup layout, hides the No button, and its single button opens this app's
     * page in system settings. It can be cancelled by tapping outside. checkPhonePermission has
     * already returned false, so the caller must check again after the user returns.
     */
    public static void showPhoneSettingsPopup(final Activity activity) {
        View view;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view = activity.getLayoutInflater().inflate(R.layout.popup, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing())
            dialog.show();

        TextView txtTitle = view.findViewById(R.id.txtTitle),
                txtDesc = view.findViewById(R.id.txtDesc),
                txtYes = view.findViewById(R.id.txtYes);

        txtTitle.setText(activity.getString(R.string.go_to_setting_phone_permission_button_title));
        txtDesc.setText(activity.getString(R.string.go_to_setting_phone_permission_button_desc));
        txtYes.setText(activity.getString(R.string.goto_setting));
        view.findViewById(R.id.txtNo).setVisibility(View.GONE);

        view.findViewById(R.id.txtYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.fromParts("package", name, null) selects this app on the details settings
                // screen, and NEW_TASK starts settings as a separate task. The popup is dismissed
                // only after the settings screen has been started.
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });
        G.applyFonts((ViewGroup) view);
    }

    /**
     * Storage counterpart of showPhoneSettingsPopup; only the title and description strings
     * differ.
     */
    public static void showStorageSettingsPopup(final Activity activity) {
        View view;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view = activity.getLayoutInflater().inflate(R.layout.popup, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing())
            dialog.show();

        TextView txtTitle = view.findViewById(R.id.txtTitle),
                txtDesc = view.findViewById(R.id.txtDesc),
                txtYes = view.findViewById(R.id.txtYes);

        txtTitle.setText(activity.getString(R.string.go_to_setting_storage_permission_button_title));
        txtDesc.setText(activity.getString(R.string.go_to_setting_storage_permission_button_desc));
        txtYes.setText(activity.getString(R.string.goto_setting));
        view.findViewById(R.id.txtNo).setVisibility(View.GONE);

        view.findViewById(R.id.txtYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });
        G.applyFonts((ViewGroup) view);
    }

    /**
     * Maps a Volley error to at most one toast and logs the message. The message is appended to
     * "", so a null message becomes the text "null" and contains can still run. A certificate path
     * failure named in the message takes priority and returns early with the mobile_data_error
     * toast. Connection, timeout and network errors give noInternet, and server, parse and auth
     * errors give server_error. Any other type, or a null error, gives no toast.
     */
    public static void showNetworkError(Context context, VolleyError volleyError) {
        String error = "";
        if (volleyError != null)
            error += volleyError.getMessage();

        if (error.contains("ExtCertPathValidatorException")) {
            G.showToast(context.getString(R.string.mobile_data_error));
            return;
        }

        if (volleyError instanceof NoConnectionError ||
                volleyError instanceof TimeoutError ||
                volleyError instanceof NetworkError)
            G.showToast(context.getString(R.string.noInternet));
        else if (volleyError instanceof ServerError ||
                volleyError instanceof ParseError ||
                volleyError instanceof AuthFailureError)
            G.showToast(context.getString(R.string.server_error));

        if (volleyError != null && volleyError.getMessage() != null)
            Log.i("AppDialogHelper", "e = " + volleyError.getMessage());
    }

    /**
     * Fetches the help link under the key howToUse, or howToUseFa in right-to-left languages. The
     * returned value is opened as a URI with ACTION_VIEW, and an empty value or "error" gives the
     * error toast instead.
     */
    public static void showHowToUse(final Activity activity) {
        loadingDialog = showWaitDialog(activity);
        String key = "howToUse";
        if (G.isRtlLanguage())
            key += "Fa";
        RemoteValueFetcher remoteValueFetcher = new RemoteValueFetcher(key);
        remoteValueFetcher.setListener(new RemoteValueFetcher.ValueListener() {
            @Override
            public void onValueReceived(String value) {
                dismissQuietly(loadingDialog);
                if (value.length() < 1 || value.equals("error"))
                    G.showToast(activity.getString(R.string.error));
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(value));
                    activity.startActivity(intent);
                }
            }
        });
        remoteValueFetcher.fetch(activity);
    }

    /**
     * True only when an active network is connected or connecting. A missing ConnectivityManager
     * or no active network gives false. It reads the context from G.appContext, so it needs no
     * activity.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) G.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Asks PackageManager for the package's info with no flags. NameNotFoundException is read as
     * not installed; any other exception propagates to the caller.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts MyWebView with the URL under the extra key link, using whatever context is passed in.
     */
    public static void openWebView(Context context, String link) {
        Intent intent = new Intent(context, MyWebView.class);
        intent.putExtra("link", link);
        context.startActivity(intent);
    }

    /**
     * Rationale popup that cannot be closed by tapping outside. Its OK button closes it and then
     * requests READ_PHONE_STATE with request code 1, so the activity's onRequestPermissionsResult
     * sees that code. Below API 23 the button only closes the popup.
     */
    public static void showPhonePermissionRationale(final Activity activity) {
        View view;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view = activity.getLayoutInflater().inflate(R.layout.popup, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        builder.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        if (!activity.isFinishing()) {
            dialog.show();
        }
        TextView txtTitle = view.findViewById(R.id.txtTitle),
                txtDesc = view.findViewById(R.id.txtDesc),
                txtYes = view.findViewById(R.id.txtYes);
        txtTitle.setText(activity.getString(R.string.request_phone_permission_button_title));
        txtDesc.setText(activity.getString(R.string.request_phone_permission_button_desc));
        txtYes.setText(activity.getString(R.string.ok));
        view.findViewById(R.id.txtNo).setVisibility(View.GONE);
        txtYes.setText(activity.getString(R.string.ok));
        view.findViewById(R.id.txtNo).setVisibility(View.GONE);
        view.findViewById(R.id.txtYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= 23) {
                    activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                }
            }
        });
        G.applyFonts((ViewGroup) view);
    }

    /**
     * Storage counterpart of showPhonePermissionRationale. It requests WRITE_EXTERNAL_STORAGE with
     * request code 2, so a single results handler can tell the two requests apart by code.
     */
    public static void showStoragePermissionRationale(final Activity activity) {
        View view;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view = activity.getLayoutInflater().inflate(R.layout.popup, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        builder.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        if (!activity.isFinishing()) {
            dialog.show();
        }
        TextView txtTitle = view.findViewById(R.id.txtTitle),
                txtDesc = view.findViewById(R.id.txtDesc),
                txtYes = view.findViewById(R.id.txtYes);
        txtTitle.setText(activity.getString(R.string.request_storage_permission_button_title));
        txtDesc.setText(activity.getString(R.string.request_storage_permission_button_desc));
        txtYes.setText(activity.getString(R.string.ok));
        view.findViewById(R.id.txtNo).setVisibility(View.GONE);
        txtYes.setText(activity.getString(R.string.ok));
        view.findViewById(R.id.txtNo).setVisibility(View.GONE);
        view.findViewById(R.id.txtYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            }
        });
        G.applyFonts((ViewGroup) view);
    }

    /**
     * Builds an HTML fragment. bold wraps str in b tags, then isDiscount wraps the result in a
     * font tag. So formatHighlight("10%", true, true) returns <font
     * color='#EE2222'><b>10%</b></font>, and with both flags false str comes back unchanged.
     */
    public static String formatHighlight(String str, boolean bold, boolean isDiscount) {
        String res = str;
        if (bold) res = "<b>" + str + "</b>";
        if (isDiscount)
            res = "<font color='#EE2222'>" + res + "</font>";
        return res;
    }

    /**
     * Activation popup with four actions: submit a code, restore an earlier activation for this
     * device, open the contact popup to buy, and close. The submit control txtActive starts
     * hidden.
     */
    static void showActivationDialog(Activity activity) {
        View view;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view = activity.getLayoutInflater().inflate(R.layout.buy_popup, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        if (!activity.isFinishing()) {
            dialog.show();
        }

        G.applyFonts((ViewGroup) view);
        final TextView txtActive = (TextView) view.findViewById(R.id.txtActive);
        final EditText codeInput = (EditText) view.findViewById(R.id.edtActivationCode);
        txtActive.setVisibility(View.GONE);
        codeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The visibility checks make the fades run only when the length crosses 10.
                // Example: typing the tenth character fades txtActive in, the eleventh changes
                // nothing, and deleting back to nine fades it out.
                if (codeInput.getText().toString().length() < 10) {
                    if (txtActive.getVisibility() == View.GONE)
                        return;

                    final Animation myAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                    txtActive.startAnimation(myAnim);
                    txtActive.setVisibility(View.GONE);
                } else {

                    if (txtActive.getVisibility() == View.VISIBLE)
                        return;
                    final Animation myAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                    txtActive.startAnimation(myAnim);
                    txtActive.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        view.findViewById(R.id.txtActive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network a toast is shown. When checkPhonePermission returns false it has
                // already shown a permission popup, so the handler just returns and the user taps
                // again after granting.
                if (!isNetworkAvailable()) {
                    G.showToast(activity.getString(R.string.noInternet));
                    return;
                } else if (!checkPhonePermission(activity))
                    return;

                // Posts the code and device id to G.getAppUrl() and expects a plain keyword back.
                // Only actived grants premium and closes the dialog. code_not_exist and error
                // revoke premium and leave the dialog open for another try, and any other reply
                // changes nothing.
                Request<String> request = new StringRequest(Request.Method.POST, G.getAppUrl(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (response) {
                            case "actived":
                                G.showToast(activity.getString(R.string.app_actived));
                                PremiumManager.grantPremium();
                                dialog.dismiss();
                                break;
                            case "code_not_exist":
                                G.showToast(activity.getString(R.string.activation_not_found));
                                PremiumManager.revokePremium();
                                break;
                            case "error":
                                G.showToast(activity.getString(R.string.error));
                                PremiumManager.revokePremium();
                                break;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network failures are only logged here: no toast is shown and the dialog
                        // stays open.
                        Log.i("sdgsdgsfdg", " volleyError = " + volleyError.getMessage());
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley calls getParams when it builds the request body, so active_code
                        // holds the input text at send time, not at tap time.
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("charset", "utf-8");
                        hashMap.put("version", G.versionCode + "");
                        hashMap.put("action", "activation");
                        hashMap.put("active_code", codeInput.getText().toString());
                        hashMap.put("imei", AppDialogHelper.getImei(activity));

                        return hashMap;
                    }
                };

                // A 20 s initial timeout with one retry and multiplier 1.0. Volley grows the
                // timeout by timeout × multiplier on each retry, so the retry waits 40 s, and the
                // error listener can run about 60 s after the tap.
                request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
                G.getInstance().addToRequestQueue(request, "");
            }
        });
        view.findViewById(R.id.btnBuyBefor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before the checks, so it is gone even when a check then
                // returns early. After that, replies only produce toasts and premium changes.
                dialog.dismiss();
                if (!isNetworkAvailable()) {
                    G.showToast(activity.getString(R.string.noInternet));
                    return;
                } else if (!checkPhonePermission(activity))
                    return;

                // Restore request with action buyBefor and the device id. activation_exist grants
                // premium; activation_not_exist and error revoke it. Other replies and network
                // failures do nothing visible.
                Request<String> request = new StringRequest(Request.Method.POST, G.getAppUrl(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (response) {
                            case "activation_exist":
                                G.showToast(activity.getString(R.string.app_actived));
                                PremiumManager.grantPremium();
                                break;
                            case "activation_not_exist":
                                G.showToast(activity.getString(R.string.activation_not_found));
                                PremiumManager.revokePremium();
                                break;
                            case "error":
                                G.showToast(activity.getString(R.string.error));
                                PremiumManager.revokePremium();
                                break;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("charset", "utf-8");
                        hashMap.put("version", G.versionCode + "");
                        hashMap.put("action", "buyBefor");
                        hashMap.put("imei", AppDialogHelper.getImei(activity));

                        return hashMap;
                    }
                };

                request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
                G.getInstance().addToRequestQueue(request, "");
            }
        });
        view.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact popup is opened first and this dialog is closed afterwards, so the
                // two are never both absent.
                showContactPopup(activity);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btnDissMiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Entry point for buying. When offline it shows a toast and stops. In a right-to-left language
     * it goes straight to showGoldBuyDialog without calling the server. Otherwise it asks the
     * payment endpoint which method applies: a trimmed reply of my_gateway opens the international
     * ActivityActivation screen, and every other reply, null included, falls through to
     * showActivationDialog.
     */
    public static void showPaymentMethodDialog(Activity activity) {
        if (!G.isNetworkAvailable()) {
            G.showToast(activity.getString(R.string.noInternet));
            return;
        }

        if (G.isRtlLanguage()) {
            showGoldBuyDialog(activity);
            return;
        }

        waitDialog = showWaitDialog(activity);
        Request<String> request = new StringRequest(Request.Method.POST, activity.getString(R.string.international_buy_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissQuietly(waitDialog);
                if (response != null && response.trim().equals("my_gateway")) {
                    Intent intent = new Intent(activity, ActivityActivation.class);
                    activity.startActivity(intent);
                } else {
                    if (response != null && response.trim().equals("activation_code"))
                    {

                    }
                    showActivationDialog(activity);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the wait dialog closes and showNetworkError picks the toast; no
                // activation dialog is shown.
                dismissQuietly(waitDialog);
                showNetworkError(activity, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> hashMap = new HashMap<String, String>();

                hashMap.put("action", "which_payment_method");
                hashMap.put("app_version", G.versionCode + "");

                return hashMap;
            }
        };
        // A 7 s initial timeout with one retry, which waits 14 s under Volley's backoff rule.
        request.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
        G.getInstance().addToRequestQueue(request, "");
    }

    /**
     * Purchase popup for right-to-left languages. Both rows repeat the network and
     * phone-permission checks and close the popup only when both pass. lytGold opens the ir_buy
     * ActivityActivation screen, and lytBuyBefor calls PremiumManager.verifyActivation with true.
     */
    public static void showGoldBuyDialog(final Activity activity) {
        if (!G.isNetworkAvailable()) {
            G.showToast(activity.getString(R.string.noInternet));
            return;
        }

        View view;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view = activity.getLayoutInflater().inflate(R.layout.popup_buy_fa, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        if (!activity.isFinishing())
            dialog.show();

        G.applyFonts((ViewGroup) view);

        view.findViewById(R.id.lytGold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    G.showToast(activity.getString(R.string.noInternet));
                    return;
                } else if (!checkPhonePermission(activity))
                    return;

                dialog.dismiss();
                activity.startActivity(new Intent(activity, com.dorbevia.manager.ir_buy.ActivityActivation.class));
            }
        });
        view.findViewById(R.id.lytBuyBefor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    G.showToast(activity.getString(R.string.noInternet));
                    return;
                } else if (!checkPhonePermission(activity))
                    return;

                dialog.dismiss();
                PremiumManager.verifyActivation(activity, true);
            }
        });
    }

    /**
     * Builds a transparent, title-less wait dialog with a pulsing card, shows it unless the
     * activity is finishing, and returns it so the caller can close it with dismissQuietly. The
     * context is cast to Activity, so passing any other Context throws ClassCastException. Back
     * cancels it, but outside touches do not.
     */
    public static Dialog showWaitDialog(Context context) {
        Activity activity = (Activity) context;
        View parent = G.getLayoutInflater().inflate(R.layout.wait, null);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(parent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        try {
            // MATCH_PARENT width lets the layout span the screen, centred vertically. Any
            // exception here is ignored and the default window size is kept.
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
        }

        if (!activity.isFinishing())
            dialog.show();

        // The pulse animation and fonts are applied even when the dialog was not shown, and the
        // unshown dialog is still returned.
        Animation pulse = AnimationUtils.loadAnimation(context, R.anim.pulse);
        View card = parent.findViewById(R.id.card);
        card.startAnimation(pulse);
        G.applyFonts((ViewGroup) parent);
        return dialog;
    }
}
