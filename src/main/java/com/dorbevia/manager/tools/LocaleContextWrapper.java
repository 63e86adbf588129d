/*
 * Builds a Context whose resources use a given locale, choosing the API that fits the running
 * Android version. It returns that context wrapped, so an activity can pass it to
 * super.attachBaseContext.
 */
package com.dorbevia.manager.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {
    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static LocaleContextWrapper wrap(Context context, Locale newLocale) {
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();

        // From Android N, the one-locale list also becomes the process default list, and a new
        // configuration context carries the locale.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            configuration.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            context = context.createConfigurationContext(configuration);
        } else {
            // Below API 17 createConfigurationContext does not exist. The shared Resources are
            // updated in place instead, and the original context is wrapped unchanged.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.locale = newLocale;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            } else {
                // From API 17 up to N this sets the JVM default Locale, which affects formatting
                // for the whole process, not only this context.
                Locale.setDefault(newLocale);
                configuration.setLocale(newLocale);

                context = context.createConfigurationContext(configuration);
            }
        }

        return new LocaleContextWrapper(context);
    }
}
