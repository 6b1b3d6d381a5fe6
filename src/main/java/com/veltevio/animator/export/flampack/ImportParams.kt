/*
 * Holds the source directory, asset repository and flags for one import, and forwards the
 * repository's realm and assets directory.
 */
package com.veltevio.animator.export.flampack

import com.veltevio.animator.model.Layer
import com.veltevio.animator.repository.AssetRepo
import io.realm.Realm
import java.io.File

class ImportParams(
    val srcDir: File,
    val assetRepo: AssetRepo,
    val onlySpines: Boolean,
    val skipExisting: Boolean,
    val exampleMode: Boolean
) {
    val realm: Realm get() = assetRepo.realm
    val assetsDir: File get() = assetRepo.assetsDir
    /**
     * Starts empty for each instance.
     */
    val layerByOldId = mutableMapOf<Long, Layer>()
}
