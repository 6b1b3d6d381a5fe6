/*
 * Stores a named slot in Realm, holding its attachments and a link to a bone through boneId. init
 * creates the object with a generated primary key, then sets ownerKey before naming it from key(),
 * because key() reads both values. cascadeDelete removes the attachments first.
 */
package com.veltevio.animator.model.spine

import com.veltevio.animator.utils.realmUtils.generateId

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Slot : RealmObject() {

    @PrimaryKey
    var id: Long = 0L
    var name: String = "spine0_slot0"
    var attachments: RealmList<Attachment> = RealmList()
    var ownerKey: String = "spine0"
    var boneId = 0
    var selectedAttachmentPosition = 0

    fun key() = "${ownerKey}_slot${id}"

    fun cascadeDelete() {
        // Iterates over a copy, so deleting attachments cannot disturb the loop over the
        // RealmList.
        attachments.toList().forEach { it.cascadeDelete() }
        deleteFromRealm()
    }

    companion object {

        fun init(
            realm: Realm,
            ownerKey: String,
        ): Slot {
            return realm.createObject<Slot>(
                Slot::class.java,
                realm.generateId(Slot::class)
            ).also { slot ->
                slot.ownerKey = ownerKey
                slot.name = slot.key()
            }
        }

    }


}
