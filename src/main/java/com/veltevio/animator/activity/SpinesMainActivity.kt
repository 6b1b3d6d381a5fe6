/*
 * Shows the user's spines in one grid and the example spines in another, both read through one
 * AssetRepo over the project "SPINE_PROJECT". When examples are enabled, onCreate imports the
 * bundled pack at most once per pack name, then fills the examples grid. Adding, deleting and
 * importing spines change both the adapter list and the repo, and loadSpines refills the user grid
 * from the repo after an import and after returning from SpineInfoActivity. Selection mode swaps
 * the header rows, and the back button leaves it before leaving the activity. onDestroy closes the
 * project repo last.
 */
package com.veltevio.animator.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.MenuInflater
import android.view.ViewGroup
import android.widget.Toast

import com.veltevio.animator.R
import com.veltevio.animator.adapters.OnlySpineListAdapter
import com.veltevio.animator.export.flampack.FlampackExport
import com.veltevio.animator.export.flampack.importFlampack
import com.veltevio.animator.export.flampack.showExportFlampackDialog
import com.veltevio.animator.preferences.Preferences
import com.veltevio.animator.preferences.PurchasePreferences
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.setVisible
import com.veltevio.animator.utils.commonUtils.uniqueName
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.dialogUtils.fastAlert
import com.veltevio.animator.utils.dialogUtils.fastYesNoAlert
import com.veltevio.animator.utils.dialogUtils.rateAppDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl

import kotlinx.android.synthetic.main.activity_spines_main.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

/**
 * The launcher: the spines of the project "SPINE_PROJECT" and its example spines, each in a grid.
 */
class SpinesMainActivity : SomeUsefulActivity() {

    companion object {
        /** A pack in src/main/assets; a pack of another name is imported once more. */
        private const val EXAMPLES_FLAMPACK = "examples_1.flampack"
    }

    /**
     * Lazy, so the repo is first opened in onCreate through loadSpines; onDestroy closes its
     * projectRepo.
     */
    val assetRepo by lazy { AssetRepo(ProjectRepo(repo, "SPINE_PROJECT")) }
    private val preferences by lazy { Preferences(this) }
    private lateinit var spinesAdapter: OnlySpineListAdapter
    private lateinit var examplesAdapter: OnlySpineListAdapter

    /**
     * Cached wrapped Resources, plus the hash of the Resources it was built over.
     */
    private var quarobexResources: Resources? = null
    private var quarobexResourcesHash = 0

    override fun attachBaseContext(context: Context) {
        Quarobex.preconfigure(86400000, 14400000, 86400000, 14400000, 0, 300000, 2048, 262144, true, false)
        Quarobex.init(context, QuarobexImpl.getInstance(), "YOUR_QUAROBEX_APP_ID", "b:release")
        super.attachBaseContext(Quarobex.wrapContext(context, this))
    }

    override fun getResources(): Resources {
        val resources = super.getResources()
        // A new wrapper is built only when super returns a Resources with a different hash;
        // otherwise the cached one is reused.
        if (quarobexResources == null || quarobexResourcesHash != resources.hashCode()) {
            quarobexResources = Quarobex.wrapResources(resources)
            quarobexResourcesHash = resources.hashCode()
        }
        return quarobexResources!!
    }

    override fun getMenuInflater(): MenuInflater = Quarobex.wrapMenuInflater(this, super.getMenuInflater())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spines_main)

        // The adapters find their grids in the content view, so they are made after it is set.
        spinesAdapter = OnlySpineListAdapter(this, false)
        examplesAdapter = OnlySpineListAdapter(this, true)
        rvSpines.adapter = spinesAdapter
        rvSpineExamples.adapter = examplesAdapter
        // The user grid is filled before the examples are imported, and importing with onlySpines
        // and exampleMode leaves it unchanged.
        loadSpines()

        // The header and the grid both follow the same preference, so they hide together.
        tvExamples.setVisible(preferences.showExamples)
        rvSpineExamples.setVisible(preferences.showExamples)
        if (preferences.showExamples) {
            // The name is stored only after importResourcePack returns, so an import that throws
            // is tried again on the next start.
            if (preferences.loadedExamplesFlampackName != EXAMPLES_FLAMPACK) {
                assets.open(EXAMPLES_FLAMPACK).use {
                    FlampackExport.importResourcePack(it, assetRepo, onlySpines = true, skipExisting = true, exampleMode = true)
                }
                preferences.loadedExamplesFlampackName = EXAMPLES_FLAMPACK
            }
            // Added after the import, so spines the pack has just brought in appear.
            examplesAdapter.spines.addAll(assetRepo.exampleSpines)
        }

        btnSettings.setOnClickListener { startActivity<SettingsActivity>() }
        btnImportRes.setOnClickListener {
            importFlampack(assetRepo, onlySpines = true) { loadSpines() }
        }
        fabAddSpine.setOnClickListener {
            val validName = assetRepo.notExampleSpines.map { it.name }.uniqueName("spine")
            enterNameAlert(R.string.alert_enter_spine_name, validName) { name ->
                if (!assetRepo.isAssetNameUnique(name)) {
                    Toast.makeText(this, getString(R.string.toast_name_already_used, name), Toast.LENGTH_SHORT).show()
                    return@enterNameAlert false
                }
                openNewSpine(name, false)
                true
            }
        }
        btnDeleteSelected.setOnClickListener { deleteSelectedSpines() }
        btnExportSelected.setOnClickListener {
            // Copied before the dialog opens; the first selected spine's name is passed as the
            // export's default name.
            val selected = spinesAdapter.selectedSpines.toList()
            if (selected.isNotEmpty()) {
                showExportFlampackDialog(assetRepo, selected[0].name, listOf(), listOf(), selected) {
                    enableSelectionMode(false)
                }
            }
        }

        // Skipped when the activity is recreated from saved state, so neither dialog shows again.
        if (savedInstanceState == null) {
            if (preferences.suggestTutorial) {
                // Offered once; resetting the examples in the settings offers it again.
                preferences.suggestTutorial = false
                fastYesNoAlert(R.string.alert_start_tutorial) {
                    openNewSpine(assetRepo.notExampleSpines.map { it.name }.uniqueName("spine"), true)
                }
            } else {
                rateAppDialog(appearsSometimes = true)
            }
        }
    }

    private fun loadSpines() {
        // Clearing first means repeated calls replace the list rather than append duplicates.
        spinesAdapter.spines.clear()
        spinesAdapter.spines.addAll(assetRepo.notExampleSpines)
    }

    private fun openNewSpine(name: String, isTutorial: Boolean) {
        // The spine exists in the repo and in the grid before SpineInfoActivity opens with its id.
        val spine = assetRepo.createSpineObject(name)
        spinesAdapter.spines.add(spine)
        // The grid is reloaded on return, so the new spine's preview shows.
        activityHelper.startForResult(Intent(this, SpineInfoActivity::class.java).putExtra("projectName", "SPINE_PROJECT")
                .putExtra("assetId", spine.id).putExtra("isTutorial", isTutorial)) { _, _ -> loadSpines() }
    }

    /**
     * Unless ads are bought away, shows an ad with the given probability.
     */
    fun showAds(probability: Double) {
        // Math.random returns a value in [0, 1), so probability 1.0 always shows the ad, 0.0 never
        // does, and 0.3 shows it on about 30% of calls.
        if (PurchasePreferences(this).removedAds || Math.random() >= probability) return
        adsHelper.initialize()
        val adView = AdView(this, null)
        adView.loadAd(AdRequest.Builder().build())
        Dialog(this).apply { setContentView(adView, ViewGroup.LayoutParams(dip(300), dip(250))) }.show()
    }

    private fun deleteSelectedSpines() {
        val selected = spinesAdapter.selectedSpines.toList()
        if (selected.isEmpty()) return
        // The count is passed twice, once to pick the plural form and once as the format argument;
        // in English 1 picks the one form and 3 the other form, printing "3".
        fastAlert(resources.getQuantityString(R.plurals.alert_delete_spines, selected.size, selected.size)) {
            // Out of the list first: the list compares ids, which a deleted spine no longer has.
            selected.forEach {
                spinesAdapter.spines.remove(it)
                assetRepo.removeSpine(it)
            }
            enableSelectionMode(false)
        }
    }

    /**
     * Switches the header rows and the adapter together, so the header always matches the
     * adapter's selection state.
     */
    fun enableSelectionMode(enable: Boolean) {
        llHeaderSelection.setVisible(enable)
        llHeaderCommon.setVisible(!enable)
        spinesAdapter.enableSelectionMode(enable)
    }

    override fun onBackPressed() {
        // Back first leaves selection mode; only a press outside it leaves the activity.
        if (spinesAdapter.selectionEnabled) {
            enableSelectionMode(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Unregistering and closing the repo happen before super.onDestroy.
        Quarobex.unregisterReceiver(this)
        assetRepo.projectRepo.close()
        super.onDestroy()
    }
}
