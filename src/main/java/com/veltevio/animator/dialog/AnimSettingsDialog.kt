/*
 * Shows a dialog whose seek bar sets the frames-per-second of the container's animation. Each move
 * of the bar writes the new rate inside a transaction and then shows the stored value in a text
 * view. The animation is taken from the container on first use, so the container must be non-null
 * by then.
 */
package com.veltevio.animator.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.veltevio.animator.R
import com.veltevio.animator.editors.drawingEditor.dataHolders.AnimContainer
import com.veltevio.animator.model.Animation
import com.veltevio.animator.utils.realmUtils.transaction
import kotlin.math.floor

/**
 * The defaults give the no-argument constructor that the system recreates a fragment with; a
 * recreated dialog has lost its container and closes.
 */
class AnimSettingsDialog(val animContainer: AnimContainer? = null): DialogFragment() {

    /**
     * Resolved on first access in onCreateView rather than at construction, and throws if the
     * container is null.
     */
    private val anim: Animation by lazy { animContainer!!.animation }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.anim_settings_fragment, container)
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        val tvFps = view.findViewById<TextView>(R.id.tvFps)
        val bar = view.findViewById<SeekBar>(R.id.sbFps)

        tvFps.text = anim.fps.toString()
        // The bar covers 0 to 12, where 0 maps to 0.5 fps and every other step to its own whole
        // rate.
        bar.max = 12
        // Rounds down so a stored rate of 0.5 lands on 0 and 7.0 lands on 7. This runs before the
        // listener is attached, so it writes nothing back.
        bar.progress = floor(anim.fps).toInt()

        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The listener ignores fromUser, so programmatic progress changes after this point
            // also write to the animation.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 0 stands for half a frame per second
                if(progress == 0)
                    anim.transaction { fps = 0.5 }
                else
                    anim.transaction { fps = progress.toDouble() }

                // Reads the value back after the transaction, so progress 3 shows "3.0" and
                // progress 0 shows "0.5".
                tvFps.text = anim.fps.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        return view
    }
}
