/*
 * Hosts a settings dialog for GIF or video output and a text signature, built from three
 * preference fragments inside one inflated layout. A main tab view and a signature sub-screen
 * share the layout, and the dialog switches between them by flipping view visibility; the hardware
 * back key and two back buttons return to the main view. Changes to signature preferences reach
 * the preview through a SharedPreferences listener, registered in onViewCreated and removed in
 * onDestroyView. The GIF preference screen stays disabled until purchasePreferences reports it
 * unlocked, and the unlock button opens a purchase activity whose result runs that check again. OK
 * dismisses the dialog and hands the stored video-mode flag to onSuccess.
 */
package com.veltevio.animator.dialog

import android.app.Dialog
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.Intent

import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.veltevio.animator.R
import com.veltevio.animator.activity.BuyMeActivity
import com.veltevio.animator.preferences.GifPreferences
import com.veltevio.animator.preferences.PurchasePreferences
import com.veltevio.animator.utils.ColorPreference
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.isVisible
import com.veltevio.animator.utils.commonUtils.onShowing
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setVisible
import com.quarobex.android.Quarobex

import kotlinx.android.synthetic.main.dialog_setup_gif.view.*

import org.jetbrains.anko.internals.AnkoInternals

/**
 * The defaults give the no-argument constructor that the system recreates a fragment with; a
 * recreated dialog has lost its caller's action and closes.
 */
class GifSetupDialog(
        @get:JvmName("getActivity_2") val activity: SomeUsefulActivity? = null,
        val onSuccess: (Boolean) -> Unit = {}
) : DialogFragment() {
    // Both preference wrappers need a non-null activity, so the first access throws
    // NullPointerException on an instance built with the default constructor.
    val gifPreferences by lazy { GifPreferences(activity!!) }
    val purchasePreferences by lazy { PurchasePreferences(activity!!) }

    // The lookup uses the container id in childFragmentManager, so it works only after the layout
    // declaring that id is inflated and its fragment is attached. Being lazy, the first result is
    // kept for the dialog's lifetime, and the cast throws if that id holds another fragment type.
    val gifPrefFragment by lazy {
        (childFragmentManager.findFragmentById(R.id.gifPrefFragmentView) as GifPreferencesFragment)
    }

    val gifSignaturePrefFragment by lazy {
        (childFragmentManager.findFragmentById(R.id.gifSignaturePrefFragmentView) as GifSignaturePreferencesFragment)
    }

    // This runs from onViewCreated and again from the purchase result callback. When locked, the
    // whole GIF preference screen is disabled as one unit rather than item by item.
    private fun checkPurchases() {
        if (purchasePreferences.unlockedGifs) {
            requireView().btnUnlockSettings.setGone()
            gifPrefFragment.preferenceScreen.isEnabled = true

        } else {
            requireView().btnUnlockSettings.setVisible()
            gifPrefFragment.preferenceScreen.isEnabled = false
        }
    }

    // This shows the main tab view. It runs first in onViewCreated so the layout always opens on
    // the main view, whatever visibilities the XML declares.
    private fun disableSignatureScreen() {
        requireView().llGifSetupTab.setVisible()
        requireView().flSignatureHeader.setGone()
        requireView().llTabsHeader.setVisible()

        requireView().llGifSignatureSetupTab.setGone()
        requireView().btnBack.setGone()
        requireView().btnBackBottom.setGone()
        requireView().btnCancel.setVisible()

        requireView().tvGifHeading.setVisible()
        requireView().tvSignatureHeading.setGone()
    }

    // This mirrors disableSignatureScreen view by view. The preview is refreshed on entry so it
    // reflects the current preferences even if nothing changed while the sub-screen was hidden.
    private fun enableSignatureScreen() {
        requireView().llGifSetupTab.setGone()
        requireView().flSignatureHeader.setVisible()
        requireView().llTabsHeader.setGone()

        requireView().llGifSignatureSetupTab.setVisible()
        requireView().btnBack.setVisible()
        requireView().btnBackBottom.setVisible()
        requireView().btnCancel.setGone()

        requireView().tvGifHeading.setGone()
        requireView().tvSignatureHeading.setVisible()

        updatePreview()
    }

    // No separate flag is stored; visibility is the state, so it can't drift from what enable and
    // disable set.
    private val inSignatureScreen get() = requireView().llGifSignatureSetupTab.isVisible

    // The getter reads the stored preference, so the choice carries over to the next time the
    // dialog opens. The setter keeps the two tab buttons opposite and shows the video preference
    // fragment only in video mode.
    private var inVideoMode
    get() = gifPreferences.inVideoMode
    set(value) {
        requireView().btnVideoTab.isChecked = value
        requireView().videoPrefFragmentView.setVisible(value)
        gifPreferences.inVideoMode = value
        requireView().btnGifTab.isChecked = !value
    }

    // Each tag equals a value of the gif_signature_position list preference. On start, only the
    // button whose tag matches the stored value is checked. For example, a stored "right_top"
    // checks only rbTopRight, and a value matching no tag leaves all four unchecked.
    private fun setupSignaturePositionButtons() {
        val renderingPositionRadioButtons = listOf(requireView().rbBottomLeft, requireView().rbBottomRight, requireView().rbTopLeft, requireView().rbTopRight)
        requireView().rbBottomLeft.tag = "left_bottom"
        requireView().rbBottomRight.tag = "right_bottom"
        requireView().rbTopLeft.tag = "left_top"
        requireView().rbTopRight.tag = "right_top"
        val signaturePositionPreference = gifSignaturePrefFragment.findPreference<ListPreference>("gif_signature_position")!!
        renderingPositionRadioButtons.forEach { b ->
            b.isChecked = (b.tag.toString() == signaturePositionPreference.value)
            (b.parent as View).setOnClickListener {
                b.callOnClick()
            }
            b.setOnClickListener {
                // Exclusive selection is kept by hand: every checked button is cleared before the
                // clicked one is set. jumpDrawablesToCurrentState skips the check animation so no
                // stale state lingers.
                renderingPositionRadioButtons.filter { it.isChecked }.forEach {
                    it.isChecked = false
                    it.jumpDrawablesToCurrentState()
                }
                b.isChecked = true
                b.jumpDrawablesToCurrentState()


                signaturePositionPreference.value = b.tag.toString()
            }
        }
    }

    // Both arguments are ignored, so any change in these shared preferences rebuilds the whole
    // preview. Android's SharedPreferences keeps listeners only weakly, so holding this in a field
    // keeps it alive and gives onDestroyView the same instance to unregister.
    private val signatureChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        updatePreview()
    }

    // The font size is derived from the preview's width, so it is applied inside the onShowing
    // block. The remaining properties don't depend on layout and are set at once.
    private fun updatePreview() {
        requireView().llSignaturePreview onShowing {
            val previewLayout = requireView().llSignaturePreview
            val width = previewLayout.width
            val fontSize = gifPreferences.signature.getFontSize(width)
            requireView().tvSignatureFirstLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            requireView().tvSignatureSecondLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        }
        requireView().tvSignatureFirstLine.setVisible(gifPreferences.useSignature)
        requireView().tvSignatureFirstLine.typeface = gifPreferences.signature.typeface
        requireView().tvSignatureFirstLine.setTextColor(gifPreferences.signature.firstColor)
        requireView().tvSignatureFirstLine.text = gifPreferences.signature.firstLine

        requireView().tvSignatureSecondLine.setVisible(gifPreferences.useSignature)
        requireView().tvSignatureSecondLine.typeface = gifPreferences.signature.typeface
        requireView().tvSignatureSecondLine.setTextColor(gifPreferences.signature.secondColor)
        requireView().tvSignatureSecondLine.text = gifPreferences.signature.secondLine

        // The preview's background is tinted with the configured backgroundColor, so the signature
        // is shown over that color.
        requireView().llSignaturePreview.gravity = gifPreferences.signature.gravity
        requireView().llSignaturePreview.backgroundTintList = ColorStateList.valueOf(gifPreferences.backgroundColor)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back is overridden here so that in the signature sub-screen it returns to the main view
        // instead of closing the dialog.
        return object: Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                if (inSignatureScreen) {
                    disableSignatureScreen()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_setup_gif, container)
    }

    override fun onDestroyView() {
        // This must run before super.onDestroyView, while the child fragment and its
        // preferenceScreen can still be reached through the lazy property.
        gifSignaturePrefFragment.preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(signatureChangeListener)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters: the visibility reset and the purchase check come before listeners are
        // wired. Assigning inVideoMode its own stored value syncs both tab buttons and the video
        // fragment with the saved mode.
        disableSignatureScreen()
        checkPurchases()
        setupSignaturePositionButtons()
        inVideoMode = gifPreferences.inVideoMode
        requireView().btnVideoTab.setOnClickListener {
            inVideoMode = true
        }

        requireView().btnGifTab.setOnClickListener {
            inVideoMode = false
        }

        // Returning true marks the click as handled.
        gifPrefFragment.findPreference<Preference>("gif_signature")!!.apply {
            setOnPreferenceClickListener {
                enableSignatureScreen()
                true
            }
        }

        // Long-pressing either color preference copies the other one's value onto it. For example,
        // a long-press on the second color sets it to the first color's current value. firstColor
        // is resolved first so that secondColor's listener can capture it, and firstColor's
        // listener is attached only once secondColor exists.
        val firstColor = gifSignaturePrefFragment.findPreference<ColorPreference>("gif_signature_first_color")!!
        val secondColor = gifSignaturePrefFragment.findPreference<ColorPreference>("gif_signature_second_color")!!.apply {
            setOnLongClickListener {
                this.value = firstColor.value
                true
            }
        }

        firstColor.apply {
            setOnLongClickListener {
                this.value = secondColor.value
                true
            }
        }

        requireView().btnBack.setOnClickListener {
            disableSignatureScreen()
        }

        requireView().btnBackBottom.setOnClickListener {
            disableSignatureScreen()
        }

        requireView().btnCancel.setOnClickListener {
            dismiss()
        }

        requireView().btnOk.setOnClickListener {
            // onSuccess runs after dismiss and receives inVideoMode read back from gifPreferences.
            dismiss()
            onSuccess(inVideoMode)
        }

        requireView().btnUnlockSettings.setOnClickListener {
            // Registers a result callback under the current request code, then opens the purchase screen
            val activityHelper = activity!!.activityHelper
            val callback: (Int, Intent?) -> Unit = { _, _ ->
                checkPurchases()
            }
            activityHelper._resultsMap[activityHelper._requestCounter] = callback
            AnkoInternals.internalStartActivityForResult(activityHelper.activity, BuyMeActivity::class.java,
                    activityHelper._requestCounter, arrayOf<Pair<String, Any?>>())
            // The counter moves on only after launch, so each purchase request gets its own code
            // in _resultsMap.
            activityHelper._requestCounter = activityHelper._requestCounter + 1
        }


        // The listener is registered on the signature fragment's SharedPreferences, and
        // onDestroyView removes it from the same object.
        gifSignaturePrefFragment.preferenceScreen.sharedPreferences.apply {
            registerOnSharedPreferenceChangeListener(signatureChangeListener)
        }
    }

    // All three nested fragments differ only in the XML resource they load. Both loading paths,
    // addPreferencesFromResource and setPreferencesFromResource, pass the freshly built screen to
    // Quarobex.translatePreferences. Over-scroll is turned off on each list.
    class VideoPreferencesFragment : PreferenceFragmentCompat() {
        override fun addPreferencesFromResource(preferencesResId: Int) {
            super.addPreferencesFromResource(preferencesResId)
            Quarobex.translatePreferences(activity, preferenceScreen, preferencesResId, null)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Because this goes through the overridden setPreferencesFromResource, the loaded
            // screen is also passed to translatePreferences.
            setPreferencesFromResource(R.xml.video_preferences, rootKey)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            listView.overScrollMode = View.OVER_SCROLL_NEVER
        }

        override fun setPreferencesFromResource(preferencesResId: Int, key: String?) {
            super.setPreferencesFromResource(preferencesResId, key)
            Quarobex.translatePreferences(activity, preferenceScreen, preferencesResId, key)
        }
    }

    class GifPreferencesFragment : PreferenceFragmentCompat() {
        override fun addPreferencesFromResource(preferencesResId: Int) {
            super.addPreferencesFromResource(preferencesResId)
            Quarobex.translatePreferences(activity, preferenceScreen, preferencesResId, null)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Because this goes through the overridden setPreferencesFromResource, the loaded
            // screen is also passed to translatePreferences.
            setPreferencesFromResource(R.xml.gif_preferences, rootKey)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            listView.overScrollMode = View.OVER_SCROLL_NEVER
        }

        override fun setPreferencesFromResource(preferencesResId: Int, key: String?) {
            super.setPreferencesFromResource(preferencesResId, key)
            Quarobex.translatePreferences(activity, preferenceScreen, preferencesResId, key)
        }
    }

    class GifSignaturePreferencesFragment : PreferenceFragmentCompat() {
        override fun addPreferencesFromResource(preferencesResId: Int) {
            super.addPreferencesFromResource(preferencesResId)
            Quarobex.translatePreferences(activity, preferenceScreen, preferencesResId, null)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Because this goes through the overridden setPreferencesFromResource, the loaded
            // screen is also passed to translatePreferences.
            setPreferencesFromResource(R.xml.gif_signature_preferences, rootKey)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            listView.overScrollMode = View.OVER_SCROLL_NEVER
        }

        override fun setPreferencesFromResource(preferencesResId: Int, key: String?) {
            super.setPreferencesFromResource(preferencesResId, key)
            Quarobex.translatePreferences(activity, preferenceScreen, preferencesResId, key)
        }
    }
}
