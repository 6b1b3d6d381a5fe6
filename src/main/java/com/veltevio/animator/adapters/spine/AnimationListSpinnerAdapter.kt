/*
 * Shows the editor's animation containers in a spinner, with one extra trailing row that starts
 * creation of a new animation. createView builds every row: the collapsed view underlines the
 * name, while dropdown rows add an options button whose popup renames, reorders, duplicates or
 * deletes that animation. Each edit goes through animationDataHolder, reached through the
 * activity's surface view, then calls notifyDataSetChanged and resyncs the spinner's selection
 * from the holder's current position. The public onItemSelectedListener handles picks and uses
 * lastSelectedPosition to move the spinner back off the add row.
 */
package com.veltevio.animator.adapters.spine

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu

import com.veltevio.animator.R
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineAnimationContainer
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineAnimationDataHolder
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.utils.commonUtils.forceShowIcons
import com.veltevio.animator.utils.commonUtils.hideDropdown
import com.veltevio.animator.utils.commonUtils.setUnderline
import com.veltevio.animator.utils.commonUtils.setVisible
import com.veltevio.animator.utils.commonUtils.uniqueName
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.dialogUtils.fastAlert
import com.veltevio.animator.utils.realmUtils.transaction

class AnimationListSpinnerAdapter(val activity: SpineEditorActivity) : BaseAdapter(), SpinnerAdapter {

    /**
     * Index of the last real animation picked; restored when the add row is chosen so the spinner
     * never rests on that row.
     */
    var lastSelectedPosition = 0

    /**
     * Inflates a fresh view on every call and ignores convertView. With 3 animations the count is
     * 4: position 3 shows only ivAdd, and positions 0 to 2 show the name row.
     */
    private fun createView(position: Int, parent: ViewGroup, isDropdown: Boolean) : View{
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.spine_anim_item, parent, false)
        val ivAdd = view.findViewById<ImageView>(R.id.ivAdd)
        val llContent = view.findViewById<LinearLayout>(R.id.llContent)
        val tvName = llContent.findViewById<TextView>(R.id.tvName)
        val btnAnimOptions = llContent.findViewById<ImageView>(R.id.btnAnimOptions)

        if(!isDropdown){
            tvName.setUnderline()
        }
        ivAdd.setVisible(position == animationContainers.size)
        llContent.setVisible(position < animationContainers.size)
        btnAnimOptions.setVisible(position < animationContainers.size && isDropdown)

        // count - 1 equals animationContainers.size, so this return keeps the add row from
        // indexing past the end of the list.
        if(position == count - 1){
            return view
        }

        val spineAnim = animationContainers[position].spineAnimation
        tvName.text = spineAnim.name

        // The click handler captures position at bind time, and every action uses that index,
        // which is why each action calls notifyDataSetChanged so rows are rebound.
        btnAnimOptions.setOnClickListener {
            val popup = PopupMenu(activity, btnAnimOptions)
            val rename = popup.menu.add(activity.getString(R.string.spine_anim_menu_rename)).setIcon(R.drawable.ic_pencil)
            val up = popup.menu.add(activity.getString(R.string.spine_anim_menu_move_up)).setIcon(R.drawable.ic_up_triangle)
            val down = popup.menu.add(activity.getString(R.string.spine_anim_menu_move_down)).setIcon(R.drawable.ic_down_triangle)
            val duplicate = popup.menu.add(activity.getString(R.string.spine_anim_menu_duplicate)).setIcon(R.drawable.ic_duplicate)
            val delete = popup.menu.add(activity.getString(R.string.spine_anim_menu_delete)).setIcon(R.drawable.ic_close)

            // Menu items are matched by identity against the items just added; the lambda returns
            // true for every click.
            popup.setOnMenuItemClickListener { menuItem ->
                if(menuItem == rename){
                    renameAnim(position)
                }
                else if(menuItem == up){
                    moveUp(position)
                }
                else if(menuItem == down){
                    moveDown(position)
                }
                else if(menuItem == duplicate){
                    activity.fastAlert(R.string.alert_duplicate_animation){
                        duplicateAnim(position)
                    }
                }
                else if(menuItem == delete){
                    // Delete is ignored when only one animation remains, so the list cannot be
                    // emptied from here.
                    if(animationContainers.size > 1){
                        activity.fastAlert(activity.getString(R.string.alert_delete_animation, spineAnim.name)){
                            removeAnim(position)
                        }
                    }
                }
                true
            }
            popup.forceShowIcons()
            popup.show()
        }
        return view
    }

    val onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Position equal to the list size is the trailing add row; the dialog is prefilled
            // with a default name made unique against the spine's current animation names.
            if(position == animationContainers.size){
                val animNames = spine.animations.map { it.name }
                val defaultAnimName = animNames.uniqueName(activity.getString(R.string.default_spine_anim_name))
                // Names are read again inside the callback because the spine can change while the
                // dialog is open; the lambda returns false after the toast for a taken name and
                // true after creating.
                activity.enterNameAlert(R.string.alert_enter_animation_name, defaultAnimName){ animName ->
                    val animNames = spine.animations.map { it.name }
                    if(animNames.contains(animName)) {
                        Toast.makeText(activity, activity.getString(R.string.toast_name_already_used, animName), Toast.LENGTH_SHORT).show()
                        false
                    }
                    else {
                        // position is the add row's index, equal to the size before creation, and
                        // the selection is set to that index once the adapter is refreshed.
                        lastSelectedPosition = position
                        createAnim(animName)
                        notifyDataSetChanged()
                        spnAnimations.setSelection(position)
                        true
                    }
                }
                // Runs right after the dialog is shown, not when it closes, so the spinner returns
                // to the previous animation while the user types a name.
                spnAnimations.setSelection(lastSelectedPosition)
            }
            else{
                // A real row updates the holder and notifies the activity before its index is
                // recorded.
                selectAnim(position)
                lastSelectedPosition = position
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }

    }

    /**
     * Does not refresh the adapter; the selection listener does that after this call.
     */
    private fun createAnim(name: String){
        animationDataHolder.addAnimation(name)
        activity.onAnimationSwapped()
    }

    private fun duplicateAnim(position: Int){
        animationDataHolder.duplicateAnimation(position)
        notifyDataSetChanged()
        // The selection comes from the holder's currentAnimationContainerPosition rather than the
        // clicked index, and hideDropdown then closes the open list.
        spnAnimations.setSelection(animationDataHolder.currentAnimationContainerPosition)
        spnAnimations.hideDropdown()
        activity.onAnimationSwapped()
    }

    private fun removeAnim(position: Int){
        animationDataHolder.removeAnimation(position)
        notifyDataSetChanged()
        spnAnimations.setSelection(animationDataHolder.currentAnimationContainerPosition)
        spnAnimations.hideDropdown()
        activity.onAnimationSwapped()
    }

    /**
     * Unlike duplicate and remove, reordering does not call onAnimationSwapped; it only refreshes
     * rows and selection.
     */
    private fun moveUp(position: Int){
        animationDataHolder.moveAnimUp(position)
        notifyDataSetChanged()
        spnAnimations.setSelection(animationDataHolder.currentAnimationContainerPosition)
        spnAnimations.hideDropdown()
    }

    private fun moveDown(position: Int){
        animationDataHolder.moveAnimDown(position)
        notifyDataSetChanged()
        spnAnimations.setSelection(animationDataHolder.currentAnimationContainerPosition)
        spnAnimations.hideDropdown()
    }

    /**
     * Makes the holder's current animation the one at position, then lets the activity react to
     * the swap.
     */
    private fun selectAnim(position: Int){
        animationDataHolder.updatePosition(position)
        activity.onAnimationSwapped()
    }

    /**
     * The current name also counts as taken, so confirming the name unchanged shows the toast and
     * returns false.
     */
    private fun renameAnim(position: Int){
        val anim = animationContainers[position].spineAnimation
        activity.enterNameAlert(R.string.alert_enter_animation_name, anim.name){ animName ->
            val animNames = spine.animations.map { it.name }
            if(animNames.contains(animName)) {
                Toast.makeText(activity, activity.getString(R.string.toast_name_already_used, animName), Toast.LENGTH_SHORT).show()
                false
            }
            else {
                // The new name is written inside transaction on the animation object, then rows
                // are refreshed so both spinner views show it.
                anim.transaction {
                    name = animName
                }
                notifyDataSetChanged()
                true
            }
        }
    }

    // the extra last item is the "add animation" entry
    override fun getCount(): Int {
        return animationContainers.size + 1
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, parent, true)
    }

    /**
     * The add row has no container, so it yields null.
     */
    override fun getItem(position: Int): Any? {
        if(position >= animationContainers.size){
            return null
        }
        return animationContainers[position]
    }

    /**
     * Ids are plain positions, so an animation's id changes when it is moved.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, parent, false)
    }

    /**
     * Each of these getters reads through the activity on every access, so the adapter keeps no
     * copy of the spine, spinner or holder.
     */
    private val spine: Spine
        get() = activity.spine

    /**
     * Looked up with findViewById on every use.
     */
    private val spnAnimations: Spinner
        get() = activity.findViewById(R.id.spnAnimations)

    val animationContainers: List<SpineAnimationContainer>
        get() = animationDataHolder.animationContainers

    val animationDataHolder: SpineAnimationDataHolder
        get() = activity.surfaceView.animationDataHolder

}
