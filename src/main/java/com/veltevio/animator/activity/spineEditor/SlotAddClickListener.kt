/*
 * Adds a slot on click. On the first click it shows a one-time tutorial instead and adds the slot
 * from the tutorial's listener.
 */
package com.veltevio.animator.activity.spineEditor

import android.view.View
import com.veltevio.animator.R
import com.veltevio.animator.tutorial.tutorialViewBuilder

internal class SlotAddClickListener(
    private val activity: SpineEditorActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (!activity.statsPreferences.explainedAddingSlots) {
            // The flag is set before the tutorial appears, so later clicks skip it however this
            // one ends.
            activity.statsPreferences.explainedAddingSlots = true

            tutorialViewBuilder(activity)
                    .setFadeDuration(150L)
                    .setImage(R.drawable.explain_add_slots)
                    .setInfoText(R.string.add_slots_hint)
                    .enableNextButton(R.string.tutorial_got_it)
                    .setListener { activity.addSlot() }
                    .show()
        } else {
            activity.addSlot()
        }
    }
}
