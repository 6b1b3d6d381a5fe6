package com.quarobex.android;

/**
 * The app key given to {@link Quarobex#init}. Update and stats requests send it as the bearer
 * token.
 */
public final class ApiKey {
    public String key;

    public ApiKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
