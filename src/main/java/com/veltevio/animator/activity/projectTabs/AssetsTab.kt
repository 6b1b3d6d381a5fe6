/*
 * Runs the assets tab of the project screen. It binds three lists (backgrounds, objects, spines)
 * to their adapters and fills them from activity.assetRepo. It also wires the add-asset buttons,
 * the selection header buttons (delete, export, select all), the import button and the collapsible
 * list headers. New backgrounds and objects come back through an activity-result callback, while
 * spines are created right after a name prompt. Selection lives in each adapter's selectedAssets;
 * delete and export act on those sets and then leave selection mode. Whether each list is shown is
 * read from and saved to projectRepo.projectSettings.
 */
package com.veltevio.animator.activity.projectTabs

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltevio.animator.R
import com.veltevio.animator.activity.BackgroundActivity
import com.veltevio.animator.activity.ObjectActivity
import com.veltevio.animator.activity.ProjectActivity
import com.veltevio.animator.activity.SpineInfoActivity
import com.veltevio.animator.adapters.AssetListAdapter
import com.veltevio.animator.adapters.BackgroundListAdapter
import com.veltevio.animator.adapters.ObjectListAdapter
import com.veltevio.animator.adapters.SpineListAdapter
import com.veltevio.animator.export.flampack.importFlampack
import com.veltevio.animator.export.flampack.showExportFlampackDialog
import com.veltevio.animator.model.Asset
import com.veltevio.animator.model.Background
import com.veltevio.animator.model.Object
import com.veltevio.animator.utils.commonUtils.isVisible
import com.veltevio.animator.utils.commonUtils.setClosedOnTouchOutsideAndExpand
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setVisible
import com.veltevio.animator.utils.commonUtils.toList
import com.veltevio.animator.utils.commonUtils.uniqueName
import com.veltevio.animator.utils.dialogUtils.enterNameAlert

import kotlinx.android.synthetic.main.activity_project.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivity

/**
 * All wiring runs in init through the activity's synthetic view properties, so the activity's
 * layout must already be set when this tab is constructed.
 */
class AssetsTab(val activity: ProjectActivity) : ProjectActivityTab {

    /**
     * A getter, so every use reads activity.projectRepo afresh instead of keeping the first value.
     */
    val projectRepo get() = activity.projectRepo

    /**
     * Each adapter gets this tab, and each one owns both its asset list and its selectedAssets
     * set.
     */
    val backgroundsAdapter = BackgroundListAdapter(this)
    val objectsAdapter = ObjectListAdapter(this)
    val spinesAdapter = SpineListAdapter(this)

    init {
        activity.rvBackgrounds.layoutManager = LinearLayoutManager(activity)
        activity.rvBackgrounds.adapter = backgroundsAdapter
        activity.rvObjects.layoutManager = LinearLayoutManager(activity)
        activity.rvObjects.adapter = objectsAdapter
        activity.rvSpines.layoutManager = LinearLayoutManager(activity)
        activity.rvSpines.adapter = spinesAdapter

        // Lists get their adapters first, then are filled from the repository.
        updateAssetsContent()

        activity.fabAddAsset.apply {
            setClosedOnTouchOutsideAndExpand()

            activity.fabBackground.setOnClickListener {
                // The menu closes without animation before the editor activity is launched.
                activity.fabAddAsset.close(false)
                // The type arguments choose which editor to open and which asset type comes back;
                // the lambda turns the returned id into the repository object.
                createAsset<BackgroundActivity, Background>(backgroundsAdapter) { id ->
                    activity.assetRepo.findBackgroundById(id)
                }
            }


            activity.fabObject.setOnClickListener {
                activity.fabAddAsset.close(false)
                createAsset<ObjectActivity, Object>(objectsAdapter) { id ->
                    activity.assetRepo.findObjectById(id)
                }
            }

            activity.fabSpineObject.setOnClickListener {
                activity.fabAddAsset.close(false)
                // The suggested name is built only from names in the spine list, so the
                // repository-wide uniqueness check below still decides.
                val validName = spinesAdapter.assets.toList().map(Asset::name).uniqueName("spine")

                activity.enterNameAlert("Enter spine name:", validName) { name ->
                    if (!activity.assetRepo.isAssetNameUnique(name)) {
                        Toast.makeText(activity, "Name $name is already used.", Toast.LENGTH_SHORT).show()
                        // The lambda's Boolean result tells enterNameAlert whether the entered
                        // name was accepted.
                        return@enterNameAlert false // Not Ok
                    } else {
                        val spineObject = activity.assetRepo.createSpineObject(name)
                        // The spine is added to the list before SpineInfoActivity opens, and that
                        // activity is started without a result, so nothing refreshes the list when
                        // it closes.
                        spinesAdapter.assets.add(spineObject)
                        activity.startActivity<SpineInfoActivity>(
                                "projectName" to activity.projectName,
                                "assetId" to spineObject.id)
                    }
                    return@enterNameAlert true // Ok
                }
            }
        }

        activity.btnDeleteSelected.setOnClickListener {
            deleteSelectedAssets()
        }

        activity.btnExportSelected.setOnClickListener {
            exportSelectedAssets()
        }

        activity.btnSelectAll.setOnClickListener {
            val selectedBackgrounds = backgroundsAdapter.selectedAssets
            val selectedObjects = objectsAdapter.selectedAssets
            val selectedSpines = spinesAdapter.selectedAssets

            // Acts as a toggle. For example, if 2 of 3 backgrounds are selected, the test is false
            // and every list is fully selected. If all three lists are empty, 0 == 0 holds
            // everywhere and the clear branch runs, changing nothing.
            val isAllSelected = selectedBackgrounds.size == backgroundsAdapter.assets.size()
                    && selectedObjects.size == objectsAdapter.assets.size()
                    && selectedSpines.size == spinesAdapter.assets.size()

            if (isAllSelected) {
                selectedBackgrounds.clear()
                selectedObjects.clear()
                selectedSpines.clear()
            } else {
                selectedBackgrounds.addAll(backgroundsAdapter.assets.toList())
                selectedObjects.addAll(objectsAdapter.assets.toList())
                selectedSpines.addAll(spinesAdapter.assets.toList())
            }

            // Only selection changed, not the items, so all three lists are redrawn to update
            // their selection state.
            backgroundsAdapter.notifyDataSetChanged()
            objectsAdapter.notifyDataSetChanged()
            spinesAdapter.notifyDataSetChanged()
        }

        activity.btnImportRes.setOnClickListener {
            // Once the import finishes, all three lists are reloaded from the repository.
            activity.importFlampack(activity.assetRepo) {
                updateAssetsContent()
            }
        }

        setupHidingAssets()
    }

    /**
     * Stores a result callback in activityHelper._resultsMap under the current _requestCounter,
     * launches T with that same number as request code, then increments the counter. The map key
     * must equal the request code, so the increment has to come after both steps. reified is
     * needed for T::class.java, and crossinline because onIdReceived is called inside the stored
     * callback.
     */
    private inline fun <reified T : Activity, A : Asset> createAsset(assetAdapter: AssetListAdapter<A>, crossinline onIdReceived: (id: Long) -> A) {
        val activityHelper = activity.activityHelper
        val params = arrayOf<Pair<String, Any?>>("projectName" to activity.projectName, "createNew" to true)

        // The result callback is registered under the request code used for the launch
        activityHelper._resultsMap[activityHelper._requestCounter] = { resultCode: Int, data: Intent? ->
            var createdAsset: A? = null

            val createdId = data?.getLongExtra("createdId", -1L) ?: -1L
            if (createdId != -1L) {
                // Only the createdId extra is checked, not resultCode; a missing intent or extra
                // gives -1, and then nothing is added.
                createdAsset = onIdReceived(createdId)
                assetAdapter.assets.add(createdAsset)
            }

            updateAssetsIfNeed(data)
        }
        // createNew = true and the project name are passed as extras to the editor activity.
        AnkoInternals.internalStartActivityForResult(activityHelper.activity, T::class.java,
                activityHelper._requestCounter, params)
        activityHelper._requestCounter++
    }

    /**
     * With nothing selected it returns with no dialog. For example, 1 background and 2 spines give
     * "Delete 3 assets?", while exactly one gives "asset?".
     */
    private fun deleteSelectedAssets() {
        val selectedBackgrounds = backgroundsAdapter.selectedAssets
        val selectedObjects = objectsAdapter.selectedAssets
        val selectedSpines = spinesAdapter.selectedAssets

        val allItemsCount = selectedBackgrounds.size + selectedObjects.size + selectedSpines.size

        if (allItemsCount == 0) {
            return
        }

        activity.alert {
            message = "Delete $allItemsCount" + if (allItemsCount > 1) " assets?" else " asset?"

            negativeButton(android.R.string.cancel) {  }

            positiveButton(android.R.string.yes) {
                // Each asset is removed from both the adapter's list and the repository; the loop
                // walks the selected set, not the list being changed.
                selectedBackgrounds.forEach {
                    backgroundsAdapter.assets.remove(it)
                    activity.assetRepo.removeBackground(it)
                }

                selectedObjects.forEach {
                    objectsAdapter.assets.remove(it)
                    activity.assetRepo.removeObject(it)
                }

                selectedSpines.forEach {
                    spinesAdapter.assets.remove(it)
                    activity.assetRepo.removeSpine(it)
                }

                // Only confirming leaves selection mode; cancel keeps the current selection.
                enableSelectionMode(false)
            }
        }.show()

    }

    /**
     * Copies of the selected sets go to the export dialog, and selection mode ends only in the
     * dialog's completion callback.
     */
    private fun exportSelectedAssets() {
        val selectedBackgrounds = backgroundsAdapter.selectedAssets
        val selectedObjects = objectsAdapter.selectedAssets
        val selectedSpines = spinesAdapter.selectedAssets

        val allItemsCount = selectedBackgrounds.size + selectedObjects.size + selectedSpines.size

        if (allItemsCount == 0) {
            return
        }

        activity.showExportFlampackDialog(activity.assetRepo,
                activity.projectName,
                selectedBackgrounds.toList(),
                selectedObjects.toList(),
                selectedSpines.toList()) {
            enableSelectionMode(false)
        }
    }

    private fun setupHidingAssets() {
        val settings = projectRepo.projectSettings

        // Shows or hides the list and sets the header's right-hand arrow: pointing down when open,
        // up when collapsed.
        fun setVisibility(tv: TextView, rv: RecyclerView, visible: Boolean) {
            rv.setVisible(visible)
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (visible) R.drawable.ic_down_triangle else R.drawable.ic_up_triangle, 0)
        }

        fun changeAndSave(tv: TextView, rv: RecyclerView, settingsName: String) {
            // A hidden list can always be reopened, but a visible list with zero items cannot be
            // collapsed. A missing adapter gives null != 0, which allows the toggle.
            if (!rv.isVisible || rv.adapter?.itemCount != 0) {
                setVisibility(tv, rv, !rv.isVisible)
                // The value stored is read back from the view after the toggle and saved right
                // away.
                projectRepo.projectSettings.put(settingsName, rv.isVisible)
                projectRepo.saveProjectSettings()
            }
        }

        // Lists whose key is missing from the settings start visible.
        val backVisible = settings.optBoolean("backgroundListVisible", true)
        val objVisible = settings.optBoolean("objectListVisible", true)
        val spineVisible = settings.optBoolean("spineListVisible", true)

        setVisibility(activity.tvBackgrounds, activity.rvBackgrounds, backVisible)
        setVisibility(activity.tvObjects, activity.rvObjects, objVisible)
        setVisibility(activity.tvSpines, activity.rvSpines, spineVisible)

        activity.tvBackgrounds.setOnClickListener {
            changeAndSave(activity.tvBackgrounds, activity.rvBackgrounds, "backgroundListVisible")
        }
        activity.tvObjects.setOnClickListener {
            changeAndSave(activity.tvObjects, activity.rvObjects, "objectListVisible")
        }
        activity.tvSpines.setOnClickListener {
            changeAndSave(activity.tvSpines, activity.rvSpines, "spineListVisible")
        }
    }

    /**
     * Swaps the selection header and the common header, and switches all three adapters together.
     */
    override fun enableSelectionMode(enable: Boolean) {
        activity.llHeaderAssetsSelection.setVisible(enable)
        activity.llHeaderCommon.setVisible(!enable)

        backgroundsAdapter.enableSelectionMode(enable)
        objectsAdapter.enableSelectionMode(enable)
        spinesAdapter.enableSelectionMode(enable)
    }

    /**
     * Reads only the backgrounds adapter; this is only correct because enableSelectionMode always
     * switches all three adapters at once.
     */
    override fun getSelectionEnabled(): Boolean = backgroundsAdapter.selectionEnabled

    override fun setGone() {
        activity.llAssets.setGone()
        activity.btnImportRes.setGone()

        // The add menu is closed so it is not left open while another tab is shown.
        activity.fabAddAsset.close(false)
    }

    override fun setVisible() {
        activity.llAssets.setVisible()
        activity.btnImportRes.setVisible()
    }

    fun updateAssetsContent() {
        updateBackgroundsContent()
        updateObjectsContent()
        updateSpinesContent()
    }

    /**
     * A null intent does nothing; each boolean extra that is true reloads just its own list.
     */
    fun updateAssetsIfNeed(resultIntent: Intent?) {
        if (resultIntent == null) return

        if (resultIntent.getBooleanExtra("updateBackgrounds", false))
            updateBackgroundsContent()

        if (resultIntent.getBooleanExtra("updateObjects", false))
            updateObjectsContent()

        if (resultIntent.getBooleanExtra("updateSpines", false))
            updateSpinesContent()
    }

    /**
     * Replaces the list with every background now in the repository.
     */
    fun updateBackgroundsContent() {
        backgroundsAdapter.assets.clear()
        backgroundsAdapter.assets.addAll(activity.assetRepo.allBackgrounds)
    }

    fun updateObjectsContent() {
        objectsAdapter.assets.clear()
        objectsAdapter.assets.addAll(activity.assetRepo.allObjects)
    }

    fun updateSpinesContent() {
        spinesAdapter.assets.clear()
        // Fills the list from notExampleSpines, so spines left out of that collection never appear
        // here.
        spinesAdapter.assets.addAll(activity.assetRepo.notExampleSpines)
    }
}
