/*
 * Holds a single flag for showing the prefix, stored in the default preferences file under
 * "ll_show_prefix" and false until set.
 */
package com.veltevio.animator.preferences

import android.content.Context
import androidx.preference.PreferenceManager

class QuarobexPreferences(val context: Context) {
    private val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

    var showPrefix: Boolean
        get() = sharedPref.getBoolean("ll_show_prefix", false)
        set(value) = sharedPref.edit().putBoolean("ll_show_prefix", value).apply()
}
