/*
 * Keeps a project's drawable assets (objects, their animations and frames, layered images with
 * their layers, backgrounds and spines) as Realm records with matching image files under the
 * project's assets directory. Creation works top down: initAnim makes an Animation and its first
 * Frame, addNewFrame gives that frame a LayeredImage, and initLayeredImage either copies another
 * image's layers or makes one fresh layer whose file becomes the built image. Most removal methods
 * delete files first and then cascade-delete the records in a Realm transaction. Spine work is
 * passed to SpineRepo, and id lookups throw RealmNotFoundId when nothing matches.
 */
package com.veltevio.animator.repository

import android.graphics.Bitmap
import android.graphics.Color
import com.veltevio.animator.MyApplication
import com.veltevio.animator.R
import com.veltevio.animator.editors.drawUtils.saveFilledImageToFile
import com.veltevio.animator.model.Animation
import com.veltevio.animator.model.Background
import com.veltevio.animator.model.DrawConfig
import com.veltevio.animator.model.Frame
import com.veltevio.animator.model.Layer
import com.veltevio.animator.model.LayeredImage
import com.veltevio.animator.model.Object
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.utils.commonUtils.makeNameUnique
import com.veltevio.animator.utils.commonUtils.uniqueName
import com.veltevio.animator.utils.realmUtils.transaction
import io.realm.RealmResults
import java.io.FileOutputStream

class AssetRepo(
        val projectRepo: ProjectRepo
) {
    /**
     * Built when the repo is built, holding this repo so spine code shares the same realm and
     * assets directory.
     */
    val spineRepo = SpineRepo(assetRepo = this)

    /**
     * Resolved and created on first use only; the result of mkdirs is not checked.
     */
    val assetsDir by lazy {
        projectRepo.repo.getProjectDir(projectRepo.projectName).resolve("assets")
                .apply { mkdirs() }
    }

    /**
     * Both getters read through projectRepo on each access instead of caching.
     */
    val realm get() = projectRepo.realm
    val repo get() = projectRepo.repo

    /**
     * Opens no transaction of its own, so the Realm writes it makes need one already open, such as
     * the transaction helper below.
     */
    fun initAnim(
            obj: Object,
            width: Int, height: Int,
            layeredImageToCopyFrom: LayeredImage? = null,
            predefinedBitmap: Bitmap? = null): Animation {
        val anim = Animation.init(realm, obj.key());
        obj.animations.add(anim)

        anim.drawConfigReq.apply {
            backgroundColor = Color.TRANSPARENT
        }

        // The first frame goes at position 0; with layeredImageToCopyFrom set, the width and
        // height passed here are ignored.
        addNewFrame(anim, width, height, 0, layeredImageToCopyFrom, predefinedBitmap)
        return anim
    }

    fun removeAnim(anim: Animation) {
        // Files are deleted before the records, because after cascadeDelete the Realm objects can
        // no longer be read to find the files.
        anim.frames.mapNotNull { it.image }.forEach { it.deleteAllFiles(assetsDir) }
        realm.executeTransaction {
            anim.cascadeDelete()
        }
    }

    fun removeFrame(frame: Frame) {
        val oldImage = frame.image
        if (oldImage != null) {
            oldImage.deleteAllFiles(assetsDir)
        }
        realm.executeTransaction {
            frame.cascadeDelete()
        }
    }

    /**
     * The default position appends, so an animation with 3 frames gets the new one at index 3.
     */
    fun addNewFrame(
            animation: Animation, width: Int, height: Int,
            position: Int = animation.frames.size, layeredImageToCopyFrom: LayeredImage? = null,
            predefinedBitmap: Bitmap? = null
    ): Frame {
        val frame = Frame.init(realm, animation.key())
        initLayeredImage(frame.imageReq, width, height, layeredImageToCopyFrom, predefinedBitmap)
        animation.frames.add(position, frame)
        return frame
    }

    fun copyLayeredImage(srcImage: LayeredImage, dstImage: LayeredImage) {
        // The 0 by 0 size never matters, because the copy branch takes its size from srcImage.
        initLayeredImage(dstImage, 0, 0, srcImage)
    }

    fun initLayeredImage(
            layeredImage: LayeredImage,
            width: Int, height: Int,
            layeredImageToCopyFrom: LayeredImage? = null,
            predefinedBitmap: Bitmap? = null) {
        if (layeredImageToCopyFrom != null) {
            // A source with no layers throws instead of giving an image with nothing to draw.
            if (layeredImageToCopyFrom.layers.size > 0) {
                val newLayers = mutableListOf<Layer>()
                for (oldLayer in layeredImageToCopyFrom.layers) {
                    val newLayer = Layer.init(realm, layeredImage.key())
                    newLayer.copyFromOther(oldLayer, assetsDir)
                    newLayers.add(newLayer)
                }
                layeredImage.layers.addAll(newLayers)

                // The built composite is copied too, so the new image shows the same picture;
                // overwrite replaces any file already there.
                val oldBuiltFile = layeredImageToCopyFrom.builtImageReq.getFile(assetsDir)
                val newBuiltFile = layeredImage.builtImageReq.getFile(assetsDir)
                oldBuiltFile.copyTo(newBuiltFile, overwrite = true)

                layeredImage.width = layeredImageToCopyFrom.width
                layeredImage.height = layeredImageToCopyFrom.height
            } else {
                throw IllegalStateException("initLayeredImage: Got layeredImageToCopyFrom ${layeredImageToCopyFrom.key()} without layers.")
            }
        } else {
            // A bitmap's own size wins: a 100 by 50 request with a 640 by 480 bitmap gives a 640
            // by 480 image.
            var w = width
            var h = height
            if (predefinedBitmap != null) {
                w = predefinedBitmap.width
            }
            if (predefinedBitmap != null) {
                h = predefinedBitmap.height
            }
            // With a single layer, the built image is just a copy of that layer's file.
            val firstLayer = addNewLayer(layeredImage, width = w, height = h, position = 0, predefinedBitmap = predefinedBitmap)
            val defaultLayerFile = firstLayer.imageReq.getFile(assetsDir)
            val builtLayerFile = layeredImage.builtImageReq.getFile(assetsDir)
            defaultLayerFile.copyTo(builtLayerFile, overwrite = true)

            layeredImage.width = w
            layeredImage.height = h
        }
    }

    fun addNewLayer(
            layeredImage: LayeredImage,
            width: Int, height: Int, position: Int = layeredImage.layers.size,
            predefinedBitmap: Bitmap? = null
    ): Layer {
        val layer = Layer.init(realm, layeredImage.key())
        run {
            // Names are collected before the new layer is inserted, so only the image's current
            // layers are compared.
            val names = layeredImage.layers.map { it.name }
            val defaultName = MyApplication.get().getString(R.string.default_layer_name)
            val name = names.uniqueName(defaultName)
            layer.name = name
        }

        val file = layer.imageReq.getFile(assetsDir)
        // Without a bitmap a transparent image of width by height is written; otherwise the bitmap
        // is saved as PNG, which is lossless, so the quality of 100 has no effect.
        if (predefinedBitmap == null) {
            saveFilledImageToFile(file, width, height, Color.TRANSPARENT)
        } else {
            FileOutputStream(file).use { predefinedBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The layer joins the list only after its file has been written.
        layeredImage.layers.add(position, layer)
        return layer
    }


    fun removeLayer(layer: Layer) {
        // Only the layer's own image file is removed, and nothing happens if the layer has no
        // image.
        layer.image?.getFile(assetsDir)?.delete()
        realm.executeTransaction {
            layer.cascadeDelete()
        }
    }

    /**
     * The new layer's pixels come from oldBitmap, not from the old layer's file, and it is
     * inserted just after the original: a layer at 2 is duplicated at 3.
     */
    fun duplicateLayer(layeredImage: LayeredImage, position: Int, oldBitmap: Bitmap): Layer {
        // Throws if the list holds null at that index.
        val oldLayer = layeredImage.layers[position]!!
        val newLayer = Layer.init(realm, layeredImage.key())
        newLayer.copyFromOther(oldLayer, assetsDir, copyFile = false)

        val names = layeredImage.layers.map { it.name }
        val name = names.makeNameUnique(oldLayer.name)
        newLayer.name = name

        layeredImage.layers.add(position + 1, newLayer)
        val newLayerFile = newLayer.imageReq.getFile(assetsDir)
        FileOutputStream(newLayerFile).use { oldBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        return newLayer
    }

    fun createObject(): Object {
        return transaction {
            Object.init(realm)
        }
    }

    fun removeObject(managedObject: Object) {
        // Files of every frame in every animation are gathered before the object and its children
        // are deleted.
        val allFrames = managedObject.animations.flatMap { it.frames }
        allFrames.mapNotNull { it.image }.forEach {
            it.deleteAllFiles(assetsDir)
        }
        realm.executeTransaction {
            managedObject.cascadeDelete()
        }
    }

    fun createSpineObject(name: String, isExample:Boolean = false): Spine {
        return transaction {
            Spine.init(realm, name, isExample)
        }
    }

    fun removeSpine(managedSpine: Spine) {
        spineRepo.deleteSpine(managedSpine);
    }

    /**
     * Follows the same order as removeAnim: files first, then records.
     */
    fun removeBackground(background: Background) {
        background.image?.deleteAllFiles(assetsDir)
        realm.executeTransaction {
            background.cascadeDelete()
        }
    }

    val exampleSpines: RealmResults<Spine>
        get() = spineRepo.getExampleSpines()


    fun createBackground(): Background {
        return transaction {
            Background.init(realm);
        }
    }


    /**
     * Each access runs a new query and returns live results.
     */
    val allBackgrounds: RealmResults<Background>
        get() = realm.where(Background::class.java).findAll()

    val allObjects: RealmResults<Object>
        get() = realm.where(Object::class.java).findAll()

    val notExampleSpines: RealmResults<Spine>
        get() = spineRepo.getNotExampleSpines()

    fun findAnimById(id: Long): Animation {
        // findFirst gives null when no record has this id, which becomes a RealmNotFoundId naming
        // the type.
        return realm.where(Animation::class.java).equalTo("id", id).findFirst() ?: throw RealmNotFoundId("animation", id)
    }

    fun findBackgroundById(id: Long): Background {
        return realm.where(Background::class.java).equalTo("id", id).findFirst() ?: throw RealmNotFoundId("background", id)
    }

    fun findDrawConfigById(id: Long): DrawConfig {
        return realm.where(DrawConfig::class.java).equalTo("id", id).findFirst() ?: throw RealmNotFoundId("drawConfig", id)
    }

    fun findLayeredImageById(id: Long): LayeredImage {
        return realm.where(LayeredImage::class.java).equalTo("id", id).findFirst() ?: throw RealmNotFoundId("layeredImage", id)
    }

    fun findObjectById(id: Long): Object {
        return realm.where(Object::class.java).equalTo("id", id).findFirst() ?: throw RealmNotFoundId("object", id)
    }

    fun findSpineById(id: Long): Spine {
       return spineRepo.findSpineById(id)
    }

    /**
     * Backgrounds, objects and non-example spines share one namespace, so an example spine may
     * reuse a name that others cannot.
     */
    fun isAssetNameUnique(name: String): Boolean {
        val bgWithName = realm.where(Background::class.java).equalTo("name", name).findFirst();
        val objWithName = realm.where(Object::class.java).equalTo("name", name).findFirst();
        val spineWithName = realm.where(Spine::class.java).equalTo("name", name).equalTo("isExample", false).findFirst();
        return (bgWithName == null && objWithName == null && spineWithName == null);
    }

    /**
     * Runs block with this repo as its receiver inside realm.transaction and returns whatever
     * block returns.
     */
    fun <T> transaction(block: AssetRepo.() -> T): T {
        return realm.transaction { this.block() }
    }
}
