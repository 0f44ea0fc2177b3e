/*
 * Lists the eight supported languages. Each has a language code, a country code, a string resource
 * for its display name and a flag image. Lookup.findByCode maps a code such as "en" to its
 * constant by exact, case-sensitive matching. LocaleHelper uses it to turn a saved code into the
 * language it applies.
 */
package net.zenvotra.visualdoors;

import android.content.Context;

import java.util.NoSuchElementException;

public enum Language {
    ita("it","IT", R.string.locale_it, R.mipmap.it),
    /**
     * The country code here is "UK", so English builds Locale("en", "UK").
     */
    eng("en","UK", R.string.locale_en, R.mipmap.gb),
    fra("fr","FR",R.string.locale_fr, R.mipmap.fr),
    deu("de","DE", R.string.locale_de, R.mipmap.de),
    esp("es","ES", R.string.locale_es, R.mipmap.es),
    rus("ru","RU", R.string.locale_ru, R.mipmap.ru),
    ces("cs","CZ", R.string.locale_cs, R.mipmap.cs),
    por("pt","PT", R.string.locale_pt, R.mipmap.pt);

    public static final Lookup lookup = new Lookup();

    Language(String code, String countryCode, int labelRes, int flagRes) {
        this.code = code;
        this.countryCode = countryCode;
        this.labelRes = labelRes;
        this.flagRes = flagRes;
    }

    private final String countryCode;

    public final String getCountryCode() {
        return this.countryCode;
    }

    private final int flagRes;

    public final int getFlagRes() {
        return flagRes;
    }

    private final String code;

    public final String getCode() {
        return this.code;
    }

    private final int labelRes;

    public final String getLabel(Context context)
    {
        // The label is resolved through the given context, so it follows that context's locale.
        String label = context.getString(this.labelRes);
        return label;
    }

    public static final class Lookup {

        private Lookup() {
        }

        // Exactly one language must match the given code.
        public final Language findByCode(String lang)
        {
            Language[] values = Language.values();
            Language match = null;
            boolean found = false;
            // Scans every constant instead of stopping at the first match, so a duplicated code
            // raises IllegalArgumentException. No match, including a null or "EN" argument, raises
            // NoSuchElementException.
            for (Language language : values) {
                if (language.getCode().equals(lang)) {
                    if (found) {
                        throw new IllegalArgumentException("Array contains more than one matching element.");
                    }
                    found = true;
                    match = language;
                }
            }
            if (!found) {
                throw new NoSuchElementException("Array contains no element matching the predicate.");
            }
            return match;
        }
    }

}
