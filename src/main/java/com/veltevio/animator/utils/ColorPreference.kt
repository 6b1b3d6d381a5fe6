/*
 * Keeps one colour as a persisted int. The first bind loads the stored value, or else the XML
 * default, or else black. A tap opens the colour dialog, and its OK result becomes the new value
 * if the change listener accepts it.
 */
package com.veltevio.animator.utils

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import org.jetbrains.anko.dip
import yuku.ambilwarna.AmbilWarnaDialog

/**
 * A stored colour, shown as a swatch in its row and picked with the colour dialog on a tap.
 */
class ColorPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    private var onLongClick: (() -> Boolean)? = null

    /**
     * Every assignment persists the int and calls notifyChanged, so the row is bound again and
     * shows the new swatch.
     */
    var value = Color.BLACK
        set(value) {
            field = value
            persistInt(value)
            notifyChanged()
        }

    fun setOnLongClickListener(listener: () -> Boolean) {
        onLongClick = listener
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any = a.getColor(index, Color.BLACK)

    override fun onSetInitialValue(defaultValue: Any?) {
        // A missing or non-int default keeps the current value, which is black at first; a stored
        // int wins over either.
        value = getPersistedInt(defaultValue as? Int ?: value)
    }

    override fun onClick() {
        AmbilWarnaDialog(context, value, object : AmbilWarnaDialog.OnAmbilWarnaListener {
            override fun onCancel(dialog: AmbilWarnaDialog?) {
            }

            override fun onOk(dialog: AmbilWarnaDialog?, color: Int) {
                // When the change listener returns false the value stays as it was; cancelling the
                // dialog changes nothing.
                if (callChangeListener(color)) value = color
            }
        }).show()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // 24 dp in pixels, e.g. 48 px at a density of 2.
        val size = context.dip(24)
        (holder.findViewById(android.R.id.widget_frame) as ViewGroup)
            .addView(View(context).apply { setBackgroundColor(value) }, ViewGroup.LayoutParams(size, size))
        // Without a listener the long press is not consumed.
        holder.itemView.setOnLongClickListener { onLongClick?.invoke() ?: false }
    }
}
