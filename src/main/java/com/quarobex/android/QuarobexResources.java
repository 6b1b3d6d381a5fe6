/*
 * Serves localized text for Android resource ids from a phrase store, or returns null when there
 * is none. Each getter first maps the resource id to a cached key and prefixes the key by result
 * kind. It then asks the store for the phrase, resolves links and HTML, optionally marks the text
 * and hands the processed form back to the store. For plurals, it also picks a form through the
 * plural formatter for the selected locale id. The locale table, app info and plural formatter are
 * created lazily on first use, and selectLocale needs a loaded table or the id falls back to -1.
 */
package com.quarobex.android;

import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("Convert2Diamond")
public final class QuarobexResources {
    /**
     * Cache from resource id to the key built by resourceKey; only non-null keys are stored, so
     * ids from unrelated packages are resolved again on every call.
     */
    public HashMap<Integer, String> resourceNames;
    public DataApplier phraseStore;
    public LocaleTable localeTable;
    public AppInfo appInfo;
    public PluralFormatter pluralFormatter;
    public short localeId = -1;
    /**
     * Locale built lazily by getLocale for localeId and cleared by selectLocale.
     */
    public Locale locale;
    public LLog log;
    public Platform platform;
    public StatsManager stats;
    public ForwardingListener listener;

    public QuarobexResources(Platform platform, ForwardingListener listener, StatsManager stats, LLog log) {
        this.resourceNames = new HashMap<Integer, String>();
        this.phraseStore = null;
        this.localeTable = null;
        this.appInfo = null;
        this.pluralFormatter = null;
        this.localeId = -1;
        this.locale = null;
        this.platform = platform;
        this.stats = stats;
        this.listener = listener;
        this.log = log;
    }

    public AppInfo getAppInfo() {
        if (this.appInfo == null) {
            this.appInfo = new AppInfo(this.log);
        }
        return this.appInfo;
    }

    public String getString(Resources resources, int id) {
        CharSequence text = (CharSequence)this.lookup(resources, 0, id, 0);
        if (text == null) {
            return null;
        } else {
            return text.toString();
        }
    }

    public String getQuantityString(Resources resources, int id, int quantity) {
        CharSequence string = (CharSequence)this.lookup(resources, 2, id, quantity);
        if (string == null) {
            return null;
        } else {
            return string.toString();
        }
    }

    /**
     * The plural form is chosen by quantity first and then formatted by String.format with the
     * default locale; quantity is not added to formatArgs automatically.
     */
    public String getFormattedQuantityString(Resources resources, int id, int quantity, Object... formatArgs) {
        CharSequence string = (CharSequence)this.lookup(resources, 2, id, quantity);
        return string == null?null:String.format(string.toString(), formatArgs);
    }

    public String getFormattedString(Resources resources, int id, Object... formatArgs) {
        CharSequence string = (CharSequence)this.lookup(resources, 0, id, 0);
        return string == null?null:String.format(string.toString(), formatArgs);
    }

    public void setPhraseStore(DataApplier phraseStore) {
        this.phraseStore = phraseStore;
    }

    /**
     * If the table is not loaded, the id resets to -1 instead of keeping the previous one. The
     * cached Locale is dropped either way so getLocale rebuilds it.
     */
    public void selectLocale(List<LocaleDefinition> definitions) {
        short localeId = -1;
        LocaleTable localeTable = this.getLocaleTable();
        if (localeTable.isLoaded()) {
            localeId = localeTable.resolveLocaleId(definitions);
        } else {
            this.log.warn("Mapping table is not yet loaded so it\'s not possible to resolve locale.");
        }

        this.localeId = localeId;
        this.locale = null;
    }

    public CharSequence getText(Resources resources, int id) {
        return (CharSequence)this.lookup(resources, 0, id, 0);
    }

    public CharSequence getQuantityText(Resources resources, int id, int quantity) {
        return (CharSequence)this.lookup(resources, 2, id, quantity);
    }

    public short getBaseLocaleId() {
        short baseLocaleId = -1;
        LocaleTable localeTable = this.getLocaleTable();
        if (localeTable.isLoaded()) {
            baseLocaleId = localeTable.getBaseLocaleId();
        } else {
            this.log.warn("Mapping table is not yet loaded so it\'s not possible to return actual base lang.");
        }

        return baseLocaleId;
    }

    public short getLocaleId() {
        return this.localeId;
    }

    public CharSequence[] getTextArray(Resources resources, int id) {
        return (CharSequence[])this.lookup(resources, 1, id, 0);
    }

    /**
     * Linear search of the table for the entry whose id equals the selected id; null when nothing
     * matches.
     */
    public QuarobexLocale findLocale() {
        for (QuarobexLocale locale : this.getLocaleTable().getLocales()) {
            if(locale.getQuarobexId() == this.getLocaleId()) {
                return locale;
            }
        }

        return null;
    }

    /**
     * The table name is split on underscores. On Lollipop and later, a name "a_b_c" becomes the
     * tag "a-c-b", putting the third field before the second; older versions keep only the first
     * two fields. A null name returns null without caching, so later calls try again.
     */
    public Locale getLocale() {
        if(this.locale == null) {
            String localeName = this.getLocaleTable().getLocaleName(this.getLocaleId());
            if(localeName == null) {
                return null;
            }

            String[] fields = localeName.split("_");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String localeTag = fields[0];
                if (fields.length > 1) {
                    localeTag = fields[0] + "-" + fields[1];
                }

                if (fields.length > 2) {
                    localeTag = fields[0] + "-" + fields[2] + "-" + fields[1];
                }

                this.locale = Locale.forLanguageTag(localeTag);
            } else if (fields.length > 1) {
                this.locale = new Locale(fields[0], fields[1]);
            } else {
                this.locale = new Locale(fields[0]);
            }
        }

        return this.locale;
    }

    public LocaleTable getLocaleTable() {
        if (this.localeTable == null) {
            this.localeTable = new LocaleTable(this.stats, this.log);
        }

        return this.localeTable;
    }

    public PluralFormatter getPluralFormatter() {
        if (this.pluralFormatter == null) {
            this.pluralFormatter = new PluralFormatter(this.log);
        }

        return this.pluralFormatter;
    }

    public String getStorageName() {
        return this.getAppInfo().getStorageName();
    }

    /**
     * False both when the matching locale is not fully translated and when no entry matches
     * localeId.
     */
    public boolean isFullyTranslated() {
        for (QuarobexLocale locale : this.getLocaleTable().getLocales()) {
            if(locale.getQuarobexId() == this.getLocaleId()) {
                return locale.isFullyTranslated();
            }
        }

        return false;
    }

    /**
     * The three fields are created only by their getters in this class, so this turns true once
     * each of those getters has run.
     */
    public boolean isInitialized() {
        return this.localeTable != null && this.appInfo != null && this.pluralFormatter != null;
    }

    // resultType: 0 = text, 1 = text array, 2 = plural text
    @SuppressWarnings("all")
    private Object lookup(Resources resources, int resultType, int resourceId, int quantity) {
        // Null means no localized value: Quarobex disabled, no phrase store, no key for the id,
        // unknown phrase, or a phrase whose type does not match resultType.
        if(!Quarobex.isEnabled()) {
            return null;
        } else if(this.phraseStore == null) {
            return null;
        } else {
            String resourceKey = this.resourceKey(resources, resourceId);
            if(resourceKey == null) {
                return null;
            } else {
                // Entry names carry no resource type, so the prefix keeps kinds apart in the
                // store; for example, plural "items" is looked up as "p:items".
                if(resultType == 1) {
                    resourceKey = "a:" + resourceKey;
                }

                if(resultType == 2) {
                    resourceKey = "p:" + resourceKey;
                }

                Integer phraseId = this.phraseStore.findPhraseId(resourceKey);
                if(phraseId == null) {
                    // The reported key includes its prefix, and the Locale passed may be null
                    // while no locale is resolved.
                    this.listener.missingKeyFound(getLocale(), resourceKey);
                    return null;
                } else {
                    Object phrase = this.phraseStore.getPhrase(phraseId, resourceKey, this.getLocale());
                    // A raw String phrase gets link resolution and HTML parsing, then the optional
                    // marker, and the result is passed to storeResolved. A phrase that is already
                    // a CharSequence is returned untouched.
                    if(resultType == 0 && phrase instanceof String) {
                        String stringPhrase = (String)phrase;
                        // resolveLink can call getText for a linked resource, so one lookup may
                        // nest another.
                        CharSequence text = this.resolveLink(resources, stringPhrase);
                        if(Quarobex.markLocalizedStrings) {
                            text = TextUtils.concat("[LL] ", text);
                        }
                        if(this.phraseStore != null) {
                            this.phraseStore.storeResolved(phraseId, text);
                        }

                        return text;
                    } else if(resultType == 0 && phrase instanceof CharSequence) {
                        return phrase;
                    } else {
                        int i;
                        String[] stringPhrases;
                        if(resultType == 1 && phrase instanceof String[]) {
                            stringPhrases = (String[])phrase;
                            CharSequence[] charSequenceArray = new CharSequence[stringPhrases.length];

                            // Unlike the plural branch, every element goes through resolveLink
                            // with no null check.
                            for(i = 0; i < stringPhrases.length; ++i) {
                                charSequenceArray[i] = this.resolveLink(resources, stringPhrases[i]);
                                if(Quarobex.markLocalizedStrings) {
                                    charSequenceArray[i] = TextUtils.concat("[LL] ", charSequenceArray[i]);
                                }
                            }

                            if(this.phraseStore != null) {
                                this.phraseStore.storeResolvedArray(phraseId, charSequenceArray);
                            }

                            return charSequenceArray;
                        } else if(resultType == 1 && phrase instanceof CharSequence[]) {
                            return phrase;
                        } else if(resultType == 2 && phrase instanceof String[]) {
                            stringPhrases = (String[])phrase;
                            CharSequence[] quantityCharSequences = new CharSequence[stringPhrases.length];

                            // Null slots stay null, so the resolved array keeps the same positions
                            // as the stored phrase for selectForm.
                            for(i = 0; i < stringPhrases.length; ++i) {
                                if(stringPhrases[i] != null) {
                                    quantityCharSequences[i] = this.resolveLink(resources, stringPhrases[i]);
                                    if(Quarobex.markLocalizedStrings) {
                                        quantityCharSequences[i] = TextUtils.concat("[LL] ", quantityCharSequences[i]);
                                    }
                                }
                            }

                            if(this.phraseStore != null) {
                                this.phraseStore.storeResolvedArray(phraseId, quantityCharSequences);
                            }

                            // The whole resolved array is stored; only the returned value is
                            // narrowed to the form chosen by quantity and locale id.
                            return this.getPluralFormatter().selectForm(quantityCharSequences, this.getLocaleId(), quantity);
                        } else if(resultType == 2 && phrase instanceof CharSequence[]) {
                            return this.getPluralFormatter().selectForm((CharSequence[])phrase, this.getLocaleId(), quantity);
                        } else {
                            // A type mismatch, for example a String phrase for an array request,
                            // yields null.
                            return null;
                        }
                    }
                }
            }
        }
    }

    /**
     * The app's own package, or a null package name, gives the plain entry name. A package nested
     * under the app's gives "suffix:entry": app "com.app", resource package "com.app.lib" and
     * entry "title" give "lib:title". Other packages give null.
     */
    private String resourceKey(Resources resources, int resourceId) {
        String resourceKey = this.resourceNames.get(resourceId);
        if(resourceKey == null) {
            String packageName = resources.getResourcePackageName(resourceId);
            if(packageName != null) {
                if(packageName.equals(this.platform.getPackageName())) {
                    resourceKey = resources.getResourceEntryName(resourceId);
                }

                String packagePrefix = this.platform.getPackageName() + ".";
                if(packageName.startsWith(packagePrefix)) {
                    String entryName = resources.getResourceEntryName(resourceId);
                    if(entryName != null) {
                        resourceKey = packageName.substring(packagePrefix.length()) + ":" + entryName;
                    }
                }
            } else {
                resourceKey = resources.getResourceEntryName(resourceId);
            }

            if(resourceKey != null) {
                this.resourceNames.put(resourceId, resourceKey);
            }
        }

        return resourceKey;
    }

    private CharSequence resolveLink(Resources resources, String link) {
        if(link.startsWith("@")) {
            // Only a link with exactly one slash is followed. Any other shape returns the text
            // after the first slash, or the whole link, as plain text without HTML parsing.
            String[] parts = link.split("/");
            if(parts.length != 2) {
                this.log.warn("Invalid format of string link: " + link);
                int index = link.indexOf('/');
                return index != -1?link.substring(index + 1):link;
            } else {
                String name;
                String namespace;
                // "@string/title" has no colon and uses the app's package, while
                // "@android:string/ok" drops the "@" and uses "android". The type part is ignored
                // because "string" is always requested.
                String[] namespaceParts = parts[0].split(":");
                if(namespaceParts.length == 1) {
                    namespace = this.platform.getPackageName();
                    name = parts[1];
                } else {
                    namespace = namespaceParts[0].substring(1);
                    name = parts[1];
                }

                // getIdentifier returns 0 for an unknown resource, which is handled like a
                // malformed link.
                int identifier = resources.getIdentifier(name, "string", namespace);
                if(identifier == 0) {
                    this.log.warn("Invalid format of string link: " + link);
                    int index = link.indexOf('/');
                    return index != -1?link.substring(index + 1):link;
                } else {
                    // The linked resource goes through the full lookup, so the result is null when
                    // the store has no text for it.
                    return this.getText(resources, identifier);
                }
            }
        } else {
            // FROM_HTML_MODE_COMPACT needs API 24; older versions use the one-argument form.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.N?Html.fromHtml(link.replace("\n", "<br />")):Html.fromHtml(link.replace("\n", "<br />"), Html.FROM_HTML_MODE_COMPACT);
        }
    }
}
