/*
 * Restores and applies the user's language. wrap reads a saved code from the default shared
 * preferences, maps it to a Language and stores it in AppState, then rebuilds the context's locale
 * from AppState's language. persistLanguage writes the code that later wrap calls read.
 */
package net.zenvotra.visualdoors;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.Locale;
import java.util.NoSuchElementException;

public final class LocaleHelper {

    private static final String PREF_KEY = "Locale.Helper.Selected.Language";

    public static final LocaleHelper INSTANCE = new LocaleHelper();

    private LocaleHelper() {
    }

    private final String getSavedLanguage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = PREF_KEY;
        Locale locale = Locale.getDefault();
        // With nothing saved, the fallback is the default Locale's language. Because applyLocale
        // changes that default, a later call with no saved code returns the last applied language.
        String language = prefs.getString(key, locale.getLanguage());
        if (language == null) {
            Locale defaultLocale = Locale.getDefault();
            language = defaultLocale.getLanguage();
        }
        return language;
    }

    private final Context applyLocale(Context context) {
        Language language = AppState.getLanguage();

        Locale locale = new Locale(language.getCode(), language.getCountryCode());
        // This also changes the process-wide default locale, which later formatting and
        // getSavedLanguage's fallback use.
        Locale.setDefault(locale);
        // Below API 24, the existing resources are updated in place and the same context is
        // returned. From API 24 on, a new configuration context is returned, and callers must use
        // that one.
        return VersionHelper.isSdkBelow(Build.VERSION_CODES.N) ? updateLegacyConfig(context, locale) : createLocaleContext(context, locale);
    }

    private final Context createLocaleContext(Context context, Locale locale) {
        Resources resources = context.getResources();
        resources.getConfiguration().setLocale(locale);
        resources.getConfiguration().setLayoutDirection(locale);
        context = context.createConfigurationContext(resources.getConfiguration());
        return context;
    }

    private final Context updateLegacyConfig(Context context, Locale locale) {
        Resources resources = context.getResources();
        resources.getConfiguration().locale = locale;
        resources.getConfiguration().setLayoutDirection(locale);
        resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
        return context;
    }

    public final Context wrap(Context context) {
        try {
            // An unknown code such as "nl" leaves AppState unchanged, so the earlier language is
            // applied (ita at start).
            Language language = Language.lookup.findByCode(this.getSavedLanguage(context));
            AppState.setLanguage(language);
        } catch (NoSuchElementException e) {
            // Unsupported language: keep the current one
        }
        return this.applyLocale(context);
    }

    public final void persistLanguage(Context context, String language) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY, language);
        // apply writes asynchronously. The code should be one that findByCode accepts, or wrap
        // ignores it.
        editor.apply();
    }
}
