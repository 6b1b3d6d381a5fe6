/*
 * Lets the user pick a colour from a fixed palette, a ten-slot row of recent colours, a custom
 * picker, or by switching the drawing surface to its pipette tool. Each of these paths sets
 * currentColor and then dismisses. onDismiss passes the colour to onSelected only when it differs
 * from the first recent colour. addLatestColor and loadLatestColors keep the recent array and,
 * while the view exists, its buttons in step. The buttons array is cleared in onDestroyView, so
 * updates made after that touch only the array.
 */
package com.veltevio.animator.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.veltevio.animator.R
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.editors.drawingEditor.colorpicker.ColorButton
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import yuku.ambilwarna.AmbilWarnaDialog

class ColorPickerDialog(private val surfaceView: DrawingSurfaceView, val onSelected: (Int) -> Unit) : DialogFragment() {

    /**
     * Holds the choice made in the dialog and is compared against latestColors[0] in onDismiss.
     */
    var currentColor = Color.WHITE
        internal set

    internal var selectedButton: ColorButton? = null

    /**
     * Full-alpha ARGB values written as Long literals and converted to Int when assigned to a
     * button.
     */
    private val paletteColors = listOf(
            0xFF00264D,
            0xFF0074D9,
            0xFF7FDBFF,
            0xFF39CCCC,
            0xFF3D9970,
            0xFF2ECC40,
            0xFF01FF70,
            0xFFFFDC00,
            0xFFFF851B,
            0xFFFF4136,
            0xFF69300C,
            0xFF85144B,
            0xFFF012BE,
            0xFFB10DC9,
            0xFF000000,
            0xFFAAAAAA,
            0xFFDDDDDD,
            0xFFFFFFFF
    )

    val latestColors = IntArray(10, { Color.WHITE })
    private var latestColorButtons: Array<ColorButton?>? = null

    /**
     * Moves a colour to the front and shifts earlier entries back by one. For example, adding C to
     * [A,B,C,…] shifts from index 2 down, giving [C,A,B,…]. A colour not in the array pushes out
     * the last slot, and a colour already at index 0 moves nothing.
     */
    fun addLatestColor(newColor: Int) {
        var toDelete = latestColors.indexOf(newColor)

        if(toDelete == -1)
            toDelete = latestColors.size - 1

        for (i in toDelete downTo 1) {
            latestColors[i] = latestColors[i - 1]
        }

        latestColors[0] = newColor

        latestColorButtons?.run {
            for ((i, btn) in withIndex()) {
                btn?.color = latestColors[i]
            }
        }
        // Because currentColor now equals the front entry, a dismiss right after this call does
        // not invoke onSelected.
        currentColor = latestColors[0]
    }

    fun loadLatestColors(colors: IntArray) {
        // Copies only as many entries as both arrays hold, so a shorter or empty input leaves the
        // remaining slots unchanged.
        for (i in 0 until minOf(latestColors.size, colors.size)) {
            latestColors[i] = colors[i]
        }

        latestColorButtons?.run {
            for ((i, btn) in withIndex())
                btn?.color = latestColors[i]
        }
        currentColor = latestColors[0]
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_color_picker, container)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        latestColorButtons = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        // A colour matching the most recent entry counts as no change and is not reported.
        if(currentColor != latestColors[0]) {
            onSelected(currentColor)
        }

        super.onDismiss(dialog)
    }

    /**
     * Shared by the palette and recent buttons, so only views that are ColorButtons may use it. It
     * moves the selection highlight to the clicked button.
     */
    private val onColorClickListener = View.OnClickListener {
        with(it as ColorButton) {
            selectedButton?.isSelected = false
            isSelected = true
            selectedButton = this
            currentColor = it.color

            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        for (i in paletteColors.indices) {
            ColorButton(requireContext()).apply {
                requireActivity().run {
                    layoutParams = ViewGroup.MarginLayoutParams(dip(48), dip(48))
                    (layoutParams as ViewGroup.MarginLayoutParams).margin = dip(4)
                }

                // The index argument keeps the grid in the same order as paletteColors.
                requireView().findViewById<GridLayout>(R.id.gdPalette).addView(this, i, layoutParams)

                color = paletteColors[i].toInt()
                setOnClickListener(onColorClickListener)
            }
        }

        // Built after the view exists, with button i showing latestColors[i], which gives the add
        // and load methods their targets.
        latestColorButtons = Array(latestColors.size, {
            ColorButton(requireContext()).apply {
                color = latestColors[it]

                requireActivity().run {
                    layoutParams = ViewGroup.MarginLayoutParams(dip(48), dip(48))
                    (layoutParams as ViewGroup.MarginLayoutParams).margin = dip(4)
                }

                requireView().findViewById<GridLayout>(R.id.gdLatestColors).addView(this, layoutParams)
                setOnClickListener(onColorClickListener)
            }
        })


        requireView().findViewById<Button>(R.id.btnCustom).setOnClickListener {
            AmbilWarnaDialog(context, currentColor, object : AmbilWarnaDialog.OnAmbilWarnaListener {
                override fun onCancel(dialog: AmbilWarnaDialog?) {

                }

                override fun onOk(dialog: AmbilWarnaDialog, color: Int) {
                    // A custom colour belongs to no button, so the highlight is cleared.
                    selectedButton?.isSelected = false
                    selectedButton = null
                    currentColor = color

                    dismiss()
                }
            }).show()
        }

        requireView().findViewById<ImageButton>(R.id.btnPipette).setOnClickListener {
            with(surfaceView.brushContainer) {
                // Only calls rememberLastDrawer when the pipette is not already active.
                if (currentDrawer != pipetteDrawer) {
                    rememberLastDrawer()
                }
                currentDrawer = pipetteDrawer
            }
            dismiss()
        }
    }
}
