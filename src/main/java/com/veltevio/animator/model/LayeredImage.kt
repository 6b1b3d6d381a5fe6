/*
 * Realm record for an image built from stacked layers. It stores pixel size, a built image file
 * and an ordered layer list, all named from the owner key. cascadeDelete removes the Realm
 * records, while deleteAllFiles removes only the files on disk.
 */
package com.veltevio.animator.model

import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File

open class LayeredImage : RealmObject() {
    @PrimaryKey
    var id = 0L
    var width = 0
    var height = 0
    var ownerKey = "bg0"
    var builtImage: ImageFile? = null
    /**
     * Throws RealmNotFound, naming this image's key, when no built image is linked.
     */
    val builtImageReq
        get() = builtImage ?: throw RealmNotFound("builtImage", "layeredImage ${key()}")
    var layers = RealmList<Layer>()
    fun cascadeDelete() {
        // Iterates over a snapshot because deleting a layer also removes it from the live list.
        layers.toList().forEach { it.cascadeDelete() }
        builtImage?.cascadeDelete()
        deleteFromRealm()
    }

    fun deleteAllFiles(assetsDir: File) {
        // Unlinked images are skipped, and a missing file only makes delete() return false.
        builtImage?.let {
            it.getFile(assetsDir).delete()
        }
        layers.forEach {
            it.image?.let { i ->
                i.getFile(assetsDir).delete()
            }
        }
    }

    /**
     * The built image uses this as its base name, so owner "obj3" gives "obj3.png".
     */
    fun key(): String {
        return ownerKey
    }

    companion object {
        fun init(realm: Realm, ownerKey: String): LayeredImage {
            return realm.createObject(LayeredImage::class.java, realm.generateId(LayeredImage::class)).also {
                it.ownerKey = ownerKey
                it.builtImage = ImageFile.init(realm, ownerKey)
            }
        }
    }
}
