/*
 * Turns objects, backgrounds and spines into one JSON tree and reads such a tree back into new
 * models. While the export walks the tree, it adds the file name of each image it meets to a
 * shared fileNames list. exportResourcePack then zips the JSON together with the files from that
 * list. Import unzips the pack into a cache directory and migrates the JSON. It then rebuilds
 * every model inside a single realm transaction and copies each referenced image from the unzip
 * directory into the assets directory.
 */
package com.veltevio.animator.export.flampack

import com.veltevio.animator.model.Animation
import com.veltevio.animator.model.Background
import com.veltevio.animator.model.DrawConfig
import com.veltevio.animator.model.Frame
import com.veltevio.animator.model.ImageFile
import com.veltevio.animator.model.Layer
import com.veltevio.animator.model.LayeredImage
import com.veltevio.animator.model.Object
import com.veltevio.animator.model.ObjectType
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.utils.commonUtils.logDebug
import com.veltevio.animator.utils.commonUtils.makeNameUnique
import com.veltevio.animator.utils.commonUtils.safeJson
import com.veltevio.animator.utils.commonUtils.toIntJsonArray
import com.veltevio.animator.utils.commonUtils.toIntList
import com.veltevio.animator.utils.commonUtils.toJsonArray
import com.veltevio.animator.utils.commonUtils.toList

import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import org.json.JSONObject

/**
 * Name of the zip entry that holds the JSON; export writes it first and import reads it back from
 * the unzip directory.
 */
const val RESOURCE_PACK_JSON = "resourcePack.json"

object FlampackExport {
    /**
     * Stores only the file name in the JSON, never the image data, and adds that name to fileNames
     * so the file can be zipped alongside.
     */
    fun exportJson(imageFile: ImageFile, fileNames: MutableList<String>): String {
        fileNames += imageFile.fileName
        return  imageFile.fileName
    }

    fun exportJson(animation: Animation, fileNames: MutableList<String>): JSONObject {
        return JSONObject().apply {
            put("name", animation.name)
            put("drawConfig", exportJson(animation.drawConfigReq))
            put("fps", animation.fps)
            put("shiftX", animation.shiftX)
            put("shiftY", animation.shiftY)
            put("isLoop", animation.isLoop)
            // Frames are mapped in list order, so import rebuilds them in the same order.
            val framesJsonArray = animation.frames.map { exportJson(it, fileNames) }.toJsonArray()
            put("frames", framesJsonArray)
        }
    }

    fun exportJson(background: Background, fileNames: MutableList<String>): JSONObject {
        return JSONObject().apply {
            put("name", background.name)
            put("drawConfig", exportJson(background.drawConfigReq))
            put("image", exportJson(background.imageReq, fileNames))
        }
    }

    fun exportJson(drawConfig: DrawConfig): JSONObject {
        return JSONObject().apply {
            put("latestColors", drawConfig.latestColors.toIntJsonArray())
            put("latestFrame", drawConfig.latestFrame)
            put("latestLayer", drawConfig.latestLayer)
            put("backgroundColor", drawConfig.backgroundColor)
            put("brushState", drawConfig.brushStateJson.safeJson())
        }
    }

    fun exportJson(frame: Frame, fileNames: MutableList<String>): JSONObject {
        return JSONObject().apply {
            put("image", exportJson(frame.imageReq, fileNames))
        }
    }

    fun exportJson(layer: Layer, fileNames: MutableList<String>): JSONObject {
        return JSONObject().apply {
            put("isVisible", layer.isVisible)
            put("name", layer.name)
            put("lastEdited", layer.lastEdited)
            put("id", layer.id)
            // The key is "imageName" and the value is a plain file name string; importLayer reads
            // the same key.
            put("imageName", exportJson(layer.imageReq, fileNames))
        }
    }

    fun exportJson(layeredImage: LayeredImage, fileNames: MutableList<String>): JSONObject {
        return JSONObject().apply {
            // The flattened image is exported as a file name next to the per-layer images, so both
            // land in fileNames.
            put("builtImageName", exportJson(layeredImage.builtImageReq, fileNames))
            put("width", layeredImage.width)
            put("height", layeredImage.height)
            val jsonArray = layeredImage.layers.map { exportJson(it, fileNames) }.toJsonArray()
            put("layers", jsonArray) }
    }

    fun exportJson(`object`: Object, fileNames: MutableList<String>): JSONObject {
        return JSONObject().apply {
            put("objectType", `object`.objectType.name)
            put("name", `object`.name)
            val jsonArray = `object`.animations.map { exportJson(it, fileNames) }.toJsonArray()
            put("animations", jsonArray)
        }
    }

    /**
     * The progress callback gets (0, total) before any file is written and then (i + 1, total)
     * after each one. The total counts only files that exist on disk, and the JSON entry is not
     * counted.
     */
    fun exportResourcePack(assetRepo: AssetRepo, objects: List<Object>,
            backgrounds: List<Background>, spines: List<Spine>, zipFile: File,
            progressCallback: (Int, Int) -> Unit = { _, _ -> }) {
        val fileNames = mutableListOf<String>()
        val jo = exportResourcePackJson(fileNames, objects, backgrounds, spines)
        // Names are resolved against assetsDir; any name whose file is absent is dropped here
        // without an error.
        val files = fileNames.map { assetRepo.assetsDir.resolve(it) }.filter { it.exists() }
        ZipOutputStream(zipFile.outputStream()).use { zip ->
            progressCallback(0, files.size)
            zip.putNextEntry(ZipEntry(RESOURCE_PACK_JSON))
            zip.write(jo.toString().toByteArray())
            for ((index, file) in files.withIndex()) {
                // Entries are stored under the bare file name, with no folders, which matches how
                // importImageFile resolves names directly in srcDir.
                zip.putNextEntry(ZipEntry(file.name))
                // Copies in blocks, so a file is never loaded whole into memory.
                file.forEachBlock { buffer, bytesRead ->
                    zip.write(buffer, 0, bytesRead) }
                progressCallback(index + 1, files.size)
            }
        }
    }

    /**
     * Fills fileNames as a side effect, in traversal order, so the caller must pass a list and
     * read it after this returns.
     */
    fun exportResourcePackJson(fileNames: MutableList<String>, objects: List<Object>,
            backgrounds: List<Background>, spines: List<Spine>): JSONObject {
        return JSONObject().apply {
            // Version stamp that FlampackMigration.migrate checks when the pack is imported.
            put("version", FlampackMigration.CURRENT_VERSION)
            // Sorting by id keeps the JSON order stable whatever order the caller's list has.
            val objectsJsonArray = objects.sortedBy { it.id }.map { exportJson(it, fileNames) }.toJsonArray()
            // Frames, layers are nested - so nesting export functions to pass fileNames.
            put("objects", objectsJsonArray)

            val backgroundsJsonArray = backgrounds.sortedBy { it.id }.map { exportJson(it, fileNames) }.toJsonArray()
            put("backgrounds", backgroundsJsonArray)

            val spinesJson = spines.sortedBy { it.id }.map { SpineExport.exportSpine(it, fileNames) }.toJsonArray()
            put("spines", spinesJson)
        }
    }

    /**
     * Required keys use getX and throw JSONException when missing; each frame gets this
     * animation's key as its owner.
     */
    fun importAnimation(ownerKey: String, jo: JSONObject, importParams: ImportParams): Animation {
        val animation = Animation.init(importParams.realm, ownerKey)
        animation.name = jo.getString("name")
        importDrawConfig(animation.drawConfigReq, jo.getJSONObject("drawConfig"))
        animation.fps = jo.getDouble("fps")
        animation.shiftX = jo.getInt("shiftX")
        animation.shiftY = jo.getInt("shiftY")
        animation.isLoop = jo.getBoolean("isLoop")
        animation.frames.addAll(jo.getJSONArray("frames").toList()
            .map { importFrame(animation.key(), it, importParams) })
        return animation
    }

    fun importBackground(jo: JSONObject, importParams: ImportParams, existingBackgroundNames: MutableSet<String>) {
        val name = jo.getString("name")
        // With skipExisting set, a background whose name already exists is dropped whole;
        // otherwise it is imported under a unique name.
        if (importParams.skipExisting && existingBackgroundNames.contains(name)) return

        val background = Background.init(importParams.realm)
        val uniqueName = existingBackgroundNames.makeNameUnique(name)
        // The new name joins the set, so a second background with the same name later in the same
        // pack is also renamed.
        existingBackgroundNames += uniqueName
        background.name = uniqueName
        importDrawConfig(background.drawConfigReq, jo.getJSONObject("drawConfig"))
        importLayeredImage(background.imageReq, jo.getJSONObject("image"), importParams)
    }

    fun importDrawConfig(initDrawConfig: DrawConfig, jo: JSONObject) {
        initDrawConfig.setLatestColors(jo.getJSONArray("latestColors").toIntList().toIntArray())
        initDrawConfig.latestFrame = jo.getInt("latestFrame")
        // latestLayer defaults to -1 and brushState to an empty string when absent, so older packs
        // without them still load; the other keys are required.
        initDrawConfig.latestLayer = jo.optInt("latestLayer", -1)
        initDrawConfig.backgroundColor = jo.getInt("backgroundColor")
        initDrawConfig.brushStateJson = jo.optJSONObject("brushState")?.toString() ?: ""
    }

    fun importFrame(ownerKey: String, jo: JSONObject, importParams: ImportParams): Frame {
        val frame = Frame.init(importParams.realm, ownerKey)
        importLayeredImage(frame.imageReq, jo.getJSONObject("image"), importParams)
        return frame
    }

    /**
     * The destination comes from the ImageFile itself. The copy happens only when the named file
     * exists and lies inside srcDir; otherwise nothing is copied and no error is raised.
     */
    fun importImageFile(initImageFile: ImageFile, jsonName: String, importParams: ImportParams) {
        val file = initImageFile.getFile(importParams.assetsDir)
        val fileJsonSrc = importParams.srcDir.resolve(jsonName)
        if (fileJsonSrc.exists() && isInsideDir(importParams.srcDir, fileJsonSrc)) {
            fileJsonSrc.copyTo(file, overwrite = true)
        }
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        // Appending the separator stops a sibling such as /cache/flampack_unzip2/a from matching
        // /cache/flampack_unzip, and also excludes srcDir itself.
        return file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
    }

    fun importLayer(ownerKey: String, jo: JSONObject, importParams: ImportParams): Layer {
        val layer = Layer.init(importParams.realm, ownerKey)
        layer.name = jo.getString("name")
        layer.isVisible = jo.getBoolean("isVisible")
        // Maps the exported id to the new layer, so later lookups by the id from the pack find the
        // rebuilt layer; packs without ids skip this.
        if (jo.has("id")) {
            importParams.layerByOldId[jo.getLong("id")] = layer
        }
        if (jo.has("lastEdited")) {
            layer.lastEdited = jo.getLong("lastEdited")
        }
        importImageFile(layer.imageReq, jo.getString("imageName"), importParams)
        return layer
    }

    fun importLayeredImage(initLayeredImage: LayeredImage, jo: JSONObject, importParams: ImportParams) {
        initLayeredImage.width = jo.getInt("width")
        initLayeredImage.height = jo.getInt("height")
        // Layers are owned by this image's key; the built image is copied after all layer images.
        initLayeredImage.layers.addAll(jo.getJSONArray("layers").toList()
            .map { importLayer(initLayeredImage.key(), it, importParams) })

        importImageFile(initLayeredImage.builtImageReq, jo.getString("builtImageName"), importParams)
    }

    fun importObject(jo: JSONObject, importParams: ImportParams, existingObjectNames: MutableSet<String>) {
        val name = jo.getString("name")
        if (importParams.skipExisting && existingObjectNames.contains(name)) return

        val `object` = Object.init(importParams.realm)
        // valueOf throws IllegalArgumentException when the stored type name is not an ObjectType
        // constant.
        `object`.objectType = ObjectType.valueOf(jo.getString("objectType"))
        val uniqueName = existingObjectNames.makeNameUnique(name)
        existingObjectNames += uniqueName
        `object`.name = uniqueName

        `object`.animations.addAll(jo.getJSONArray("animations").toList()
            .map { importAnimation(`object`.key(), it, importParams) })
    }

    /**
     * Each import wipes and recreates the same cache directory, so leftovers from an earlier
     * import never mix in.
     */
    fun importResourcePack(inputStream: InputStream, assetRepo: AssetRepo, onlySpines: Boolean = false, skipExisting: Boolean = false, exampleMode: Boolean = false) {
        val importDir = assetRepo.repo.getCacheDir().resolve("flampack_unzip")
        val isImportDirDeleted = importDir.deleteRecursively()
        logDebug("deleted old import dir: $isImportDirDeleted")
        importDir.mkdirs()

        ZipInputStream(inputStream).use { zip ->
            while (true) {
                var entry: ZipEntry? = zip.nextEntry
                if (entry == null) break
                // Directory entries carry no data; only file entries are written out.
                if (entry.isDirectory) {
                    zip.closeEntry()
                    continue
                }
                val target = importDir.resolve(entry.name)
                // Skip entries whose path would leave the import dir
                if (!target.canonicalPath.startsWith(importDir.canonicalPath + File.separator)) {
                    continue
                }
                // readBytes reads only to the end of the current entry, so the loop moves on to
                // the next entry cleanly.
                target.writeBytes(zip.readBytes())
            }
        }

        // Throws if the pack has no resourcePack.json entry.
        val jo = JSONObject(importDir.resolve(RESOURCE_PACK_JSON).readText())
        val importParams = ImportParams(
            srcDir = importDir,
            assetRepo = assetRepo,
            onlySpines = onlySpines,
            skipExisting = skipExisting,
            exampleMode = exampleMode
        )
        importResourcePackJson(jo, importParams)
    }

    fun importResourcePackJson(jo: JSONObject, importParams: ImportParams) {
        // The return value of migrate is not used, so the reads below rely on jo as migrate leaves
        // it.
        FlampackMigration.migrate(jo)
        val assetRepo = importParams.assetRepo
        // Every model is created in one transaction. An exception partway through cancels the
        // database writes, but image files already copied stay in assetsDir.
        assetRepo.realm.executeTransaction {

            val existingObjectNames = assetRepo.allObjects.map { it.name }.toMutableSet()
            val existingBackgroundNames = assetRepo.allBackgrounds.map { it.name }.toMutableSet()
            // Spine names are checked only against spines of the same kind, example or not, so the
            // same name may exist in both sets.
            val existingSpineNames = if (importParams.exampleMode) {
                assetRepo.exampleSpines.map { it.name }.toMutableSet()
            } else {
                assetRepo.notExampleSpines.map { it.name }.toMutableSet()
            }

            // With onlySpines set, objects and backgrounds are skipped. Those two arrays are
            // required when read, while "spines" is optional and may be absent.
            if (!importParams.onlySpines) {
                jo.getJSONArray("objects").toList().forEach { importObject(it, importParams, existingObjectNames) }
                jo.getJSONArray("backgrounds").toList()
                    .forEach { importBackground(it, importParams, existingBackgroundNames) }
            }
            jo.optJSONArray("spines")?.toList()?.forEach {
                SpineExport.importSpine(it, importParams, existingSpineNames)
            }
        }
    }
}
