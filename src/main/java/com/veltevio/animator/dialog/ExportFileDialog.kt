/*
 * Shows an exported file in a modal dialog, previews it when its extension is gif, png, jpg or
 * mp4, and offers two ways out. Saving copies the file into the public Downloads folder under a
 * name that is not yet taken, while sharing copies it into the host's cache directory and sends it
 * through a chooser. Either action dismisses the dialog and then runs onSuccess. Callers reach the
 * dialog through the extension functions at the end, which pass the calling activity in as
 * hostActivity.
 */
package com.veltevio.animator.dialog

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.veltevio.animator.R
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.logError
import com.veltevio.animator.utils.commonUtils.setInvisible
import com.veltevio.animator.utils.commonUtils.setVisible
import java.io.File

/**
 * The defaults give the no-argument constructor that the system recreates a fragment with; a
 * recreated dialog has lost its caller's action and closes.
 */
class ExportFileDialog(
    val hostActivity: SomeUsefulActivity? = null,
    val internalFile: File = File(""),
    val suggestedName: String = "",
    val extension: String = "",
    val heading: String = "Export file",
    val message: String? = null,
    val shareType: String = "*/*",
    val onSuccess: () -> Unit = {}
) : DialogFragment() {

    // Tells the media scanner about a copied file so gallery apps can list it, passing no MIME
    // types and no completion callback.
    private fun callGalleryScanner(file: File) =
        MediaScannerConnection.scanFile(hostActivity, arrayOf(file.toString()), null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_export_file, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back presses and outside touches no longer close the dialog, so only the buttons or a
        // dismiss call end it.
        isCancelable = false
        // The message view is made visible and filled only when a message was passed.
        message?.let {
            requireView().findViewById<TextView>(R.id.tvMessage).setVisible()
            requireView().findViewById<TextView>(R.id.tvMessage).text = it
        }
        requireView().findViewById<EditText>(R.id.etFileName).setText(suggestedName)
        requireView().findViewById<TextView>(R.id.tvHeading).text = heading
        // Cancel closes the dialog without calling onSuccess.
        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }
        // A missing source file closes the dialog before any preview is loaded or the save and
        // share listeners are attached.
        if (!internalFile.exists()) {
            logError("ExportFileDialog: file not exists: ${internalFile.absolutePath}")
            dismiss()
            return
        }
        // Any other extension leaves the preview views untouched.
        when (extension) {
            "gif" -> {
                requireView().findViewById<ImageView>(R.id.ivPreview).setVisible()
                // Both Glide caches are skipped, so the preview is decoded from the file's current
                // contents.
                Glide.with(this).asGif()
                    .load(internalFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(requireView().findViewById(R.id.ivPreview))
            }

            "png", "jpg" -> {
                requireView().findViewById<ImageView>(R.id.ivPreview).setVisible()
                Glide.with(this)
                    .load(internalFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(requireView().findViewById(R.id.ivPreview))
            }

            "mp4" -> {
                // The container stays invisible but keeps its layout space until 150 ms after the
                // video is prepared.
                requireView().findViewById<FrameLayout>(R.id.flVideoPreviewContainer).setInvisible()
                requireView().findViewById<VideoView>(R.id.videoPreview)
                    .setVideoPath(internalFile.absolutePath)
                requireView().findViewById<VideoView>(R.id.videoPreview).setOnPreparedListener { mp ->
                    mp.isLooping = true
                    // The view is gone when the dialog closed within the delay.
                    requireView().findViewById<FrameLayout>(R.id.flVideoPreviewContainer)
                        .postDelayed({
                            view?.findViewById<FrameLayout>(R.id.flVideoPreviewContainer)?.setVisible()
                        }, 150)
                }
                requireView().findViewById<VideoView>(R.id.videoPreview).start()
            }
        }
        requireView().findViewById<Button>(R.id.btnSaveToDownloads).setOnClickListener {
            // The copy runs only inside the permission callback that requestWritePermission
            // invokes.
            hostActivity!!.requestWritePermission {
                val externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // When Downloads is missing or not writable, a toast is shown and the dialog stays
                // open.
                if (externalDir == null || !externalDir.canWrite()) {
                    Toast.makeText(requireActivity(), R.string.toast_save_to_downloads_failure, Toast.LENGTH_LONG).show()
                    return@requestWritePermission
                }
                val baseName = requireView().findViewById<EditText>(R.id.etFileName).text.toString()
                var fileName = "$baseName.$extension"
                var idx = 1
                // Append a counter until the name is not taken yet
                while (externalDir.resolve(fileName).exists()) {
                    fileName = "$baseName($idx).$extension"
                    idx++
                }
                val file = externalDir.resolve(fileName)
                internalFile.copyTo(file, overwrite = true)
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.toast_file_saved_successfully, file.absolutePath),
                    Toast.LENGTH_LONG
                ).show()
                // Only the four previewable media types are handed to the scanner.
                if (extension in listOf("gif", "png", "jpg", "mp4")) callGalleryScanner(file)
                // The dialog is dismissed first, and onSuccess runs afterwards.
                dismiss()
                onSuccess()
            }
        }
        requireView().findViewById<Button>(R.id.btnShare).setOnClickListener {
            // Sharing copies the file into the cache directory under the typed name, overwriting
            // any earlier copy with that name.
            val fileToShare = hostActivity!!.repo.getCacheDir().resolve(
                "${requireView().findViewById<EditText>(R.id.etFileName).text}.$extension"
            )
            internalFile.copyTo(fileToShare, overwrite = true)
            // The authority must match a FileProvider declared in the manifest whose paths include
            // this cache directory, or getUriForFile throws.
            val photoURI = FileProvider.getUriForFile(
                hostActivity, "com.veltevio.animator.fileprovider", fileToShare
            )
            // shareType becomes the intent's MIME type, and heading titles the chooser.
            Intent(Intent.ACTION_SEND).apply {
                type = shareType
                putExtra(Intent.EXTRA_STREAM, photoURI)
            }.also {
                hostActivity!!.startActivity(Intent.createChooser(it, heading))
            }
            dismiss()
            onSuccess()
        }
    }
}

/**
 * Builds the dialog with this activity as its host and shows it under the tag export_file_dialog.
 */
fun SomeUsefulActivity.showExportFileDialog(
    file: File,
    suggestedName: String,
    extension: String,
    heading: String,
    message: String? = null,
    shareType: String = "*/*",
    onSuccess: () -> Unit = {}
) {
    ExportFileDialog(
        this, file, suggestedName, extension, heading, message, shareType, onSuccess
    ).show(this.supportFragmentManager, "export_file_dialog")
}

/**
 * Fixes the extension to gif, the title, and the image/gif share type.
 */
fun SomeUsefulActivity.showExportGifDialog(file: File, suggestedName: String) = this.showExportFileDialog(
    file,
    suggestedName,
    "gif",
    getString(R.string.dialog_export_gif_title),
    shareType = "image/gif"
)

/**
 * Images are always exported as png, so the jpg preview branch is not reached from here.
 */
fun SomeUsefulActivity.showExportImageDialog(file: File, suggestedName: String) = this.showExportFileDialog(
    file,
    suggestedName,
    "png",
    getString(R.string.dialog_export_image_title),
    shareType = "image/png"
)

/**
 * Uses the mp4 extension, which selects the looping video preview.
 */
fun SomeUsefulActivity.showExportVideoDialog(file: File, suggestedName: String) = this.showExportFileDialog(
    file,
    suggestedName,
    "mp4",
    getString(R.string.dialog_export_mp4_title),
    shareType = "video/mp4"
)
