/*
 * Lists the plain files of the public Downloads folder and hands back the tapped one, with every
 * text going through Quarobex. attachBaseContext runs preconfigure and init before the context is
 * wrapped, so the base context the activity keeps is already the wrapped one. getResources and
 * getMenuInflater return wrapped objects built over what the superclass gives, and onDestroy
 * unregisters the activity from Quarobex before the superclass tears it down.
 */
package com.veltevio.animator.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MenuInflater
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity

import com.veltevio.animator.R
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl

import kotlinx.android.synthetic.main.activity_file_chooser.*

/**
 * Lists the files of the Downloads folder, where exports are saved; the picked file's Uri is the
 * result's data. Back gives no result.
 */
class FileChooserActivity : AppCompatActivity() {

    // The cached wrapper, paired with the hash of the Resources it was built over.
    private var quarobexResources: Resources? = null
    private var quarobexResourcesHash = 0

    override fun attachBaseContext(context: Context) {
        Quarobex.preconfigure(86400000, 14400000, 86400000, 14400000, 0, 300000, 2048, 262144, true, false)
        Quarobex.init(context, QuarobexImpl.getInstance(), "YOUR_QUAROBEX_APP_ID", "b:release")
        super.attachBaseContext(Quarobex.wrapContext(context, this))
    }

    override fun getResources(): Resources {
        val resources = super.getResources()
        // The wrapper is rebuilt only when the superclass hands back a Resources with another
        // hash; otherwise each call returns the same cached object.
        if (quarobexResources == null || quarobexResourcesHash != resources.hashCode()) {
            quarobexResources = Quarobex.wrapResources(resources)
            quarobexResourcesHash = resources.hashCode()
        }
        return quarobexResources!!
    }

    override fun getMenuInflater(): MenuInflater = Quarobex.wrapMenuInflater(this, super.getMenuInflater())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_chooser)

        // listFiles returns null when the folder can't be listed, so orEmpty turns that into an
        // empty list and the empty view shows.
        val files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
        // The names are mapped from the same sorted list, so a row's position indexes the matching
        // File in the click handler.
        lvFiles.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.name })
        lvFiles.emptyView = tvNoFiles
        lvFiles.setOnItemClickListener { _, _, position, _ ->
            // With the package set, the file Uri stays in this app (no FileUriExposedException).
            setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(files[position])).setPackage(packageName))
            finish()
        }
        btnBack.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        Quarobex.unregisterReceiver(this)
        super.onDestroy()
    }
}
