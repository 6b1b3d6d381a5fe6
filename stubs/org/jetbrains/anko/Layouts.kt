// Stand-in for Anko's layout DSL (org.jetbrains.anko: AnkoContextImpl, view builders, _LinearLayout.lparams).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

/** Holds the single root view that the DSL adds to it. */
open class AnkoContextImpl<T>(val ctx: Context, val owner: T, private val setContentView: Boolean) : ViewManager {
    private var root: View? = null
    val view: View
        get() = root ?: throw IllegalStateException("View was not set")

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        check(root == null) { "View is already set: $root" }
        root = view
        if (setContentView) (owner as Activity).setContentView(view)
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) = throw UnsupportedOperationException()
    override fun removeView(view: View) = throw UnsupportedOperationException()
}

/** Creates the view in the manager's context, runs init, then adds the view to the manager. */
@PublishedApi
internal inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, init: T.() -> Unit): T {
    // Anko's ankoView also takes a theme and, when it is nonzero, wraps the context in a
    // ContextThemeWrapper; this stub has no theme argument, so none of its builders can style a
    // view that way.
    val view = factory(
        when (this) {
            is ViewGroup -> context
            is AnkoContextImpl<*> -> ctx
            else -> throw IllegalStateException("$this is not a ViewGroup or AnkoContextImpl")
        }
    )
    view.init()
    if (this is ViewGroup) addView(view) else addView(view, null)
    return view
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(init: LinearLayout.LayoutParams.() -> Unit): T {
        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply(init)
        return this
    }

    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent): T {
        layoutParams = LinearLayout.LayoutParams(width, height)
        return this
    }

    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, weight: Float): T {
        layoutParams = LinearLayout.LayoutParams(width, height, weight)
        return this
    }
}

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout = ankoView(::_LinearLayout, init)
inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, init)

inline fun ViewManager.textView(init: TextView.() -> Unit): TextView = ankoView(::TextView, init)
inline fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit): TextView =
    ankoView(::TextView) { setText(text); init() }
fun ViewManager.textView(text: Int): TextView = ankoView(::TextView) { setText(text) }
inline fun ViewManager.button(init: Button.() -> Unit): Button = ankoView(::Button, init)
inline fun ViewManager.editText(init: EditText.() -> Unit): EditText = ankoView(::EditText, init)
inline fun ViewManager.imageButton(init: ImageButton.() -> Unit): ImageButton = ankoView(::ImageButton, init)
inline fun ViewManager.seekBar(init: SeekBar.() -> Unit): SeekBar = ankoView(::SeekBar, init)
inline fun ViewManager.spinner(init: Spinner.() -> Unit): Spinner = ankoView(::Spinner, init)
