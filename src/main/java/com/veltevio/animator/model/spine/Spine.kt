/*
 * Stores a spine asset in Realm: its slots, an uncropped layered image with its draw config, a
 * preview image and its animations, with bones and rigging config kept as JSON strings. Create it
 * through init, which assigns the primary key and then builds the linked image, draw config and
 * preview objects. cascadeDelete removes the slots, image, config, preview and animations before
 * removing the spine itself. The Req getters give non-null access to links that init fills in.
 */
package com.veltevio.animator.model.spine

import com.veltevio.animator.model.Asset
import com.veltevio.animator.model.DrawConfig
import com.veltevio.animator.model.ImageFile
import com.veltevio.animator.model.Layer
import com.veltevio.animator.model.LayeredImage
import com.veltevio.animator.model.RealmNotFound
import com.veltevio.animator.utils.realmUtils.generateId

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.createObject

open class Spine() : RealmObject(),
    Asset {
    @PrimaryKey
    override var id: Long = 0
    override var name: String = "spine0"
    var slots: RealmList<Slot> = RealmList()
    var uncroppedImage: LayeredImage? = null
    var uncroppedImageDrawConfig: DrawConfig? = null
    var preview: ImageFile? = null
    var animations: RealmList<SpineAnimation> = RealmList()
    var ignoredUncroppedLayersForImport: RealmList<Layer> = RealmList()
    var bonesJson: String? = null
    var riggingDrawConfigJson: String? = null
    var isExample: Boolean = false

    fun cascadeDelete() {
        // Iterate over copies, since deleting children modifies the managed lists
        slots.toList().forEach { it.cascadeDelete() }
        uncroppedImage?.cascadeDelete()
        uncroppedImageDrawConfig?.cascadeDelete()
        preview?.cascadeDelete()
        animations.toList().forEach { it.cascadeDelete() }
        // This is deleted last, because the fields read above become inaccessible once a managed
        // object is deleted.
        deleteFromRealm()
    }

    companion object {
        fun init(
            realm: Realm,
            name: String,
            isExample: Boolean =false
        ) : Spine {
            // The id is set by createObject before the other fields, so key() already gives a
            // value here: for id 7 the layered image is named "spine7" and the preview
            // "spine7_preview".
            return realm.createObject<Spine>(realm.generateId(Spine::class)).also {
                it.name = name
                it.isExample = isExample
                it.uncroppedImage = LayeredImage.init(realm, it.key())
                it.uncroppedImageDrawConfig = DrawConfig.init(realm)
                it.preview = ImageFile.init(realm, it.key() + "_preview")
            }
        }
        val MAX_PREVIEW_SIZE = 1000
    }

    fun key(): String {
        return "spine${id}"
    }

    /**
     * These throw RealmNotFound, naming the field and "Spine", when the link is null.
     */
    val uncroppedImageReq: LayeredImage
        get() = uncroppedImage ?: throw RealmNotFound("uncroppedImage","Spine")

    val previewReq: ImageFile
        get() = preview ?: throw RealmNotFound("preview", "Spine")

    val uncroppedImageDrawConfigReq: DrawConfig
        get() = uncroppedImageDrawConfig ?: throw RealmNotFound("uncroppedImageDrawConfig","Spine")
}
