/*
 * Lists the layers of the drawing surface's current image container in a RecyclerView inside a
 * bottom sheet, with per-row rename, select, remove, duplicate and visibility toggles, plus
 * drag-to-reorder that becomes a merge when the drag nearly stops over another row. Each edit
 * first changes the ImageContainer, then notifies the adapter, recalculates the image builder's
 * back and front layer caches and asks the surface to update its state. Without unlocked layers,
 * rows at index MAX_FREE_LAYERS and beyond are bound disabled, and moves, merges or duplicates
 * into that range are refused. Activity-backed getters are read on each access, so the list
 * follows whichever image container the surface holds at that moment.
 */
package com.veltevio.animator.adapters

import android.graphics.Canvas
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.veltevio.animator.R
import com.veltevio.animator.activity.drawing.DrawingActivity
import com.veltevio.animator.activity.drawing.LayerBottomSheetHelper
import com.veltevio.animator.editors.drawUtils.CheckerBoard
import com.veltevio.animator.editors.drawUtils.CropDrawable
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.editors.drawingEditor.dataHolders.ImageContainer
import com.veltevio.animator.editors.drawingEditor.dataHolders.LayerContainer
import com.veltevio.animator.preferences.PurchasePreferences
import com.veltevio.animator.preferences.PurchasePreferences.Companion.MAX_FREE_LAYERS
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.dialogUtils.fastAlert
import com.veltevio.animator.utils.realmUtils.transaction
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.math.abs

import org.jetbrains.anko.px2dip

class LayerListAdapter(
    private val activity: DrawingActivity,
    val recyclerView: RecyclerView,
    val bottomSheetDialog: BottomSheetDialog
) :
    RecyclerView.Adapter<LayerListAdapter.MyViewHolder>() {
    /**
     * Binding with SELECTION_UPDATE refreshes only the selected state and skips bitmap, name and
     * listener setup.
     */
    enum class Payloads {
        SELECTION_UPDATE
    }

    /**
     * These getters go through the activity on every access instead of caching, so they follow
     * whatever helper or surface the activity holds at call time.
     */
    private val bottomSheetHelper: LayerBottomSheetHelper
        get() = activity.layerBottomSheetHelper

    private val purchaseHelper: PurchasePreferences
        get() = activity.purchasePreferences

    private val surfaceView: DrawingSurfaceView
        get() = activity.surfaceView

    /**
     * Kept as a field so the drag button can reset the merge state before it starts each drag.
     */
    private val itemTouchHelperCallback = MyItemTouchHelperCallback()
    val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)

    /**
     * Vertical-only drag callback. Long-press drag is off, so drags start only from the drag
     * button. It tracks the time and dY of the previous draw frame to estimate drag speed.
     */
    inner class MyItemTouchHelperCallback : ItemTouchHelper.Callback() {
        // Set once a merge is triggered. It blocks further swaps and merge checks until reset()
        // runs on the next drag start.
        private var isMerging = false
        private var lastTime = System.currentTimeMillis()
        private var lastY = 0f

        // lastTime is not reset here, so the first speed sample of a new drag spans the gap since
        // the last frame of the previous drag.
        fun reset() {
            isMerging = false
            lastY = 0f
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            if (isMerging) {
                return false
            }
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            // Rows cannot be moved into the locked range. For example, with a limit of 3 and no
            // unlock, a move to target index 3 is rejected.
            if (!purchaseHelper.unlockedLayers && to >= MAX_FREE_LAYERS) {
                return false
            }
            // The model is reordered before notifyItemMoved so that getItemCount and later binds
            // agree with the new order. Caches are rebuilt because they depend on layer order.
            imageContainer.moveLayer(from, to)
            notifyItemMoved(from, to)

            recalculateBackAndFrontLayerCaches()
            surfaceView.updateState(invalidatePreview = false)
            return true
        }

        override fun onChildDraw(
            c: Canvas, recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            if (isMerging) {
                return
            }
            // Drag speed in millimetres per second
            val delta = (System.currentTimeMillis() - lastTime).let { if (it == 0L) 1L else it }
            // Converts to millimetres per second as 1000 × pixel change ÷ pixels per mm ÷ ms. For
            // example, if 1 mm is 10 px and dY changed by 5 px over 50 ms, 1000·5/10/50 = 10 mm/s.
            val speed = 1000 * abs(dY - lastY) / TypedValue
                .applyDimension(
                    TypedValue.COMPLEX_UNIT_MM,
                    1f,
                    activity.resources.displayMetrics
                ) / delta
            lastTime = System.currentTimeMillis()
            lastY = dY

            // Merge with the nearest layer when the drag almost stops on top of it
            val closestView = (0 until recyclerView.childCount)
                .map { recyclerView.getChildAt(it) }
                .filter { it != viewHolder.itemView }
                .minByOrNull { abs(viewHolder.itemView.top.toFloat() + dY - it.top.toFloat()) }
            // The closest row is the other visible child whose top is nearest the dragged row's
            // shifted top. It is null when the dragged row is the only visible child.
            if (closestView != null) {
                val closestViewHolder =
                    recyclerView.getChildViewHolder(closestView) as MyViewHolder
                val offset =
                    abs(
                        viewHolder.itemView.top.toFloat() + dY - closestView.top.toFloat()
                    ).toInt()
                // The offset is converted to dp so that the 16 threshold does not depend on screen
                // density.
                val offsetDp = activity.px2dip(offset)
                // A merge needs a drag slower than 1 mm/s within 16 dp of a row. For example, a
                // dragged top of 200 px with dY 20 against a neighbour at 230 px gives a 10 px
                // offset, which is 5 dp at density 2 and qualifies.
                if (speed < 1 && offsetDp < 16) {
                    val position = closestViewHolder.adapterPosition
                    if (!purchaseHelper.unlockedLayers && position >= MAX_FREE_LAYERS) {
                        return
                    }

                    // The flag is set before the alert opens so that later draw frames do not
                    // trigger it again.
                    isMerging = true
                    merge(viewHolder, closestViewHolder)
                }
            }
        }

        // Swipe flags are 0 in getMovementFlags, so this is never reached by a swipe.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    }

    /**
     * Orders the pair so that the higher-indexed row merges into the lower one. For example,
     * dragging row 4 onto row 1 merges 4 into 1. Positions are read again from the holders only
     * once the alert is confirmed.
     */
    private fun merge(src: RecyclerView.ViewHolder, dst: RecyclerView.ViewHolder) {
        var source = src as MyViewHolder
        var destination = dst as MyViewHolder
        if (source.adapterPosition < destination.adapterPosition) {
            val tmp = source
            source = destination
            destination = tmp
        }
        val message = activity.getString(
            R.string.alert_message_merge_layers, source.tvName.text, destination.tvName.text
        )
        activity.fastAlert(message, activity.getString(R.string.alert_title_merge_layers)) {
            imageContainer.mergeLayers(source.adapterPosition, destination.adapterPosition)
            notifyItemChanged(destination.adapterPosition)
            notifyItemRemoved(source.adapterPosition)

            recalculateBackAndFrontLayerCaches()
            updateSelectedLayerRectangle()
            surfaceView.updateState(invalidatePreview = false)
            // After a removal, the row that was first locked shifts to MAX_FREE_LAYERS - 1.
            // RecyclerView moves it without rebinding, so that index is rebound to enable it.
            if (!purchaseHelper.unlockedLayers) {
                notifyItemChanged(MAX_FREE_LAYERS - 1)
                bottomSheetHelper.updateLayerLimitMode()
            }
        }
    }

    private fun recalculateBackAndFrontLayerCaches() {
        surfaceView.imageBuilder.recalculateBackAndFrontLayerCaches()
    }

    /**
     * The copy sits right after pos, hence the insert at pos + 1. Selection marks are refreshed on
     * all rows because indices after pos shift.
     */
    fun duplicateLayer(pos: Int) {
        imageContainer.duplicateLayer(pos)
        notifyItemInserted(pos + 1)

        recalculateBackAndFrontLayerCaches()
        updateSelectedLayerRectangle()
        surfaceView.updateState(invalidatePreview = false)
        bottomSheetHelper.updateLayerLimitMode()
    }

    val imageContainer: ImageContainer
        get() = surfaceView.getCurrentImageContainer()

    /**
     * The count is read live from the model, so every notify call must follow the matching model
     * change.
     */
    override fun getItemCount(): Int {
        return layerContainers.size
    }

    val layerContainers: List<LayerContainer>
        get() = surfaceView.getCurrentImageContainer().layerContainers

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        onBindViewHolder(holder, position, emptyList())
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int, payloads: List<Any>) {
        val container = layerContainers[position]
        val layer = container.layer
        // Selection is applied before the payload check so that SELECTION_UPDATE binds still
        // update it.
        holder.setLayerSelected(position == imageContainer.selectedLayerPosition)
        if (payloads.contains(Payloads.SELECTION_UPDATE)) {
            return
        }
        // The CropDrawable instance is reused across binds, so the image view is invalidated by
        // hand after its bitmap and crop change.
        holder.layerDrawable.bitmap = container.bitmap
        holder.layerDrawable.cropRect = container.cropRect
        holder.ivLayer.invalidate()
        holder.tvName.text = layer.name
        holder.setLayerVisible(layer.isVisible)

        // Locked rows get only a toast on the root and return before the edit listeners are set.
        // Child listeners left from an earlier bind stay attached but their views are disabled.
        if (!purchaseHelper.unlockedLayers && position >= MAX_FREE_LAYERS) {
            holder.disableLayer()

            holder.root.setOnClickListener {
                Toast.makeText(
                    activity, R.string.toast_this_layer_is_enabled_only_in_pro_version, Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        holder.enableLayer()
        holder.tvName.setOnClickListener {
            activity.enterNameAlert(R.string.alert_enter_layer_name, layer.name) { newName ->
                layer.transaction { name = newName }
                holder.tvName.text = newName
                return@enterNameAlert true
            }
        }
        holder.root.setOnClickListener {
            // adapterPosition is read at click time because rows can move or be removed without
            // being rebound.
            selectLayer(holder.adapterPosition)
        }
        holder.btnRemove.setOnClickListener {
            // The last remaining layer cannot be removed, and the tap is silently ignored.
            if (layerContainers.size == 1) {
                return@setOnClickListener
            }
            activity.fastAlert(R.string.alert_remove_layer) {
                imageContainer.removeLayer(holder.adapterPosition)
                notifyItemRemoved(holder.adapterPosition)

                recalculateBackAndFrontLayerCaches()
                updateSelectedLayerRectangle()
                surfaceView.updateState(
                    invalidatePreview = false
                )

                if (!purchaseHelper.unlockedLayers) {
                    notifyItemChanged(MAX_FREE_LAYERS - 1)
                    bottomSheetHelper.updateLayerLimitMode()
                }
            }
        }
        // Pressing the handle resets merge state and starts a drag by hand. Every touch event is
        // consumed.
        holder.btnDrag.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                itemTouchHelperCallback.reset()
                itemTouchHelper.startDrag(holder)
            }
            return@setOnTouchListener true
        }

        // Unlike the other edits, this calls updateState with its default arguments. The button is
        // then set from the stored value rather than its own toggle.
        holder.btnVisible.setOnClickListener {
            layer.transaction {
                isVisible = !isVisible
            }

            recalculateBackAndFrontLayerCaches()
            surfaceView.updateState()

            holder.setLayerVisible(layer.isVisible)
        }

        holder.btnDuplicate.setOnClickListener {
            // Duplicating is refused once the layer count reaches the free limit. For example,
            // with a limit of 3, three layers already block it.
            if (!purchaseHelper.unlockedLayers && layerContainers.size >= MAX_FREE_LAYERS) {
                Toast.makeText(activity, R.string.toast_free_layers_limit_exceeded, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            activity.fastAlert(R.string.alert_duplicate_layer) {
                duplicateLayer(holder.adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layer_list_item, parent, false)
        return MyViewHolder(itemView)
    }

    inner class MyViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val tvName: TextView
        val btnRemove: ImageButton
        val btnDuplicate: ImageButton
        val btnDrag: ImageButton
        val btnVisible: ToggleButton
        val ivLayer: ImageView

        val layerDrawable = CropDrawable()

        /**
         * The root and thumbnail are not in this list, so a disabled row's root stays clickable
         * for the pro-version toast.
         */
        private val clickableViews: List<View>
        fun disableLayer() {
            for (v in clickableViews) {
                v.isClickable = false
                v.isEnabled = false
            }
            root.isActivated = true
        }

        fun enableLayer() {
            for (v in clickableViews) {
                v.isClickable = true
                v.isEnabled = true
                root.isActivated = false
            }
        }

        fun setLayerSelected(isSelected: Boolean) {
            root.isSelected = isSelected
        }

        fun setLayerVisible(isVisible: Boolean) {
            btnVisible.isChecked = isVisible
        }

        init {
            root.apply {
                tvName = findViewById(R.id.tvLayerName)
                btnRemove = findViewById(R.id.btnRemoveLayer)
                btnDuplicate = findViewById(R.id.btnDuplicateLayer)
                btnDrag = findViewById(R.id.btnDrag)
                btnVisible = findViewById(R.id.btnVisible)
                ivLayer = findViewById(R.id.ivLayer)
                // The checkerboard shows through transparent pixels of the layer thumbnail.
                ivLayer.background = CheckerBoard.createCheckeredDrawable()
                ivLayer.setImageDrawable(layerDrawable)
            }
            clickableViews = listOf(tvName, btnRemove, btnDuplicate, btnDrag, btnVisible)
        }
    }

    /**
     * Selecting a layer also closes the bottom sheet.
     */
    fun selectLayer(pos: Int) {
        surfaceView.selectLayer(pos)
        bottomSheetDialog.dismiss()
    }

    /**
     * Rebinds every row with the payload so that only the selected state of each row is refreshed.
     */
    fun updateSelectedLayerRectangle() {
        notifyItemRangeChanged(0, layerContainers.size, Payloads.SELECTION_UPDATE)
    }
}
