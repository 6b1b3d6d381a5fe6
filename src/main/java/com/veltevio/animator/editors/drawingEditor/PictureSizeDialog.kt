/*
 * Shows an alert that asks for a picture size. The user either types a width and height, picks one
 * from a preset spinner, or, if allowed, imports a gallery image. The view references are captured
 * while the Anko builder runs, and listeners are attached to them once the dialog is shown. Both
 * exits report through onSuccess: typed sizes pass a null bitmap, and imports pass the image and
 * its own size.
 */
package com.veltevio.animator.editors.drawingEditor

import android.graphics.Bitmap
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.veltevio.animator.R
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.dialogUtils.nonClosingPositiveButton
import com.veltevio.animator.utils.importUtils.importImage
import org.jetbrains.anko.alert
import org.jetbrains.anko.button
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.positiveButton
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.spinner
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

fun showPictureSizeDialog(activity: SomeUsefulActivity,
					  allowImportFromGallery: Boolean = true,
					  onSuccess: (w: Int, h: Int, bitmap: Bitmap?) -> Unit
) {
  // These start as null and are assigned inside the builder, so the spinner listener and the
  // positive button reach the fields through them.
  var etWidth: EditText? = null
  var etHeight: EditText? = null
  var spinner: Spinner? = null
  var importButton: Button? = null
  // Each entry is parsed by splitting on "x", so it must stay in the form width x height with no
  // spaces.
  val predefinedSizes: Array<String> = arrayOf("1000x1000",
											   "3000x1000",
											   "5000x1000",
											   "500x500",
											   "300x300",
											   "900x300"
  )

  val dialog = activity.alert(R.string.alert_select_picture_resolution) {
	customView {
	  verticalLayout {
		val edgePadding = dip(16)
		setPadding(edgePadding,edgePadding,edgePadding,edgePadding)
		// When import is disabled, importButton stays null and the click listener set up after
		// show is skipped.
		if (allowImportFromGallery){
		  importButton = button {
			// Icon
			setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_background, 0)
			// Padding
			val edgePadding = dip(8)
			setPadding(edgePadding, edgePadding, edgePadding, edgePadding)
			// Elevation
			elevation = 0f
			// Icon padding
			compoundDrawablePadding = dip(8)
			// BG
			background = activity.getDrawable(R.drawable.bg_import_image_button)
			// Text
			setText(R.string.alert_load_image_from_gallery_button)
			layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
		  }
		}

		linearLayout {

		  textView(R.string.alert_predefined_image_size)
		  spinner = spinner {
			val spinnerAdapter =
				ArrayAdapter(context, android.R.layout.simple_spinner_item, predefinedSizes)
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			adapter = spinnerAdapter
			onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
			  override fun onItemSelected(
				  parent: AdapterView<*>?,
				  view: View?,
				  position: Int,
				  id: Long
			  ) {
				// Choosing a preset copies its two parts into the width and height fields.
				val newSize = (predefinedSizes[position].split("x"))
				etWidth?.setText(newSize[0])
				etHeight?.setText(newSize[1])
				(view as TextView).text = null
			  }
			  override fun onNothingSelected(parent: AdapterView<*>?) {}
			}
		  }

		}
		linearLayout {
		  textView {
			setText(R.string.alert_image_width)
			rightPadding = dip(8)
		  }
		  etWidth = editText {
			inputType = InputType.TYPE_CLASS_NUMBER
			width = dip(100)
		  }
		}

		linearLayout {
		  textView {
			setText(R.string.alert_image_height)
			rightPadding = dip(8)
		  }
		  etHeight = editText {
			inputType = InputType.TYPE_CLASS_NUMBER
			width = dip(100)
		  }
		}

		// This runs after both text fields exist, so the first preset can fill them.
		spinner?.setSelection(0)
	  }
	}
	// The empty handler only creates the button. Its real check is installed after show through
	// nonClosingPositiveButton.
	positiveButton(android.R.string.yes) {}
  } .show()

  importButton?.setOnClickListener {
    // The width and height are taken from the imported bitmap, not from the text fields.
    activity.importImage {
      dialog.dismiss()
      onSuccess(it.width, it.height, it)
    }
  }


  // The block yields false when either field is empty or not a whole number, and true after
  // calling onSuccess with a null bitmap. A value of 0 passes this check.
  dialog.nonClosingPositiveButton {
	val w = etWidth?.text?.toString()?.toIntOrNull()
	val h = etHeight?.text?.toString()?.toIntOrNull()
	if (w == null || h == null) {
	  false
	} else {
	  onSuccess(w, h, null)
	  true
	}
  }
}
