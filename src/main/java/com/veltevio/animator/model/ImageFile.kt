/*
 * Realm record for one stored image, identified by its file name, which is also its primary key.
 */
package com.veltevio.animator.model

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File

open class ImageFile : RealmObject() {
    @PrimaryKey
    var fileName = "undefined"
    fun cascadeDelete() {
        deleteFromRealm()
    }

    /**
     * The file is resolved under whatever directory the caller passes.
     */
    fun getFile(parentDir: File): File {
        return parentDir.resolve(fileName)
    }

    companion object {
        fun init(realm: Realm, name: String): ImageFile {
            // Appends ".png", so "obj3_lr7" becomes "obj3_lr7.png"; reusing a name violates the
            // primary key.
            return realm.createObject(ImageFile::class.java, "$name.png")
        }
    }

}
