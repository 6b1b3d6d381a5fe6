/*
 * Wires flampack import and export into an activity. Import registers a result callback under the
 * helper's current request code and then opens the file chooser. When a result arrives, the
 * callback imports the picked file and reports the outcome in a toast. Export first writes the
 * pack to a cache zip and then hands that file to the shared export dialog.
 */
package com.veltevio.animator.export.flampack

import android.content.Intent
import android.util.Log
import com.veltevio.animator.R
import com.veltevio.animator.activity.FileChooserActivity
import com.veltevio.animator.dialog.showExportFileDialog
import com.veltevio.animator.model.Background
import com.veltevio.animator.model.Object
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.utils.SomeUsefulActivity
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

private const val TAG = "ImportExportDialogs"

fun SomeUsefulActivity.importFlampack(assetRepo: AssetRepo, onlySpines: Boolean = false, onSuccess: () -> Unit) {
    // The result code is ignored; a missing intent, URI or stream ends the callback without any
    // toast.
    val function: (Int, Intent?) -> Unit = { _, intent ->
        val stream = intent?.data?.let { contentResolver.openInputStream(it) }
        if (stream != null) {
            try {
                FlampackExport.importResourcePack(stream, assetRepo, onlySpines)
                toast(R.string.toast_done)
                onSuccess()
            } catch (e: Exception) {
                Log.e(TAG, "flampack import exception", e)
                longToast(getString(R.string.toast_flampack_import_error, e.message ?: ""))
            }
        }
    }
    // Register the result callback under the next request code, then open the file chooser
    activityHelper._resultsMap[activityHelper._requestCounter] = function
    AnkoInternals.internalStartActivityForResult(
        activityHelper.activity,
        FileChooserActivity::class.java,
        activityHelper._requestCounter,
        arrayOf<Pair<String, Any?>>()
    )
    // The counter is only advanced after launch, so the request code passed above matches the map
    // key.
    activityHelper._requestCounter++
}

fun SomeUsefulActivity.showExportFlampackDialog(
    assetRepo: AssetRepo,
    suggestedName: String,
    backgrounds: List<Background>,
    objects: List<Object>,
    spines: List<Spine>,
    onSuccess: () -> Unit,
) {
    // Every export writes to the same temp.zip in the cache directory.
    val file = assetRepo.repo.getCacheDir().resolve("temp.zip")
    FlampackExport.exportResourcePack(assetRepo, objects, backgrounds, spines, file)
    showExportFileDialog(
        file,
        suggestedName,
        "flampack",
        getString(R.string.dialog_export_flampack_title),
        getString(R.string.dialog_export_flampack_message),
        "application/flampack",
        onSuccess,
    )
}
