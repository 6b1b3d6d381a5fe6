// Stand-in for Anko's dialogs (org.jetbrains.anko: alert/AlertBuilder over android.app.AlertDialog, progressDialog).
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.ViewManager

class AlertBuilder<out D : DialogInterface>(val ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    var title: CharSequence = ""
        set(value) {
            field = value
            builder.setTitle(value)
        }
    var message: CharSequence = ""
        set(value) {
            field = value
            builder.setMessage(value)
        }

    /** The button runs onClicked with the dialog, then the dialog closes. */
    fun positiveButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        positiveButton(ctx.getText(buttonTextResource), onClicked)

    fun negativeButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        negativeButton(ctx.getText(buttonTextResource), onClicked)

    /** Shows and returns the android.app.AlertDialog. */
    @Suppress("UNCHECKED_CAST")
    fun show(): D = builder.show() as D
}

/** An OK positive button (PictureSizeDialog imports positiveButton by name). */
fun AlertBuilder<*>.positiveButton(onClicked: (dialog: DialogInterface) -> Unit) = positiveButton(android.R.string.ok, onClicked)

fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    builder.setView(AnkoContextImpl(ctx, ctx, false).apply(dsl).view)
}

fun AlertBuilder<*>.customTitle(dsl: ViewManager.() -> Unit) {
    builder.setCustomTitle(AnkoContextImpl(ctx, ctx, false).apply(dsl).view)
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AlertBuilder<DialogInterface>(this).apply(init)

/**
 * Here init must be passed, whereas Anko's alert takes it as an optional nullable argument; Anko's
 * message-resource overload also takes an optional title resource.
 */
fun Context.alert(message: CharSequence, title: CharSequence? = null, init: AlertBuilder<DialogInterface>.() -> Unit) =
    alert {
        title?.let { this.title = it }
        this.message = message
        init()
    }

fun Context.alert(messageResource: Int, init: AlertBuilder<DialogInterface>.() -> Unit) = alert(getText(messageResource), null, init)

/** A shown horizontal progress dialog. */
fun Context.progressDialog(message: CharSequence): ProgressDialog = ProgressDialog(this).apply {
    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
    setMessage(message)
    show()
}
