/*
 * Persists an attachment that belongs to an owner identified by ownerKey, with crop geometry,
 * optional JSON data, an optional bound layer and an ImageFile. init creates the row, sets the
 * owner, then derives the name and the image's key from key(). cascadeDelete deletes the image
 * before the attachment.
 */
package com.veltevio.animator.model.spine

import com.veltevio.animator.model.ImageFile
import com.veltevio.animator.model.Layer
import com.veltevio.animator.model.RealmNotFound
import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.createObject

open class Attachment : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var name: String = "atch0"
    var ownerKey: String = "spine0_slot0"

    var jsonData: String? = null

    var boundLayerLastEdited: Long = 0

    var boundLayer: Layer? = null

    var isCropped = true
    var width = 0
    var height = 0

    var cropX = 0
    var cropY = 0

    var image: ImageFile? = null

    fun cascadeDelete() {
        image?.cascadeDelete()
        this.deleteFromRealm()
    }

    val imageReq: ImageFile get() = image ?: throw RealmNotFound("image", "attachment")

    /**
     * For example, ownerKey "spine0_slot0" and id 3 give "spine0_slot0_atch3".
     */
    fun key(): String = "${ownerKey}_atch$id"

    val boundLayerIsRemoved: Boolean
        get() = boundLayer == null && boundLayerLastEdited > 0

    companion object {
        fun init(realm: Realm, ownerKey: String): Attachment {
            val instance = realm.createObject<Attachment>(realm.generateId(Attachment::class))
            instance.ownerKey = ownerKey
            // ownerKey must be assigned first because key() reads it; otherwise the default
            // "spine0_slot0" would go into the name and the image key.
            instance.name = instance.key()

            instance.image = ImageFile.init(realm, instance.key())

            return instance
        }
    }
}
