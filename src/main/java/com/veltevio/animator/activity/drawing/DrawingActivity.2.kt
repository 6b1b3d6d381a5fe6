package com.veltevio.animator.activity.drawing

import android.content.Context
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.veltevio.animator.R
import com.veltevio.animator.editors.drawUtils.setRippleBackground
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.seekBar
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

fun Context.centeredButton(text: String, onClick: () -> Unit) = AnkoContextImpl(this, this, false).apply {
    verticalLayout {
        textView {
            isClickable = true
            setOnClickListener {
                onClick()
            }
            elevation = 15f
            this.text = text
        }.lparams {
            gravity = Gravity.CENTER
        }
        bottomPadding = dip(8)
    }
}.view

fun Context.checkbox(text: String, checked: Boolean, onCheck: (Boolean) -> Unit): View {
    return AnkoContextImpl(this, this, false).apply {
        // Kept outside the listener so it persists across clicks.
        var state = checked
        verticalLayout {
            textView {
                isClickable = true
                // The underline marks the checked state. Toggling with xor keeps it in step with
                // state on every click.
                if (checked) {
                    paintFlags = paintFlags.xor(Paint.UNDERLINE_TEXT_FLAG)
                }
                setOnClickListener {
                    state = !state
                    paintFlags = paintFlags.xor(Paint.UNDERLINE_TEXT_FLAG)
                    onCheck(state)
                }
                this.text = text
            }.lparams {
                gravity = Gravity.CENTER
            }
            bottomPadding = dip(8)
        }
    }.view
}

fun Context.seekBarView(initial: Int, text: String, range: IntRange = 1..100, callback: (Int) -> Unit): View {
    var sb: SeekBar? = null
    var tvSize: TextView? = null

    return AnkoContextImpl(this, this, false).apply {
        verticalLayout {
            padding = dip(8)

            linearLayout {
                imageButton {
                    setOnClickListener {
                        // sb is only assigned further down, but a click can only happen after
                        // construction has finished. The SeekBar clamps progress at 0 and max, and
                        // each change reaches the callback through onProgressChanged.
                        sb?.apply { progress -= 1 }
                    }
                    setRippleBackground(this)
                    setImageResource(R.drawable.ic_menu_left)
                }.lparams(dip(36), dip(24))
                tvSize = textView {
                    gravity = Gravity.CENTER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    this.text = "$text: $initial"
                }.lparams(wrapContent, wrapContent, 1f)
                imageButton {
                    setOnClickListener {
                        sb?.apply { progress += 1 }
                    }
                    setRippleBackground(this)
                    setImageResource(R.drawable.ic_menu_right)
                }.lparams(dip(36), dip(24))
            }.lparams(matchParent, wrapContent)

            sb = seekBar {
                // The SeekBar counts from zero, so values are shifted by range.first. For 1..100
                // with initial 50, progress is 49 and max is 99.
                progress = initial - range.first
                max = range.last - range.first
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Undo the shift from progress back into the caller's range: progress 49
                        // gives 50.
                        val newValue = progress + range.first
                        callback(newValue)
                        // tvSize is assigned above before the SeekBar exists, so it is set by the
                        // time any change arrives.
                        tvSize!!.text = "$text: $newValue"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }
                })
            }.lparams(matchParent, wrapContent)
        }
    }.view
}

fun Context.sizeSeekBar(paint: Paint): View {
    // A fractional stroke width is truncated, so 2.7 shows as 2.
    return seekBarView(paint.strokeWidth.toInt(), getString(R.string.brush_size), callback = { paint.strokeWidth = it.toFloat() })
}

fun Context.transparencySeekBar(paint: Paint): View {
    // Alpha 0..255 is shown as a percent. Integer division rounds down, so alpha 128 shows as 50,
    // and 50 sets alpha 127.
    return seekBarView(paint.alpha * 100 / 255, getString(R.string.brush_transparency), callback = { paint.alpha = it * 255 / 100 })
}
