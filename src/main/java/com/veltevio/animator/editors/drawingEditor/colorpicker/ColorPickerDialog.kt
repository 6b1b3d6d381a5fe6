/*
 * Shows a dialog fragment where the user picks a drawing color from a fixed palette, a row of ten
 * recent colors, or a custom picker. Every swatch shares one click listener that marks it selected
 * and stores its color in currentColor. The custom picker's OK sets currentColor directly and
 * closes the dialog. On dismissal, onSelected is called only if currentColor differs from the
 * newest recent color. addLatestColor and loadLatestColors change the recent-color array and,
 * while the view exists, repaint its buttons.
 */
package com.veltevio.animator.editors.drawingEditor.colorpicker

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment

import com.veltevio.animator.R

import org.jetbrains.anko.button
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gridLayout
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.margin
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

import yuku.ambilwarna.AmbilWarnaDialog

class ColorPickerDialog(val onSelected: (Int) -> Unit): DialogFragment()
{
    /**
     * The ARGB values are written as Long literals and narrowed with toInt, which keeps the low 32
     * bits, so 0xFFFFFFFF becomes -1, the same Int as Color.WHITE.
     */
    private val paletteColors = arrayOf<Long>(
        0xFF00264D, 0xFF0074D9, 0xFF7FDBFF, 0xFF39CCCC, 0xFF3D9970, 0xFF2ECC40,
        0xFF01FF70, 0xFFFFDC00, 0xFFFF851B, 0xFFFF4136, 0xFF69300C, 0xFF85144B,
        0xFFF012BE, 0xFFB10DC9, 0xFF000000, 0xFFAAAAAA, 0xFFDDDDDD, 0xFFFFFFFF)
        .map { it.toInt() }
    var currentColor = Color.WHITE
        private set
    /**
     * Index 0 holds the most recent color; all ten slots start as white.
     */
    val latestColors = IntArray(10, { Color.WHITE })
    private var selectedButton: ColorButton? = null
    private var latestColorButtons: Array<ColorButton>? = null
    /**
     * Keeps at most one swatch highlighted across both grids by clearing the previous selection
     * before marking the clicked button.
     */
    private val onColorClickListener = View.OnClickListener { v ->
        val cb = v as ColorButton
        selectedButton?.setSelected(false)
        cb.setSelected(true)
        selectedButton = cb
        currentColor = cb.getColor()
    }

    /**
     * Moves the color to the front: if it is found at index k, slots 0 to k-1 shift right over it;
     * if it is absent, the last slot is dropped. For [A,B,C,…], adding C gives k=2 and the result
     * [C,A,B,…]. Adding the color already at index 0 leaves the array unchanged.
     */
    fun addLatestColor(newColor: Int){
        var index = latestColors.indexOf(newColor)
        if (index == -1)
            index = latestColors.size-1
        for (i in index downTo 1)
        {
            latestColors[i] = latestColors[i-1]
        }
        latestColors[0] = newColor
        latestColorButtons?.forEachIndexed { index, colorButton ->
            colorButton.setColor(latestColors[index])
        }
        // Once currentColor equals latestColors[0], closing the dialog without a new choice does
        // not trigger onSelected.
        currentColor = latestColors[0]
    }

    /**
     * Copies at most ten entries; extra input is ignored, and a shorter array leaves the remaining
     * slots unchanged.
     */
    fun loadLatestColors(colors: IntArray){
        for (i in 0 until Math.min(latestColors.size, colors.size)){
            latestColors[i] = colors[i]
        }
        latestColorButtons?.forEachIndexed { index, colorButton ->
            colorButton.setColor(latestColors[index])
        }
        currentColor = latestColors[0]
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The buttons belong to the destroyed view, so clearing them makes the later null-safe
        // updates skip repainting.
        latestColorButtons = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        // Builds the view tree with Anko's DSL instead of an XML layout.
        return UI {
            customView<LinearLayout> {
                scrollView {
                    verticalLayout {
                        padding = dip(8)
                        frameLayout {
                            textView("Palette:"){
                                textSize = 16f
                            }

                            imageButton {
                                background = null
                                setOnClickListener { dismiss() }
                                imageResource = R.drawable.ic_close
                            }.lparams(dip(24), dip(24), Gravity.END)
                        }

                        gridLayout {
                            // The 18 palette colors fill three full rows of five and a last row of
                            // three.
                            columnCount = 5
                            for (i in paletteColors.indices) {
                                val newColor = ColorButton(context)
                                addView(newColor, i, ViewGroup.MarginLayoutParams(dip(48), dip(48)).apply {
                                    margin = dip(4)
                                })
                                newColor.setColor(paletteColors[i])
                                newColor.setOnClickListener(onColorClickListener)
                            }
                        }

                        textView("Latest Colors:"){
                            textSize = 16f
                        }

                        gridLayout {
                            columnCount = 5
                            // Each button takes its color from latestColors when the view is
                            // created, so colors loaded beforehand show up immediately.
                            latestColorButtons = Array(latestColors.size) { i ->
                                ColorButton(context).also { colorButton ->
                                    colorButton.setColor(latestColors[i])
                                    addView(colorButton, ViewGroup.MarginLayoutParams(dip(48), dip(48)).apply {
                                        margin = dip(4)
                                    })
                                    colorButton.setOnClickListener(onColorClickListener)
                                }
                            }
                        }

                        button("Custom"){
                            setOnClickListener {
                                // The custom picker opens on the current color.
                                AmbilWarnaDialog(
                                        context, currentColor,
                                        object : AmbilWarnaDialog.OnAmbilWarnaListener {
                                            override fun onOk(dialog: AmbilWarnaDialog, color: Int) {
                                                // Clears the swatch highlight because the custom
                                                // color may not match any button.
                                                selectedButton?.setSelected(false)
                                                selectedButton = null
                                                currentColor = color
                                                dismiss()
                                            }

                                            override fun onCancel(dialog: AmbilWarnaDialog?) {
                                               //just cancel
                                            }

                                        }).show()
                            }
                        }
                    }
                }
            }
        }.view
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // A swatch click, or OK in the custom picker, that gives the same color as latestColors[0]
        // does not call onSelected.
        if (currentColor != latestColors[0]){
            onSelected(currentColor)
        }
        super.onDismiss(dialog)
    }
}
