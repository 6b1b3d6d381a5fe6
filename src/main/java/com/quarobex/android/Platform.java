/*
 * Connects the SDK to Android. It builds the list of preferred locales, taking the forced locale
 * from the owning instance first and the system locales otherwise. It caches the package name and
 * version code, and passes inflated views through the registered transformers in order. It also
 * computes the signing certificate's SHA-1 as colon-separated hex, keeps a random install ID in
 * storage, and looks up the current process name. The storage passed in must be non-null before
 * getUserId is called.
 */
package com.quarobex.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * This class is responsible for communication between SDK and Android platform underlying it.
 */
public final class Platform {

    /**
     * Filled in on first use by getPackageName.
     */
    public String packageName;
    /**
     * -1 means either not read yet or not available. A lookup that fails leaves it at -1, so the
     * next call tries again.
     */
    public int versionCode;
    public QuarobexStorage storage;
    public Context context;
    /**
     * Registration order is the order in which transformView applies the transformers.
     */
    public List<QuarobexViewTransformer> transformers;
    public LLog log;
    public AbstractQuarobexImpl quarobex;

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param log    Log.
     */
    public Platform(Context context, AbstractQuarobexImpl quarobex, QuarobexStorage storage, LLog log) {
        this.packageName = null;
        this.versionCode = -1;

        this.quarobex = quarobex;
        this.context = context;
        this.transformers = new ArrayList<>();
        this.log = log;
        this.storage = storage;
    }

    /**
     * @return List of preferred locales to this device.
     */
    public final List<LocaleDefinition> getLocales() {
        // A forced locale always gives a single-entry list. On N and later, the full system
        // LocaleList is returned in its own order. Before N, only the default locale is returned.
        Locale currLocale = null;

        // The second call returns the cached value, because the first sets the loaded flag.
        if (quarobex.getForcedLocale() != null) {
            currLocale = quarobex.getForcedLocale();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = LocaleList.getDefault();

                List<LocaleDefinition> ls = new ArrayList<>();
                for (int i = 0; i < locales.size(); i++) {
                    currLocale = locales.get(i);
                    ls.add(toLocaleInfo(currLocale));
                }

                return ls;
            } else {
                currLocale = Locale.getDefault();
            }
        }

        return Collections.singletonList(toLocaleInfo(currLocale));
    }

    /**
     * Builds a LocaleDefinition from a Java Locale.
     */
    private LocaleDefinition toLocaleInfo(Locale locale) {
        String country = locale.getCountry();
        String language = locale.getLanguage();
        String script = null;
        // For example, language "pt-BR" with an empty country becomes language "pt" and country
        // "BR". If a country is already set, it is kept and the suffix is dropped.
        if (language.contains("-")) {
            // the language may carry the region after a dash
            int idx = language.indexOf('-');
            if (country == null || country.length() == 0) {
                country = language.substring(idx + 1);
            }
            language = language.substring(0, idx);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getScript returns an empty string when the locale has no script. Before Lollipop the
            // script stays null.
            script = locale.getScript();
        }

        return new LocaleDefinition(language, country, script);
    }

    /**
     * @return Android package name of this application.
     */
    public final String getPackageName() {
        if (packageName == null) {
            packageName = context.getPackageName();
        }

        return packageName;
    }

    /**
     * @return Version code of this application. -1 if version code is not available.
     */
    public final int getVersionCode() {
        if (versionCode == -1) {
            try {
                // getPackageName fills the packageName cache if it is still empty.
                versionCode = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignore) {
                versionCode = -1;
            }
        }

        return versionCode;
    }

    /**
     * This is a Quarobex magic method that transforms the original layout element with Quarobex-provided translation.
     *
     * @param context Context.
     * @param view    Original view (layout element).
     * @param attrs   Attributes provided by Android system to this view.
     * @return New (or original) view instance with localized content.
     */
    public final View transformView(Context context, View view, AttributeSet attrs) {
        // Each transformer receives the output of the one before it. isSupportedType is checked
        // against the original view, not against that output. When a transformer throws, the error
        // is logged, the previous result is kept, and the loop goes on.
        if (view == null) {
            return null;
        }

        View ret = view;
        for (QuarobexViewTransformer t : transformers) {
            if (t.isSupportedType(view)) {
                try {
                    ret = t.transform(context, ret, attrs);
                } catch (Exception e) {
                    log.warn("Cannot transform the view.", e);
                }
            }
        }

        return ret;
    }

    /**
     * @return Hexadecimal-encoded SHA-1 of the signature of this Android application.
     */
    public final String getSignatureHash() {
        // Every failure step logs a warning and returns "" instead of throwing. Only the first
        // signature is hashed.
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();

        PackageInfo info;
        try {
            info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info == null) {
                throw new IllegalStateException("PackageInfo cannot be null.");
            }
        } catch (Exception ex) {
            log.warn("Error occurred while getting package information.", ex);
            return "";
        }

        byte[] certificate = info.signatures[0].toByteArray();
        ByteArrayInputStream input = new ByteArrayInputStream(certificate);

        CertificateFactory factory;
        try {
            factory = CertificateFactory.getInstance("X509");
            if (factory == null) {
                throw new IllegalStateException("CertificateFactory cannot be null.");
            }
        } catch (CertificateException ex) {
            log.warn("Error occurred while creating certificate factory.", ex);
            return "";
        }

        X509Certificate signature;
        try {
            signature = (X509Certificate) factory.generateCertificate(input);
            if (signature == null) {
                throw new IllegalStateException("X509Certificate cannot be null.");
            }
        } catch (CertificateException ex) {
            log.warn("Error occurred while creating x509 certificate.", ex);
            return "";
        }

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] digest = sha.digest(signature.getEncoded());

            return bytesToHex(digest);
        } catch (Exception ex) {
            log.warn("Error occurred while encoding certificate with SHA1.", ex);
            return "";
        }
    }

    private String bytesToHex(byte[] bytes) {
        // Room for two hex digits per byte and one colon between each pair of bytes: 20 digest
        // bytes need 59 characters.
        StringBuilder builder = new StringBuilder(bytes.length * 3 - 1);

        for (int index = 0; index < bytes.length; index++) {
            // Bytes are sign-extended, so 0x0A gives "a", padded to "0a", and -1 gives "ffffffff",
            // cut to "ff". Together they become "0A:FF".
            String text = Integer.toHexString(bytes[index]);

            int length = text.length();

            if (length == 1) {
                text = "0" + text;
            }

            if (length > 2) {
                text = text.substring(length - 2, length);
            }

            builder.append(text.toUpperCase());

            if (index < bytes.length - 1) {
                builder.append(':');
            }
        }

        return builder.toString();
    }

    public final void registerTransformer(QuarobexViewTransformer transformer) {
        // Transformers that report they should not register are only logged. Duplicates, found
        // with equals, are added only once.
        if (transformer.shouldRegister()) {
            log.info("Registering transformer " + transformer.getClass().getName());
            if(!transformers.contains(transformer)) {
                transformers.add(transformer);
            }
        } else {
            log.info("Skipping unsupported transformer " + transformer.getClass().getName());
        }
    }

    /**
     * @return Unique ID of this application installation.
     */
    public final String getUserId() {
        // The first call stores a new random UUID under "userId". Later calls return that same
        // value.
        String userId = storage.getProperty("userId");
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            storage.setProperty("userId", userId);
        }

        return userId;
    }

    /**
     * Finds the entry whose pid matches this process and replaces each ":" with "_", so
     * "app:remote" becomes "app_remote". It returns "_" when no entry matches, and on any
     * exception, including a null process list.
     */
    public String getProcessName() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (proc.pid == android.os.Process.myPid()) {
                    return proc.processName.replace(":","_");
                }
            }

            return "_";
        } catch (Exception e) {
            return "_";
        }
    }
}
