// Stand-in for Anko's dimension, view property, toast and startActivity helpers (org.jetbrains.anko).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import org.jetbrains.anko.internals.AnkoInternals

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()
fun Context.px2dip(px: Int): Float = px.toFloat() / resources.displayMetrics.density
fun View.dip(value: Int): Int = context.dip(value)
fun View.sp(value: Int): Int = context.sp(value)

private fun noGetter(): Nothing = throw UnsupportedOperationException("Property has no getter")

var View.padding: Int
    get() = noGetter()
    set(v) = setPadding(v, v, v, v)
var View.topPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, paddingBottom)
var View.bottomPadding: Int
    get() = paddingBottom
    set(v) = setPadding(paddingLeft, paddingTop, paddingRight, v)
var View.rightPadding: Int
    get() = paddingRight
    set(v) = setPadding(paddingLeft, paddingTop, v, paddingBottom)
var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter()
    set(v) = setMargins(v, v, v, v)
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)
/**
 * Always calls the one-argument setTextAppearance, which Android added only in API 23; Anko's
 * property instead falls back to setTextAppearance(context, value) on older versions.
 */
var TextView.textAppearance: Int
    get() = noGetter()
    set(v) = setTextAppearance(v)

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
fun Context.longToast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)
