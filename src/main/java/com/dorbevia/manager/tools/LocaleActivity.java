/*
 * Base activity that picks a UI locale from the app settings and installs it into the base context
 * before any resource is loaded.
 */
package com.dorbevia.manager.tools;

import android.content.Context;

import com.dorbevia.manager.G;

import java.util.Locale;

public class LocaleActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Order of choice: RTL mode forces "fa". Otherwise a stored "language" of two or more
     * characters wins. A shorter stored value such as "" falls back to the system language, then
     * to "en".
     */
    public Locale getLocale() {
        if (G.isRtlLanguage()) return new Locale("fa");
        String language = G.getPreferences().getString("language", "en");
        if (language.length() > 1) return new Locale(language);
        if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().length() > 1)
            return new Locale(Locale.getDefault().getLanguage());
        return new Locale("en");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, getLocale()));
    }
}
