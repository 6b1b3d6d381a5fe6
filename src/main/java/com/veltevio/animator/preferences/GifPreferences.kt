/*
 * Reads GIF export settings from the app's default shared preferences, falling back to resource
 * defaults where nothing is stored. Every property reads the stored value again on each access, so
 * changes show without recreating the object, and only inVideoMode is written here. The inner
 * Signature class uses the same preferences and context to turn stored strings into the
 * signature's typeface, size and placement. Size, frame rate and bitrate all follow the single
 * high-quality switch.
 */
package com.veltevio.animator.preferences

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import androidx.preference.PreferenceManager
import com.veltevio.animator.R

class GifPreferences(val context: Context) {
    /**
     * Each constant carries a Gravity bitmask combining one horizontal and one vertical edge,
     * which Signature.gravity hands on unchanged.
     */
    enum class SignaturePosition(val gravity: Int) {
        LEFT_BOTTOM(Gravity.LEFT or Gravity.BOTTOM),
        RIGHT_BOTTOM(Gravity.RIGHT or Gravity.BOTTOM),
        LEFT_TOP(Gravity.LEFT or Gravity.TOP),
        RIGHT_TOP(Gravity.RIGHT or Gravity.TOP)
    }

    private val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

    var inVideoMode: Boolean
        get() = sharedPref.getBoolean("gif_video_mode", true)
        set(value) = sharedPref.edit().putBoolean("gif_video_mode", value).apply()

    val loopVideo: Boolean
        get() = sharedPref.getBoolean("gif_loop_video", false)

    val highQuality: Boolean
        get() = sharedPref.getBoolean("gif_high_quality", false)

    val pixelMode: Boolean
        get() = sharedPref.getBoolean("gif_pixel_mode", false)

    val backgroundColor: Int
        get() = sharedPref.getInt("gif_background_color", context.getColor(R.color.gif_background_color))

    val useSignature: Boolean
        get() = sharedPref.getBoolean("gif_use_signature", true)

    val signature = Signature()

    /**
     * Output size is 750 when highQuality is on and 450 otherwise; frameRate and bitrate switch on
     * the same flag.
     */
    val gifSize: Int
        get() = if (highQuality) 750 else 450

    val frameRate: Int
        get() = if (highQuality) 18 else 14

    val bitrate: Int
        get() = if (highQuality) 3_000_000 else 1_500_000

    /**
     * Removes every key starting with "gif_", so each getter falls back to its default, and
     * inVideoMode reads true again. Keys with other prefixes in the same file, such as
     * "ll_show_prefix", stay.
     */
    fun resetAllPreferences() {
        val keysToRemove = sharedPref.all.keys.filter { it.startsWith("gif_") }
        val editor = sharedPref.edit()
        for (s in keysToRemove) editor.remove(s)
        editor.apply()
    }

    inner class Signature {
        val firstLine: String
            get() = sharedPref.getString("gif_signature_first_line",
                    context.getString(R.string.export_signature_first_line_default))!!

        val firstColor: Int
            get() = sharedPref.getInt("gif_signature_first_color",
                    context.getColor(R.color.export_signature_first_color_default))

        val secondLine: String
            get() = sharedPref.getString("gif_signature_second_line",
                    context.getString(R.string.export_signature_second_line_default))!!

        val secondColor: Int
            get() = sharedPref.getInt("gif_signature_second_color",
                    context.getColor(R.color.export_signature_second_color_default))

        /**
         * Any stored value other than the three listed names throws IllegalStateException.
         * fontStyle below does the same for an unknown style.
         */
        val fontFamily: Typeface
            get() = when (sharedPref.getString("gif_signature_font_family",
                    context.getString(R.string.export_signature_font_family_default))) {
                "sans_serif" -> Typeface.SANS_SERIF
                "serif" -> Typeface.SERIF
                "monospace" -> Typeface.MONOSPACE
                else -> throw IllegalStateException()
            }

        val fontStyle: Int
            get() = when (sharedPref.getString("gif_signature_font_style",
                    context.getString(R.string.export_signature_font_style_default))) {
                "normal" -> Typeface.NORMAL
                "bold" -> Typeface.BOLD
                "italic" -> Typeface.ITALIC
                "bold_italic" -> Typeface.BOLD_ITALIC
                else -> throw IllegalStateException()
            }

        val typeface: Typeface
            get() = Typeface.create(fontFamily, fontStyle)

        private val storedFontSize: Int
            get() = sharedPref.getInt("gif_signature_font_size",
                    context.resources.getInteger(R.integer.export_signature_size_default))

        /**
         * Upper-cases the stored string, so "right_top" gives RIGHT_TOP. valueOf throws
         * IllegalArgumentException when no constant matches.
         */
        val position: SignaturePosition
            get() = SignaturePosition.valueOf(
                    sharedPref.getString("gif_signature_position",
                            context.getString(R.string.export_signature_position_default))!!
                            .uppercase())

        /**
         * Scales the stored size with the picture width: a width of 450 and a stored size of 6
         * give 450 * 8 / 80 = 45.0.
         */
        fun getFontSize(pictureWidth: Int): Float = pictureWidth * (storedFontSize + 2) / 80f

        val gravity: Int
            get() = position.gravity
    }
}
