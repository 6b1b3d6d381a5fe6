package com.quarobex.android;

import android.net.Uri;

/**
 * This class describes the Quarobex ID of the UI element. Use this class to grab required information from the {@link Quarobex} object.
 */
public final class QuarobexId {

    /**
     * All four fields take part in equals and hashCode, so two IDs that differ only in hidden are
     * unequal.
     */
    public short langId;
    public String projectId;
    public long phraseId;
    public boolean hidden;

    /**
     * Constructor.
     * @param langId Base locale ID.
     * @param projectId Project ID.
     * @param phraseId Phrase ID
     * @param hidden Whether is this ID hidden.
     */
    public QuarobexId(short langId, String projectId, long phraseId, boolean hidden) {
        this.langId = langId;
        this.projectId = projectId;
        this.phraseId = phraseId;
        this.hidden = hidden;
    }

    /**
     * @return Quarobex ID of the base locale this phrase was written in.
     */
    public short getLangId() {
        return langId;
    }

    /**
     * Quarobex Phrase ID.
     */
    public long getPhraseId() {
        return phraseId;
    }

    /**
     * @return URL of this phrase in Quarobex.
     */
    public final Uri getPhraseUrl() {
        // Placeholders in PHRASE_URL are replaced as plain text. projectId must not be null here,
        // since String.replace rejects a null replacement.
        return Uri.parse(Constants.PHRASE_URL
                .replace("{projectId}", projectId)
                .replace("{langId}", String.valueOf(langId))
                .replace("{phraseId}", String.valueOf(phraseId))
        );
    }

    public final boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuarobexId that = (QuarobexId) o;

        if (langId != that.langId) return false;
        if (phraseId != that.phraseId) return false;
        if (hidden != that.hidden) return false;
        return projectId != null ? projectId.equals(that.projectId) : that.projectId == null;

    }

    @Override
    public int hashCode() {
        int result = langId;
        result = 31 * result + (projectId != null ? projectId.hashCode() : 0);
        // Folds the 64-bit phraseId into an int by XOR-ing its halves, the same way Long.hashCode
        // does.
        result = 31 * result + (int) (phraseId ^ (phraseId >>> 32));
        result = 31 * result + (hidden ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QuarobexId{" +
                "langId=" + langId +
                ", projectId='" + projectId + '\'' +
                ", phraseId=" + phraseId +
                ", hidden=" + hidden +
                '}';
    }
}
