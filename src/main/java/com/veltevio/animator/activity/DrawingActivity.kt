package com.veltevio.animator.activity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.veltevio.animator.R
import com.veltevio.animator.editors.drawUtils.setRippleBackground

import org.jetbrains.anko.UI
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

internal fun Context.centeredButton(text: String, onClick: () -> Unit): View {
    return with(UI {
        verticalLayout {
            textView(text) {
                isClickable = true
                setOnClickListener { onClick() }
                elevation = 15f
            }.lparams { gravity = Gravity.CENTER }
            bottomPadding = dip(8)
        }
    }) { view }
}

internal fun Context.checkbox(text: String, checked: Boolean, onCheck: (Boolean) -> Unit): View {
    var isChecked = checked
    return with(UI {
        verticalLayout {
            textView(text) {
                isClickable = true
                // the checked state is shown by underlining the text
                if (checked)
                    // XOR flips the underline, so one call marks the initial checked state, and
                    // each click flips the underline in step with isChecked.
                    paintFlags = paintFlags xor Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener {
                    isChecked = !isChecked
                    paintFlags = paintFlags xor Paint.UNDERLINE_TEXT_FLAG
                    onCheck(isChecked)
                }
            }.lparams { gravity = Gravity.CENTER }
            bottomPadding = dip(8)
        }
    }) { view }
}

internal fun Context.transparencySeekBar(paint: Paint): View {
    // Alpha 0..255 is shown as a percent: 128 gives 50, and 50 maps back to 127, so the round trip
    // can drop a step.
    return seekBarView(paint.alpha * 100 / 255, "Transparency") {
        paint.alpha = it * 255 / 100
    }
}

internal fun Context.sizeSeekBar(paint: Paint): View {
    // The stroke width is truncated to an Int, so a width of 2.7 shows and restores as 2.
    return seekBarView(paint.strokeWidth.toInt(), "Size") {
        paint.strokeWidth = it.toFloat()
    }
}

internal fun Context.seekBarView(
    initial: Int, text: String, range: IntRange = 1..100, callback: (Int) -> Unit
): View {
    return with(UI {
        verticalLayout {
            padding = dip(8)
            // The buttons are built before the seek bar and label exist, so their click handlers
            // read these vars later.
            var sb: SeekBar? = null
            var tvSize: TextView? = null
            linearLayout {
                imageButton {
                    setOnClickListener {
                        // Changing progress goes through onProgressChanged, so the callback and
                        // label update too. SeekBar keeps progress within 0..max.
                        sb?.apply { progress -= 1 }
                    }
                    setRippleBackground()
                    setImageResource(R.drawable.ic_menu_arrow_up_black_24dp)
                }.lparams(dip(36), dip(24))
                tvSize = textView("$text: $initial") { gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER }.lparams(
                    width = wrapContent, height = wrapContent, weight = 1f
                )
                imageButton {
                    setOnClickListener { sb?.apply { progress += 1 } }
                    setRippleBackground()
                    setImageResource(R.drawable.ic_menu_left)
                }.lparams(dip(36), dip(24))
            }.lparams(width = matchParent, height = wrapContent)
            sb = seekBar {
                // Progress is offset by range.first: with 1..100, initial 1 gives progress 0 and
                // max 99.
                progress = initial - range.first
                max = range.last - range.first
                // The listener is attached after the initial progress, so building the view does
                // not call back.
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    @SuppressLint("SetTextI18n")
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        val number = progress + range.first
                        callback(number)
                        tvSize!!.text = "$text: $number"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                })
            }.lparams(width = matchParent, height = wrapContent)
        }
    }) { view }
}
