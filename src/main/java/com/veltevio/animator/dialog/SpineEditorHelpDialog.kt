/*
 * Shows one of three help sections in a dialog, chosen by the mode the fragment was built with,
 * and closes when OK is tapped. onCreateView inflates one layout that holds all three sections.
 * onViewCreated hides all of them and then shows only the section for the mode, so what the layout
 * itself makes visible does not matter.
 */
package com.veltevio.animator.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.veltevio.animator.R
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setVisible

/**
 * Shows the help panel for one editor mode. The three helpers below build the dialog and all show
 * it under the same tag. The default gives the no-argument constructor that the system recreates a
 * fragment with; a recreated dialog closes.
 */
class SpineEditorHelpDialog(val mode: Mode = Mode.SLOTS) : DialogFragment() {
    /**
     * Each value matches one LinearLayout section that onViewCreated shows.
     */
    enum class Mode {
        SLOTS,
        BONES,
        ANIM
    }

    companion object {
        const val TAG = "spine_editor_help_dialog"

        fun showSlots(activity: AppCompatActivity) {
            val dialog = SpineEditorHelpDialog(Mode.SLOTS)
            dialog.show(activity.supportFragmentManager, TAG)
        }

        fun showBones(activity: AppCompatActivity) {
            val dialog = SpineEditorHelpDialog(Mode.BONES)
            dialog.show(activity.supportFragmentManager, TAG)
        }

        fun showAnim(activity: AppCompatActivity) {
            val dialog = SpineEditorHelpDialog(Mode.ANIM)
            dialog.show(activity.supportFragmentManager, TAG)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mode is only a constructor argument and is not saved in a Bundle. The system rebuilds
        // the fragment with the default SLOTS, so without this call a dialog opened in BONES or
        // ANIM mode would come back showing the wrong section.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_help_spine_editor, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // All three sections are hidden first, so exactly one ends up visible whatever the
        // layout's defaults are.
        requireView().findViewById<LinearLayout>(R.id.llHelpSlotsMode).setGone()
        requireView().findViewById<LinearLayout>(R.id.llHelpBonesMode).setGone()
        requireView().findViewById<LinearLayout>(R.id.llHelpAnimMode).setGone()
        // The when is exhaustive over Mode, so adding a mode will not compile until it gets a
        // section here.
        when (mode) {
            Mode.SLOTS -> requireView().findViewById<LinearLayout>(R.id.llHelpSlotsMode).setVisible()
            Mode.BONES -> requireView().findViewById<LinearLayout>(R.id.llHelpBonesMode).setVisible()
            Mode.ANIM -> requireView().findViewById<LinearLayout>(R.id.llHelpAnimMode).setVisible()
        }
        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener {
            dismiss()
        }
    }
}
