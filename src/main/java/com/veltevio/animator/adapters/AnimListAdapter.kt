/*
 * Binds the anims of an ObjectActivity to list rows, each with a name, a first-frame preview and
 * an options popup menu. Rows are read by position from an AnimSortedList that is given this
 * adapter, and the repos are read through the activity on each access. Menu actions rename an anim
 * after a duplicate-name check, remove it, export a sprite or a gif through a share chooser, or
 * build a spine and open its info screen. Tapping the preview opens the drawing activity for that
 * anim and reloads the preview when it returns.
 */
package com.veltevio.animator.adapters

import android.content.Intent
import android.graphics.drawable.PaintDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.veltevio.animator.R
import com.veltevio.animator.activity.ObjectActivity
import com.veltevio.animator.activity.SpineInfoActivity
import com.veltevio.animator.activity.drawing.DrawingActivity
import com.veltevio.animator.activity.drawing.DrawingSetup
import com.veltevio.animator.editors.drawUtils.CheckerBoard
import com.veltevio.animator.editors.drawUtils.GifSaver
import com.veltevio.animator.editors.drawUtils.SpriteSaver
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.SpineRepo
import com.veltevio.animator.utils.commonUtils.setFilePreview
import com.veltevio.animator.utils.commonUtils.toList
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.realmUtils.transaction
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivity

class AnimListAdapter(val activity: ObjectActivity) : RecyclerView.Adapter<AnimListAdapter.MyViewHolder>(){
    /**
     * This is the sorted store of the shown anims; getItemCount and onBindViewHolder both read
     * from it.
     */
    val anims = AnimSortedList(this)

    /**
     * Read through the activity on every access, so the adapter keeps no repo of its own.
     */
    val assetRepo: AssetRepo
        get() = activity.assetRepo
    val spineRepo: SpineRepo
        get() = activity.spineRepo

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tvName = holder.tvName
        val ivImage = holder.ivImage
        val anim = anims[position]
        tvName.text = anim.name

        // This is null when the anim has no frames or the first frame has no built image. The
        // preview is then empty and tapping it does nothing.
        val firstFrame = anim.frames.getOrNull(0)?.image?.builtImage

        val firstFrameFile = firstFrame?.getFile(assetRepo.assetsDir)
        if (firstFrameFile != null) ivImage.setFilePreview(firstFrameFile) else ivImage.setImageDrawable(null)

        holder.menu.setOnMenuItemClickListener { item ->
            when (item) {
                holder.menuRename -> activity.enterNameAlert("Enter anim name:", anim.name) { newName ->
                    val anyAnimWithTheSameName = anims.toList().any { it.name == newName }

                    if (anyAnimWithTheSameName){
                        Toast.makeText(activity, "Name $newName is already used.", Toast.LENGTH_SHORT).show()
                        // The callback's Boolean tells enterNameAlert whether the name was
                        // accepted: false on a duplicate, true after the rename.
                        false
                    } else{
                        // The name is written inside a Realm transaction on the anim before the
                        // row text and the list position are updated.
                        anim.transaction {
                            name = newName
                        }
                        tvName.text = newName
                        // The renamed anim then moves to its sorted place, so later lookups find it.
                        anims.updateItemAt(anims.toList().indexOf(anim), anim)
                        true
                    }
                }
                holder.menuRemove -> {
                    // The anim is removed from the sorted list first, then from the asset
                    // repository through removeAnim.
                    anims.remove(anim)
                    assetRepo.removeAnim(anim)
                }
                holder.menuExportSprite -> {
                    // The sprite image is built only when the anim is not already marked as saved.
                    // Either way, its file is then looked up under assetsDir.
                    if (!anim.spriteSaved){
                        SpriteSaver.saveSprite(anim, assetRepo)
                    }
                    val spriteFile = anim.spriteImageReq.getFile(assetRepo.assetsDir)

                    // If no sprite file exists, nothing is shared, but the click still counts as
                    // handled.
                    if (!spriteFile.exists()) return@setOnMenuItemClickListener true

                    val uri = FileProvider.getUriForFile(
                        activity,
                        "com.veltevio.animator.fileprovider",
                        spriteFile
                    )
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/png"
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    activity.startActivity(Intent.createChooser(intent, "Export Sprite"))
                }
                holder.menuExportGif -> {
                    // The gif path is in the repo cache directory and is named after the anim, so
                    // exporting another anim with the same name uses the same file.
                    val gif = activity.run { projectRepo.run { repo.getCacheDir().resolve("${anim.name}.gif") } }

                    GifSaver.saveGif(anim, gif, assetRepo)

                    val uri = FileProvider.getUriForFile(
                        activity,
                        "com.veltevio.animator.fileprovider",
                        gif
                    )
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/gif"
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    activity.startActivity(Intent.createChooser(intent, "Export Sprite"))
                }
                holder.menuSpineFromLayers -> {
                    val spine: Spine = spineRepo.createSpineFromAnim(anim)
                    // The updateSpines result mark is set on the activity before SpineInfoActivity
                    // is opened for the new spine's id.
                    activity.putResultMark("updateSpines")
                    activity.startActivity<SpineInfoActivity>(
                        "projectName" to activity.projectName,
                        "assetId" to spine.id)
                }
            }
            // Every matched item, and any unmatched item, returns true.
            true
        }

        ivImage.setOnClickListener {
            if (firstFrameFile != null) {
                val activityHelper = activity.activityHelper
                val drawingSetup = DrawingSetup(0L, activity.projectName, anim.drawConfigReq.id, anim.name, anim.id)
                // On return, the preview is reloaded from the same file, and the updateSpines mark
                // from the result intent is passed on.
                val onResult: (Int, Intent?) -> Unit = { resultCode, intent ->
                    ivImage.setFilePreview(firstFrameFile)
                    activity.passResultMark("updateSpines", intent)
                }
                // The result callback is registered under the request code used to start the drawing activity
                activityHelper._resultsMap[activityHelper._requestCounter] = onResult
                // Starts DrawingActivity for a result, using the current counter as the request
                // code. The counter is advanced afterwards, so the next request gets a new code.
                AnkoInternals.internalStartActivityForResult(
                    activityHelper.activity,
                    DrawingActivity::class.java,
                    activityHelper._requestCounter,
                    arrayOf("drawingSetup" to drawingSetup)
                )
                activityHelper._requestCounter = activityHelper._requestCounter + 1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.state_item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int = anims.size()

    /**
     * Each holder builds its own popup menu on the adapter's activity. The bind step identifies a
     * clicked item by comparing it with these stored MenuItems.
     */
    inner class MyViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val tvName: TextView = root.findViewById(R.id.tvName)
        val ivImage: ImageView = root.findViewById(R.id.ivImage)
        val btnOptions = root.findViewById<Button>(R.id.btnOptions)
        val menu = PopupMenu(activity, btnOptions)
        val menuRemove = menu.menu.add("Remove")
        val menuRename = menu.menu.add("Rename")
        val menuExportSprite = menu.menu.add("Export sprite")
        val menuExportGif = menu.menu.add("Export gif")
        val menuSpineFromLayers = menu.menu.add("Spine from layers")

        init {
            btnOptions.setOnClickListener {
                menu.show()
            }
        }
    }



    private val checkeredDrawable: PaintDrawable = CheckerBoard.createCheckeredDrawable()
}
