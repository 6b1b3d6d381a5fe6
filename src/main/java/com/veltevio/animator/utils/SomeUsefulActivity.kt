package com.veltevio.animator.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.veltevio.animator.MyApplication
import com.veltevio.animator.purchases.AdsHelper
import com.veltevio.animator.repository.Repository

/**
 * Base of the app's screens: the repository, results of started activities, the write permission
 * and the result marks that tell the caller which lists to reload.
 */
open class SomeUsefulActivity : AppCompatActivity() {
    val repo: Repository
        get() = MyApplication.get().repo

    val activityHelper = ActivityHelper(this)

    val adsHelper by lazy { AdsHelper(this) }

    protected val resultMarks = Intent()

    private var onWritePermissionGranted: (() -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs onGranted at once when writing to shared storage needs no permission or has it,
     * otherwise once the user grants it.
     */
    fun requestWritePermission(onGranted: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            onGranted()
        } else {
            onWritePermissionGranted = onGranted
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != WRITE_PERMISSION_REQUEST) return
        val onGranted = onWritePermissionGranted
        onWritePermissionGranted = null
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) onGranted?.invoke()
    }

    /**
     * Returns RESULT_OK with the boolean extra mark = true, together with the marks put before.
     */
    fun putResultMark(mark: String) {
        setResult(Activity.RESULT_OK, resultMarks.putExtra(mark, true))
    }

    /**
     * Hands a mark that a started activity returned on to this activity's caller.
     */
    fun passResultMark(mark: String, data: Intent?) {
        if (data?.getBooleanExtra(mark, false) == true) putResultMark(mark)
    }

    companion object {
        private const val WRITE_PERMISSION_REQUEST = 1
    }
}
