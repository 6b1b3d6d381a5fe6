// Stand-in for material's BottomSheetDialog: a dialog along the bottom of the screen whose content sits in a sheet with a BottomSheetBehavior.
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class BottomSheetDialog extends Dialog {
    private final BottomSheetBehavior.Sheet sheet;

    public BottomSheetDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet = new BottomSheetBehavior.Sheet(getContext());
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Puts the view in the sheet at once, so BottomSheetBehavior.from(view.getParent()) is this dialog's behavior. */
    @Override
    public void setContentView(View view) {
        sheet.removeAllViews();
        sheet.addView(view);
        super.setContentView(sheet, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.behavior.apply();
    }

    public BottomSheetBehavior<FrameLayout> getBehavior() {
        return sheet.behavior;
    }
}
