/*
 * Realm record for one drawable layer. It belongs to an owner through a string key and links to an
 * image record whose file name comes from that key. init sets up the layer and its image together,
 * and cascadeDelete removes both records.
 */
package com.veltevio.animator.model

import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File

open class Layer : RealmObject() {
    @PrimaryKey
    var id = 0L
    var ownerKey = "bg0"
    /**
     * Computed once at construction from the default ownerKey and id, so it does not follow later
     * changes to either.
     */
    var name = key()
    var lastEdited = 0L
    var isVisible = true
    var image: ImageFile? = null
    /**
     * Throws RealmNotFound when no image is linked.
     */
    val imageReq
        get() = image ?: throw RealmNotFound("image", "layer")

    /**
     * Both layers must have images, even when copyFile is false, because both files are resolved
     * first; copying overwrites this layer's file.
     */
    fun copyFromOther(
        oldLayer: Layer,
        assetsDir: File,
        copyFile: Boolean = true,
    ) {
        name = oldLayer.name
        isVisible = oldLayer.isVisible
        val oldFile = oldLayer.imageReq.getFile(assetsDir)
        val newFile = imageReq.getFile(assetsDir)
        if (copyFile) {
            oldFile.copyTo(newFile, true)
        }
    }

    fun cascadeDelete() {
        image?.cascadeDelete()
        deleteFromRealm()
    }

    /**
     * ownerKey "obj3" with id 7 gives "obj3_lr7", which is also the image's base name.
     */
    fun key(): String {
        return "${ownerKey}_lr$id"
    }


    companion object {
        fun init(
            realm: Realm,
            ownerKey: String,
        ):
                Layer {
            return realm.createObject(Layer::class.java, realm.generateId(Layer::class)).also {
                // Must be set before the image is created, since the image name is derived from
                // key().
                it.ownerKey = ownerKey
                it.image = ImageFile.init(realm, it.key())
                it.isVisible = true
                it.lastEdited = System.currentTimeMillis()
            }
        }
    }
}
