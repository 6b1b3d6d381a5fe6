package com.quarobex.android;

import android.icu.text.PluralRules;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Picks the plural form for a quantity by the rules of the locale named in the "pd" table.
 */
public final class PluralFormatter {
    /**
     * Order of the forms in a plural phrase.
     */
    public static final List<String> KEYWORDS = Arrays.asList("zero", "one", "two", "few", "many", "other");

    public LLog log;
    public HashMap<Short, String> ruleLocales = new HashMap<>();

    public PluralFormatter(LLog log) {
        this.log = log;
    }

    public void load(List<String[]> rows) {
        for (String[] row : rows) {
            ruleLocales.put(Short.valueOf(row[0]), row[1]);
        }
    }

    /**
     * Platform plural rules need API 24. Before that, and for a locale without rules, 1 takes
     * "one" and any other quantity "other". A form the phrase lacks falls back to "other".
     */
    public CharSequence selectForm(CharSequence[] forms, short localeId, int quantity) {
        String keyword = quantity == 1 ? "one" : "other";
        String tag = ruleLocales.get(localeId);
        if (tag != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            keyword = PluralRules.forLocale(Locale.forLanguageTag(tag)).select(quantity);
        }

        CharSequence form = forms[KEYWORDS.indexOf(keyword)];
        return form != null ? form : forms[5];
    }
}
