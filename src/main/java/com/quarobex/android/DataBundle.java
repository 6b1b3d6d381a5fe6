/*
 * Six tables kept as lists of String rows, one array per row, each with a plain getter and setter.
 * The bundle neither copies nor checks what it is given, so a getter returns the very list its
 * setter received, or null if the setter was never called, and changing a returned list changes
 * the bundle's table.
 */
package com.quarobex.android;

import java.util.List;

/**
 * The tables read from one pass over the data file (see {@link StreamUtils}). A table that was
 * not read stays null.
 */
public final class DataBundle {
    public List<String[]> localeTable;
    public List<String[]> pluralData;
    public List<String[]> appInfo;
    public List<String[]> phraseKeys;
    public List<String[]> baseStrings;
    public List<String[]> localeStrings;

    public List<String[]> getLocaleTable() {
        return localeTable;
    }

    public void setLocaleTable(List<String[]> localeTable) {
        this.localeTable = localeTable;
    }

    public List<String[]> getPluralData() {
        return pluralData;
    }

    public void setPluralData(List<String[]> pluralData) {
        this.pluralData = pluralData;
    }

    public List<String[]> getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(List<String[]> appInfo) {
        this.appInfo = appInfo;
    }

    public List<String[]> getPhraseKeys() {
        return phraseKeys;
    }

    public void setPhraseKeys(List<String[]> phraseKeys) {
        this.phraseKeys = phraseKeys;
    }

    public List<String[]> getBaseStrings() {
        return baseStrings;
    }

    public void setBaseStrings(List<String[]> baseStrings) {
        this.baseStrings = baseStrings;
    }

    public List<String[]> getLocaleStrings() {
        return localeStrings;
    }

    public void setLocaleStrings(List<String[]> localeStrings) {
        this.localeStrings = localeStrings;
    }
}
