/*
 * One shared, stateless object that empties a spine's list of uncropped layers ignored on import.
 */
package com.veltevio.animator.activity.spine

import com.veltevio.animator.model.spine.Spine

object ClearIgnoredLayersAction: (Spine) -> Unit {
    override fun invoke(spine: Spine) {
        spine.ignoredUncroppedLayersForImport.clear()
    }
}
