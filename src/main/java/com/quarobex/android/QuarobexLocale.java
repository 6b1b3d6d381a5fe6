package com.quarobex.android;

import android.os.Build;

import java.util.Locale;

/**
 * This class describes given translated locale. You can get all the required information from this object.
 */
public class QuarobexLocale {

    public short quarobexId;
    public String language;
    public String country;
    public String script;
    public String name;
    public String localizedName;
    public boolean complete;

    /**
     * Constructor.
     */
    public QuarobexLocale(short quarobexId, String language, String country, String script, String name, String localizedName, boolean complete) {
        this.quarobexId = quarobexId;
        this.language = language;
        this.country = country;
        this.script = script;
        this.name = name;
        this.localizedName = localizedName;
        this.complete = complete;
    }

    /**
     * @return A two letter ISO 639-1 language code in lower case (e.g. en, ab).
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @return A two letter ISO 3166-1 alpha-2 country code in upper case (e.g. US, UK) or null for unspecified region.
     */
    public String getCountry() {
        return country;
    }

    /**
     * @return A four letter ISO 15924 script code in title case (e.g. Latn, Arab) or null for unspecified script code.
     */
    public String getScript() {
        return script;
    }

    /**
     * @return Locale name in English.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Locale name in the locale's own language.
     */
    @SuppressWarnings("unused")
    public String getLocalizedName() {
        return localizedName;
    }

    /**
     * @return Quarobex ID of this locale.
     */
    public short getQuarobexId() {
        return quarobexId;
    }

    /**
     * @return True if this locale is 100% translated.
     */
    public boolean isFullyTranslated() {
        return complete;
    }

    /**
     * Equality uses language, country, script and name only. quarobexId, localizedName and
     * complete are ignored, and hashCode uses the same fields, so the two stay consistent.
     * language must be non-null for both methods.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || QuarobexLocale.class != o.getClass()) return false;

        QuarobexLocale that = (QuarobexLocale) o;

        if (!language.equals(that.language)) return false;
        if (country != null ? !country.equals(that.country) : that.country != null) return false;
        if (script != null ? !script.equals(that.script) : that.script != null) return false;
        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        int result = language.hashCode();
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (script != null ? script.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QuarobexLocale{" +
                "language='" + language + '\'' +
                ", country='" + country + '\'' +
                ", script='" + script + '\'' +
                ", name='" + name + '\'' +
                ", localizedName='" + localizedName + '\'' +
                ", complete=" + complete +
                '}';
    }

    /**
     * @return Java Locale class of this locale.
     */
    public Locale getLocale() {
        // On API 21+ a BCP 47 tag is built in the order language, script, country. For example,
        // "sr", "Latn" and "RS" give "sr-Latn-RS", and a null script or country is left out. The
        // older path builds from language and country only, so the script is lost there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String tag = language;
            if (script != null) {
                tag += "-" + script;
            }
            if (country != null) {
                tag += "-" + country;
            }

            return Locale.forLanguageTag(tag);
        } else {
            if(country != null) {
                return new Locale(language, country);
            } else {
                return new Locale(language);
            }
        }

    }
}
