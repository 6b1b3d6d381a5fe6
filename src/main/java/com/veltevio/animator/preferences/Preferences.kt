/*
 * Keeps onboarding state in a private named preferences file: the tutorial and example flags, the
 * hint flags and the name of the loaded examples flampack. Each setter writes at once with
 * apply(), and each getter reads the file again, so values are never cached in this object.
 */
package com.veltevio.animator.preferences

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context) {
    companion object {
        private const val SHARED_PREF_NAME = "my_settings"
    }

    /**
     * A separate named file, so GIF and Quarobex keys in the default file are never touched here.
     */
    val sharedPref: SharedPreferences = context.getSharedPreferences(
            SHARED_PREF_NAME, Context.MODE_PRIVATE)

    var loadedExamplesFlampackName: String?
        get() = sharedPref.getString("loaded_examples_flampack_name", null)
        set(value) = sharedPref.edit().putString("loaded_examples_flampack_name", value).apply()

    var suggestTutorial: Boolean
        get() = sharedPref.getBoolean("suggest_tutorial", true)
        set(value) = sharedPref.edit().putBoolean("suggest_tutorial", value).apply()

    var finishedTutorial: Boolean
        get() = sharedPref.getBoolean("finished_tutorial", false)
        set(value) = sharedPref.edit().putBoolean("finished_tutorial", value).apply()

    var explainedMergingLayers: Boolean
        get() = sharedPref.getBoolean("explained_merging_layers", false)
        set(value) = sharedPref.edit().putBoolean("explained_merging_layers", value).apply()

    var explainedAddingSlots: Boolean
        get() = sharedPref.getBoolean("explained_adding_slots", false)
        set(value) = sharedPref.edit().putBoolean("explained_adding_slots", value).apply()

    var showExamples: Boolean
        get() = sharedPref.getBoolean("show_examples", true)
        set(value) = sharedPref.edit().putBoolean("show_examples", value).apply()

    /**
     * Uses commit(), so the removals are written before the method returns. Afterwards
     * suggestTutorial reads true again, finishedTutorial and explainedMergingLayers read false,
     * and loadedExamplesFlampackName reads null.
     */
    fun resetExamplesAndTutorials() {
        sharedPref
                .edit()
                .remove("suggest_tutorial")
                .remove("finished_tutorial")
                .remove("explained_merging_layers")
                .remove("loaded_examples_flampack_name")
                .commit()
    }
}
