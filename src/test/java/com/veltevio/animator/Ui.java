package com.veltevio.animator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** What the job tests do as a user: taps, dialogs, and the screens one screen starts. */
public final class Ui {
    private Ui() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void longClick(View view) {
        view.performLongClick();
        idle();
    }

    /** The shown view whose text is exactly this, searched from root, or null. */
    public static View withText(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The latest dialog that is still showing. */
    public static Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    public static AlertDialog alert() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** Types into the first EditText of the shown dialog and presses its button (DialogInterface.BUTTON_*). */
    public static void answer(String text, int button) {
        AlertDialog alert = alert();
        if (text != null) firstOf(alert.getWindow().getDecorView(), EditText.class).setText(text);
        click(alert.getButton(button));
    }

    public static <T extends View> T firstOf(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the screen that from started last, as the system would, and lets it settle. */
    public static ActivityController<? extends Activity> next(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null) throw new AssertionError("no screen was started");
        shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller.setup();
        idle();
        return controller;
    }

    /**
     * Back on a screen another screen started. Robolectric's Activity.onBackPressed only marks the
     * screen finishing; on a device it calls the screen's finish(), so that runs here too.
     */
    public static void back(Activity activity) {
        activity.onBackPressed();
        if (activity.isFinishing()) {
            shadowOf(activity).resetIsFinishing();
            activity.finish();
        }
        idle();
    }

    /**
     * Leaves child (Back, or finish() when back is false and the screen has not finished itself) and
     * hands its result to parent, which started it for a result.
     */
    public static void leave(ActivityController<? extends Activity> child, Activity parent, boolean back) {
        Activity activity = child.get();
        if (back) back(activity); else if (!activity.isFinishing()) activity.finish();
        idle();
        child.pause().stop().destroy();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(parent).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /**
     * The window system creates the view's surface at its size, as on a device: what is drawn on it
     * from then on lands in the returned picture (Robolectric's own surface takes no drawing).
     */
    public static Bitmap surface(SurfaceView view) {
        Bitmap pixels = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        ShadowSurfaceView shadow = Shadow.extract(view);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(pixels);
            }
        };
        for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) holder.addCallback(callback);
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", holder);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
        idle();
        return pixels;
    }
}
