/*
 * Stores a language, country and script for one locale and renders them as a single qualifier
 * string. StatsManager records that string for the first definition in a list. The getters and
 * toString only expose the three fields.
 */
package com.quarobex.android;

public final class LocaleDefinition {
    public String language;
    public String country;
    public String script;

    public LocaleDefinition(String language, String country, String script) {
        this.language = language;
        this.country = country;
        this.script = script;
    }

    /**
     * Language is always lowercased; country and script are added only when non-null and
     * non-empty. For example, ("EN", "us", "LATN") gives "en_US#Latn".
     */
    public String toQualifierString() {
        StringBuilder output = new StringBuilder(this.language.toLowerCase());
        if(this.country != null && !this.country.isEmpty()) {
            output.append("_");
            output.append(this.country.toUpperCase());
        }

        if(this.script != null && !this.script.isEmpty()) {
            output.append("#");
            output.append(this.script.substring(0, 1).toUpperCase());
            output.append(this.script.substring(1).toLowerCase());
        }

        return output.toString();
    }

    public String getCountry() {
        return this.country;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getScript() {
        return this.script;
    }

    @Override
    public String toString() {
        return "Definition{language=\'" + this.language + '\'' + ", country=\'" + this.country + '\'' + ", script=\'" + this.script + '\'' + '}';
    }
}
