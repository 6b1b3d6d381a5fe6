// Stand-in for RatingDialog (com.codemybrainsout.ratingdialog): a star-rating dialog shown every session-th time it is asked to show.
package com.codemybrainsout.ratingdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.RatingBar;

public class RatingDialog extends AlertDialog {
    private static final String PREFS = "RatingDialog";
    private static final String SESSION_COUNT = "session_count";
    private static final String NEVER = "show_never";

    private final SharedPreferences prefs;
    private final int session;

    private RatingDialog(Builder builder) {
        super(builder.context);
        prefs = builder.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        session = builder.session;
        setIcon(builder.icon);
        setTitle(builder.title);
        RatingBar ratingBar = new RatingBar(builder.context);
        ratingBar.setNumStars(5);
        // Once rated, the dialog closes and does not come back.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // Any rating only closes it for good, unlike the library, which compares the rating
            // with its threshold to open the store page or a feedback form.
            showNever();
            dismiss();
        });
        setView(ratingBar);
        setButton(BUTTON_POSITIVE, builder.positiveButtonText, (d, which) -> { });
        setButton(BUTTON_NEGATIVE, builder.negativeButtonText, (d, which) -> showNever());
    }

    private void showNever() {
        prefs.edit().putBoolean(NEVER, true).apply();
    }

    /** Counts the call; shows the dialog on every session-th call (each call for session 1) until it is rated or declined. */
    @Override
    public void show() {
        if (prefs.getBoolean(NEVER, false)) {
            return;
        }
        int count = prefs.getInt(SESSION_COUNT, 0) + 1;
        if (count >= session) {
            count = 0;
            super.show();
        }
        prefs.edit().putInt(SESSION_COUNT, count).apply();
    }

    public static class Builder {
        private final Context context;
        private Drawable icon;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        private int session = 1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder positiveButtonText(String text) {
            positiveButtonText = text;
            return this;
        }

        public Builder negativeButtonText(String text) {
            negativeButtonText = text;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
