package com.veltevio.animator.utils.commonUtils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.SortedList
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.github.clans.fab.FloatingActionMenu
import com.veltevio.animator.editors.drawUtils.CheckerBoard
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "Animator"

/**
 * null, "" or text that is not a JSON object gives a new empty object.
 */
fun String?.safeJson(): JSONObject = try {
    JSONObject(this ?: "")
} catch (_: JSONException) {
    JSONObject()
}

fun JSONArray.toList(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun List<JSONObject>.toJsonArray() = JSONArray(this)

fun List<Int>.toIntJsonArray() = JSONArray(this)

fun List<Long>.toLongJsonArray() = JSONArray(this)

fun JSONArray.toIntList(): List<Int> = (0 until length()).map { getInt(it) }

fun JSONArray.toLongList(): List<Long> = (0 until length()).map { getLong(it) }

fun JSONObject.optFloat(name: String, fallback: Float = 0f) = optDouble(name, fallback.toDouble()).toFloat()

fun JSONObject.getFloat(name: String) = getDouble(name).toFloat()

/**
 * NaN and the infinities become 0, since org.json refuses them.
 */
fun Float.makeFinite() = if (isFinite()) this else 0f

/**
 * The name itself when it is free, otherwise the name with the first free number from 2, e.g.
 * "Sky 2".
 */
fun Collection<String>.makeNameUnique(name: String): String {
    if (name !in this) return name
    return generateSequence(2) { it + 1 }.map { "$name $it" }.first { it !in this }
}

/**
 * A new default name: the base with the first free number from 1, e.g. "slot 1".
 */
fun Collection<String>.uniqueName(base: String): String =
    generateSequence(1) { it + 1 }.map { "$base $it" }.first { it !in this }

/**
 * Takes the item at from out of the list and puts it back at index to.
 */
fun <T> move(list: MutableList<T>, from: Int, to: Int) {
    list.add(to, list.removeAt(from))
}

fun logDebug(message: String) {
    Log.d(TAG, message)
}

fun Boolean.toInt() = if (this) 1 else 0

fun logError(message: String) {
    Log.e(TAG, message)
}

fun <T> SortedList<T>.toList(): List<T> = (0 until size()).map { get(it) }

/**
 * VISIBLE when visible is true, otherwise GONE.
 */
fun View.setVisible(visible: Boolean = true) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setGone() {
    visibility = View.GONE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

fun TextView.setUnderline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

/**
 * Runs the action once, after the view has been laid out with its size: at once when it already
 * has been, otherwise at its next layout.
 */
infix fun View.onShowing(action: () -> Unit) {
    if (isLaidOut && width > 0 && height > 0) {
        action()
        return
    }
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (width == 0 || height == 0) return
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            action()
        }
    })
}

/**
 * A short buzz, e.g. when a long press undoes all.
 */
fun vibratePhone(context: Context) {
    @Suppress("DEPRECATION")
    (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(50)
}

fun getBitmapFromDrawable(context: Context, @DrawableRes id: Int): Bitmap {
    val drawable = context.getDrawable(id)!!
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, bitmap.width, bitmap.height)
    drawable.draw(Canvas(bitmap))
    return bitmap
}

/**
 * The colour with its alpha (0..255) replaced.
 */
fun colorWithAlpha(color: Int, alpha: Int) = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))

fun PopupMenu.forceShowIcons() {
    setForceShowIcon(true)
}

/**
 * Closes the open dropdown of the spinner.
 */
fun Spinner.hideDropdown() {
    Spinner::class.java.getDeclaredMethod("onDetachedFromWindow").apply { isAccessible = true }.invoke(this)
}

/**
 * The menu fills its parent, so that a touch anywhere outside its buttons closes it.
 */
fun FloatingActionMenu.setClosedOnTouchOutsideAndExpand() {
    setClosedOnTouchOutside(true)
    layoutParams = layoutParams.apply {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
    }
}

/**
 * Shows the image file, reloaded when the file has changed; a checkered background shows through
 * its transparent parts.
 */
fun ImageView.setFilePreview(file: File, checkered: Boolean = true) {
    if (checkered) background = CheckerBoard.createCheckeredDrawable()
    Glide.with(this).load(file).signature(ObjectKey(file.lastModified())).into(this)
}
