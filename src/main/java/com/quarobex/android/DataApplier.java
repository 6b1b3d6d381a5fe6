package com.quarobex.android;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The phrase store of one loaded data set: keys from "pfk", texts from the base and locale
 * tables, and the resolved values {@link QuarobexResources} hands back to cache.
 */
public final class DataApplier {
    public QuarobexResources resources;
    public ApiKey apiKey;
    public StatsManager stats;
    public ForwardingListener listener;
    public Platform platform;
    public LLog log;
    public HashMap<String, Integer> phraseIds = new HashMap<>();
    public HashMap<Integer, String[]> texts = new HashMap<>();
    /**
     * Phrases whose text is in the selected locale rather than only in the base locale.
     */
    public HashSet<Integer> translated = new HashSet<>();
    public HashMap<Integer, Object> resolved = new HashMap<>();

    public DataApplier(QuarobexResources resources, ApiKey apiKey, StatsManager stats, ForwardingListener listener, Platform platform, LLog log) {
        this.resources = resources;
        this.apiKey = apiKey;
        this.stats = stats;
        this.listener = listener;
        this.platform = platform;
        this.log = log;
    }

    public void applyPhraseKeys(List<String[]> rows) {
        for (String[] row : rows) {
            phraseIds.put(row[0], Integer.valueOf(row[1]));
        }
    }

    /**
     * Locale texts replace base texts applied before them. Base texts count as translated when
     * the selected locale is the base locale.
     */
    public void applyStrings(List<String[]> rows, boolean isLocale) {
        boolean translation = isLocale || resources.getLocaleId() == resources.getBaseLocaleId();
        for (String[] row : rows) {
            Integer id = Integer.valueOf(row[0]);
            texts.put(id, Arrays.copyOfRange(row, 1, row.length));
            if (translation) {
                translated.add(id);
            }
        }
    }

    public Integer findPhraseId(String key) {
        return phraseIds.get(key);
    }

    /**
     * Records the use for stats and reports a phrase that has no text in the locale. Returns the
     * cached resolved value if there is one, else the text: a String, or for "a:" and "p:" keys a
     * String[]; null when the phrase has no text at all.
     */
    public Object getPhrase(Integer id, String key, Locale locale) {
        QuarobexId quarobexId = new QuarobexId(resources.getBaseLocaleId(), resources.getStorageName(), id, false);
        if (translated.contains(id)) {
            stats.recordFound(quarobexId);
        } else {
            stats.recordMissing(quarobexId);
            listener.missingTextFound(quarobexId, locale, key);
        }

        Object value = resolved.get(id);
        if (value != null) {
            return value;
        }
        String[] text = texts.get(id);
        if (text == null) {
            return null;
        }
        return key.startsWith("a:") || key.startsWith("p:") ? text : text[0];
    }

    public void storeResolved(Integer id, CharSequence text) {
        resolved.put(id, text);
    }

    public void storeResolvedArray(Integer id, CharSequence[] texts) {
        resolved.put(id, texts);
    }
}
