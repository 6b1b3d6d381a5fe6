/*
 * Clears the activity's shouldSave flag first and only then finishes the activity.
 */
package com.veltevio.animator.activity.spine

class QuitWithoutSavingAction(private val listener: MenuItemClickListener): () -> Unit {
    override fun invoke() {
        listener.activity.shouldSave = false
        listener.activity.finish()
    }
}
