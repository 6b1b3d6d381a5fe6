/*
 * Extension functions on Context that build and show Anko alert dialogs: OK/Cancel and Yes/No
 * confirmations, a text-entry prompt and a rating prompt. The @StringRes overloads resolve their
 * strings and delegate to the String versions. The text-entry prompt replaces its positive
 * button's listener after show(), because the button exists only once the dialog is shown, so the
 * dialog stays open until the callback accepts the input.
 */
package com.veltevio.animator.utils.dialogUtils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.WindowManager
import android.widget.EditText
import androidx.annotation.StringRes
import com.codemybrainsout.ratingdialog.RatingDialog
import com.veltevio.animator.R
import org.jetbrains.anko.*

fun Context.enterNameAlert(@StringRes title: Int, initialName: String = "", onSuccess: (String) -> Boolean) {
    enterNameAlert(getString(title), initialName, onSuccess)
}

fun Context.fastAlert(@StringRes message: Int, @StringRes title: Int? = null, onSuccess: () -> Unit) {
    fastAlert(getString(message), title?.let { getString(it) }, onSuccess)
}

fun Context.fastAlert(message: String, title: String? = null, onSuccess: () -> Unit) {
    alert(message, title) {
        // The handler is empty, so tapping Cancel just dismisses the dialog without calling
        // onSuccess.
        negativeButton(android.R.string.cancel) {

        }
        positiveButton(android.R.string.ok) {
            onSuccess()
        }
    }.show()
}

fun Context.fastYesNoAlert(@StringRes message: Int, @StringRes title: Int? = null, onSuccess: () -> Unit) {
    fastYesNoAlert(getString(message), title?.let { getString(it) }, onSuccess)
}

fun Context.fastYesNoAlert(message: String, title: String? = null, onSuccess: () -> Unit) {
    alert(message, title) {
        negativeButton(R.string.dialog_no) {

        }
        positiveButton(R.string.dialog_yes) {
            onSuccess()
        }
    }.show()
}

fun Context.enterNameAlert(title: String, initialName: String = "", onSuccess: (String) -> Boolean) {
    // The field is captured from inside the layout builder so it can be read after show().
    var etName: EditText? = null

    val di = alert {
        customTitle {
            textView(title) {
                padding = dip(4)
                textAppearance = android.R.style.TextAppearance_Material_Headline
                gravity = Gravity.CENTER
            }
        }

        customView {
            linearLayout {
                setPadding(dip(8), 0, dip(8), 0)

                etName = editText {
                    setText(initialName)
                }.lparams(
                    width = matchParent,
                    height = wrapContent
                )
            }
        }

        negativeButton(android.R.string.cancel) {
        }

        positiveButton(android.R.string.yes) {
        }
    }.show()

    // Selecting the initial name means typing replaces it rather than appending to it.
    etName?.selectAll()
    (di as AlertDialog).window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    di.nonClosingPositiveButton {
        onSuccess(etName!!.text.toString().trim().let {
            // Blank or whitespace-only input returns false without calling onSuccess, so the
            // dialog stays open; input "  Bob " passes "Bob".
            if (it.isEmpty()) return@nonClosingPositiveButton false
            it
        })
    }
}

fun DialogInterface.nonClosingPositiveButton(onClick: () -> Boolean): Unit {
    (this as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        // The dialog is dismissed only when onClick returns true.
        if (onClick()) {
            dismiss()
        }
    }
}

fun Context.rateAppDialog(appearsSometimes: Boolean = false): Boolean {
    val builder = RatingDialog.Builder(this)
        .icon(getDrawable(R.mipmap.ic_launcher_foreground))
        .title(getString(R.string.do_you_like_the_app))
        .positiveButtonText(getString(R.string.app_like_dialog_maybe_later))
        .negativeButtonText(getString(R.string.app_like_dialog_never))
    if (appearsSometimes) {
        builder.session(7)
    }
    val ratingDialog = builder.build()
    ratingDialog.show()
    // Reports whether show() actually left the dialog visible, rather than assuming it did.
    return ratingDialog.isShowing
}


fun Context.secretSettingsAlert(onSuccess: () -> Unit) {
    enterNameAlert("") {
        if (it == "17") {
            onSuccess()
        }
        // Returning true closes the dialog whether or not the code matched.
        true
    }
}
