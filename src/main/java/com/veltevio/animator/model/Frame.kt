/*
 * Realm model for one animation frame. It owns a single layered image, which init creates and
 * cascadeDelete removes before the frame.
 */
package com.veltevio.animator.model

import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.createObject

open class Frame : RealmObject() {
    var ownerKey: String = "obj0_anim0"

    @PrimaryKey
    var id: Long = 0

    var image: LayeredImage? = null
    val imageReq get() = image ?: throw RealmNotFound("image", "frame")

    fun key(): String {
        // For ownerKey "obj0_anim0" and id 7 this gives "obj0_anim0_7", the key of the frame's
        // image.
        return "${ownerKey}_$id"
    }

    fun cascadeDelete() {
        image?.cascadeDelete()
        deleteFromRealm()
    }

    companion object {
        fun init(realm: Realm, ownerKey: String): Frame = realm.createObject<Frame>(realm.generateId(Frame::class)).apply {
            this.ownerKey = ownerKey
            // Runs after ownerKey is set, so key() uses the real owner and not the default.
            image = LayeredImage.init(realm, key())
        }
    }
}
