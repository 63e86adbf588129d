/*
 * Holds app-wide state as statics filled in onCreate: the application context, default shared
 * preferences, a layout inflater, loaded typefaces and the package version. The static helpers for
 * fonts, toasts, vibration, locale, network state and number formatting read those statics, so
 * they work as intended only after onCreate has run. showToast and isNetworkAvailable read
 * appContext and layoutInflater directly, with no lazy fallback. The instance also owns one Volley
 * request queue, created on first use. onCreate loads fonts, sets the statics, records the
 * instance for getInstance, and requests a home shortcut on the first launch.
 */
package com.dorbevia.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.Locale;

public class G extends Application{

    /**
     * Evaluated when the class is loaded; appDirectory and exportDirectory are built by plain
     * string concatenation on this root.
     */
    public static final String    externalStorageRoot     = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String    appDirectory            = externalStorageRoot + "/MLM/";
    public static final String    exportDirectory         = appDirectory + "/export/";

    public static final String TAG = G.class.getSimpleName();
    private RequestQueue requestQueue;
    /**
     * These defaults remain if onCreate cannot read the package info.
     */
    public static int versionCode = 1;
    public static String versionName = "";

    // Master PIN value
    public static String fallbackCode = "<MASTER_PIN>";

    /**
     * Chooses between two URL resources by isRtlLanguage; it needs getInstance to be non-null, so
     * it can only run after onCreate.
     */
    public static String getAppUrl(){
        return isRtlLanguage() ? getInstance().getString(R.string.appURLfa) : getInstance().getString(R.string.appURL) ;
    }

    /**
     * Sends the launcher's install-shortcut broadcast once. isAppInstalled defaults to true and is
     * set to false only after the broadcast is sent. An exception before that point is swallowed
     * and leaves the flag true, so the attempt repeats on the next start. It reads the static
     * preferences, so onCreate must set those first.
     */
    private void createHomeShortcut() {
        try {
            if (preferences.getBoolean("isAppInstalled", true)) {
                Intent shortcutIntent = new Intent(getApplicationContext(), SplashActivity.class);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getText(R.string.app_name));
                Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                getApplicationContext().sendBroadcast(addIntent);

                preferences.edit().putBoolean("isAppInstalled", false).apply();
            }
        } catch (final Exception ignored) {
        }
    }

    private static SharedPreferences preferences;
    public static LayoutInflater layoutInflater;
    public static Typeface robotoLight, robotoMedium, iransansLight, iransansMedium, iconFont;
    private static G mInstance;

    /**
     * Falls back to the instance's application context when the static is unset; that fallback
     * needs mInstance, which only onCreate sets.
     */
    public static Context getAppContext() {
        if (appContext != null)
            return appContext;
        else {
            appContext = getInstance().getApplicationContext();
        }
        return appContext;
    }

    /**
     * A missing ConnectivityManager and no active network both give false; a network that is still
     * connecting counts as available.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm!=null ? cm.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    public static LayoutInflater getLayoutInflater() {
        if (layoutInflater != null)
            return layoutInflater;
        else {
            layoutInflater = (LayoutInflater) getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return layoutInflater;
    }

    public static SharedPreferences getPreferences() {
        if (layoutInflater != null)
            return preferences;
        else {
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        return preferences;
    }

    public static Context appContext;
    /**
     * Set only in onCreate, so this returns null before the application has been created.
     */
    public static synchronized G getInstance() {
        return mInstance;
    }

    private static DecimalFormat numberFormat;
    /**
     * Created on the first call and reused. The pattern has no fraction part, so values are
     * rounded to whole numbers and grouped by threes with the default locale's separator; with a
     * comma separator, 1234567.6 becomes 1,234,568.
     */
    public static DecimalFormat getNumberFormat(){
        if (numberFormat == null)
            numberFormat =new DecimalFormat("###,###,###,###,###,###");

        return numberFormat;
    }

    public static boolean isRtlLanguage() {
        return false;
    }

    /**
     * Walks the view tree depth-first: nested ViewGroups are recursed into, and each TextView gets
     * a face chosen by its tag, ignoring case. The tag icon gives iconFont, m gives a medium face,
     * and any other tag or none gives a light face. Since isRtlLanguage returns false, the Roboto
     * faces are the ones used. A TextView's tag must be a String or null, because it is cast.
     */
    public static void applyFonts(ViewGroup parent) {

        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);

            if (view instanceof ViewGroup)
                applyFonts((ViewGroup) view);

            else if (view instanceof TextView) {
                String tag = (String) view.getTag();
                if (tag != null && tag.equalsIgnoreCase("icon")) {
                    ((TextView) view).setTypeface(iconFont);
                } else if (tag != null && tag.equalsIgnoreCase("m")) {
                    ((TextView) view).setTypeface(isRtlLanguage() ? iransansMedium : robotoMedium);
                } else {
                    ((TextView) view).setTypeface(isRtlLanguage() ? iransansLight : robotoLight);
                }
            }
        }
    }

    /**
     * Changes the locale only on the given context's Resources object, through
     * updateConfiguration; views already inflated keep their current text.
     */
    public static void setLocale(String lang , Context context) {
        Locale myLocale = new Locale(lang);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = myLocale;
        resources.updateConfiguration(configuration, displayMetrics);

    }

    public static void showToast(String msg) {
        Toast toast = null;

        // From Android 11 a text toast's view cannot be restyled, so a custom layout is inflated
        // with the static layoutInflater; older versions restyle the first child of the default
        // toast view instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View toastView = layoutInflater.inflate(R.layout.toast , null);
            applyFonts((ViewGroup) toastView);
            TextView txt = toastView.findViewById(R.id.text);
            txt.setText(msg);
            toast = new Toast(getAppContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(toastView);
        }else {
            toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
            ViewGroup group = (ViewGroup) toast.getView();
            group.setBackgroundResource(R.drawable.toast_bg);
            TextView text = (TextView) group.getChildAt(0);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.getResources().getDimension(R.dimen._12sdp));
            text.setTypeface((isRtlLanguage() ? iransansMedium : robotoLight));
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.parseColor("#eeeeee"));
        }


        toast.show();
    }

    /**
     * length is in milliseconds. Android 8 and newer take a one-shot VibrationEffect at default
     * amplitude, and older versions use the plain duration call.
     */
    public static void vibrate(Activity act, int length) {

        Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(length, VibrationEffect.DEFAULT_AMPLITUDE));
        } else
            v.vibrate(length);
    }


    /**
     * A null or empty tag falls back to TAG, the simple class name "G", so all requests without
     * their own tag share that one tag.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    /**
     * Created on first use from the application context and reused for every later request.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }




    @Override
    public void onCreate() {
        super.onCreate();



        // Set first, because the preferences lookup below uses it.
        appContext = getApplicationContext();

        iconFont = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");


        // Only the face set that matches isRtlLanguage is loaded; the other set stays null.
        if (isRtlLanguage()) {
            iransansLight = Typeface.createFromAsset(getAssets(), "fonts/iransans_light.ttf");
            iransansMedium = Typeface.createFromAsset(getAssets(), "fonts/iransans_medium.ttf");
        } else {
            robotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");
            robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Set before createHomeShortcut and before any later caller of getInstance.
        mInstance = this;

        createHomeShortcut();

        try {
            // Flags of 0 are enough to read versionCode and versionName; on failure the defaults
            // remain.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
