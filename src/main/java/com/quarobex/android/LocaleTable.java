package com.quarobex.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The "lm" table: the locales the data holds. Its first row is the base locale.
 */
public final class LocaleTable {
    public StatsManager stats;
    public LLog log;
    public List<QuarobexLocale> locales = new ArrayList<>();
    public boolean loaded;

    public LocaleTable(StatsManager stats, LLog log) {
        this.stats = stats;
        this.log = log;
    }

    public void load(List<String[]> rows) {
        locales.clear();
        for (String[] row : rows) {
            locales.add(new QuarobexLocale(Short.parseShort(row[0]), row[1], row[2], row[3], row[4], row[5], Boolean.parseBoolean(row[6])));
        }
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public List<QuarobexLocale> getLocales() {
        return locales;
    }

    public short getBaseLocaleId() {
        return locales.isEmpty() ? -1 : locales.get(0).getQuarobexId();
    }

    /**
     * Takes the preferred locales in order. For each, a locale with the same language, country
     * and script wins, else one with the same language. With no match the base locale is used,
     * as its texts are what the app shows anyway.
     */
    public short resolveLocaleId(List<LocaleDefinition> definitions) {
        short id = getBaseLocaleId();
        search:
        for (LocaleDefinition definition : definitions) {
            for (boolean exact : new boolean[]{true, false}) {
                for (QuarobexLocale locale : locales) {
                    LocaleDefinition own = new LocaleDefinition(locale.getLanguage(), locale.getCountry(), locale.getScript());
                    if (exact ? own.toQualifierString().equals(definition.toQualifierString())
                            : locale.getLanguage().equalsIgnoreCase(definition.getLanguage())) {
                        id = locale.getQuarobexId();
                        break search;
                    }
                }
            }
        }

        stats.recordLocale(definitions, id);
        return id;
    }

    /**
     * @return "language", "language_COUNTRY" or "language_COUNTRY_Script", or null for an unknown id.
     */
    public String getLocaleName(short id) {
        for (QuarobexLocale locale : locales) {
            if (locale.getQuarobexId() == id) {
                String name = locale.getLanguage();
                if (locale.getCountry() != null) {
                    name += "_" + locale.getCountry();
                }
                if (locale.getScript() != null) {
                    name += "_" + locale.getScript();
                }
                return name;
            }
        }
        return null;
    }
}
