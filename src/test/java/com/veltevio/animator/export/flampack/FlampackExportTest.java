/*
 * Round-trips resource packs between two projects. exportPack builds a "source" project with a
 * 40×30 background, an object with a two-frame animation and a spine made from that animation,
 * records every layer file name and writes the zip. Imports into "target" are then checked for
 * unique names, rebuilt layer bindings, the three import flags, migration of hand-written version
 * 1 and 2 packs, and rollback when an import throws. zip() builds packs in memory for the
 * hand-written cases.
 */
package com.veltevio.animator.export.flampack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veltevio.animator.MyApplication;
import com.veltevio.animator.model.Animation;
import com.veltevio.animator.model.Background;
import com.veltevio.animator.model.Frame;
import com.veltevio.animator.model.Layer;
import com.veltevio.animator.model.Object;
import com.veltevio.animator.model.spine.Attachment;
import com.veltevio.animator.model.spine.Slot;
import com.veltevio.animator.model.spine.Spine;
import com.veltevio.animator.repository.AssetRepo;
import com.veltevio.animator.repository.ProjectRepo;
import com.veltevio.animator.repository.Repository;
import com.veltevio.animator.utils.realmUtils.RealmUtilsKt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlampackExportTest {
    /**
     * exportPack fills this with every layer file in the source realm, and each one must appear as
     * a zip entry. JUnit makes a new test instance for each test method, so the list starts empty
     * every time.
     */
    private final List<String> layerFiles = new ArrayList<>();

    private static Repository repo() {
        return MyApplication.Companion.get().getRepo();
    }

    /** Project "source" with a background, an object with a two-frame animation and a spine, exported as a pack. */
    private File exportPack() throws Exception {
        ProjectRepo project = new ProjectRepo(repo(), "source");
        AssetRepo assets = new AssetRepo(project);
        Background bg = assets.createBackground();
        assets.transaction(a -> {
            a.initLayeredImage(bg.getImageReq(), 40, 30, null, null);
            return Unit.INSTANCE;
        });
        Object obj = assets.createObject();
        Animation anim = assets.transaction(a -> a.initAnim(obj, 40, 30, null, null));
        // Index 1 follows the frame made by initAnim, which gives the two frames the import test
        // expects.
        assets.transaction(a -> a.addNewFrame(anim, 40, 30, 1, null, null));
        Spine spine = assets.getSpineRepo().createSpineFromAnim(anim);
        // The query takes all Layer records in the realm: the background's, the frames' and the
        // spine's.
        for (Layer layer : project.getRealm().where(Layer.class).findAll()) {
            layerFiles.add(layer.getImageReq().getFileName());
        }
        File zip = new File(repo().getCacheDir(), "pack.zip");
        // The arguments are the chosen objects, backgrounds and spines, then the target file. The
        // progress callback ignores its counts.
        FlampackExport.INSTANCE.exportResourcePack(assets, Collections.singletonList(obj),
                Collections.singletonList(bg), Collections.singletonList(spine), zip, (done, all) -> Unit.INSTANCE);
        project.close();
        return zip;
    }

    private static Set<String> names(List<? extends com.veltevio.animator.model.Asset> assets) {
        Set<String> names = new HashSet<>();
        for (com.veltevio.animator.model.Asset asset : assets) names.add(asset.getName());
        return names;
    }

    @Test
    public void chosenAssetsTravelAsAPackWithNamesMadeUnique() throws Exception {
        File zip = exportPack();
        Set<String> entries = new HashSet<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(e -> entries.add(e.getName()));
        }
        assertTrue(entries.contains(FlampackExportKt.RESOURCE_PACK_JSON));
        assertTrue(entries.containsAll(layerFiles));

        ProjectRepo project = new ProjectRepo(repo(), "target");
        AssetRepo assets = new AssetRepo(project);
        // The target already has a background with the name the source background had. The
        // imported one must therefore come in as that name plus " 2".
        Background own = assets.createBackground();
        try (InputStream in = new FileInputStream(zip)) {
            // With all three flags false, every asset in the pack is imported.
            FlampackExport.INSTANCE.importResourcePack(in, assets, false, false, false);
        }
        assertEquals(Set.of(own.getName(), own.getName() + " 2"), names(assets.getAllBackgrounds()));
        Animation anim = assets.getAllObjects().get(0).getAnimations().get(0);
        assertEquals(2, anim.getFrames().size());
        for (Frame frame : anim.getFrames()) {
            Layer layer = frame.getImageReq().getLayers().get(0);
            assertTrue(layer.getImageReq().getFile(assets.getAssetsDir()).exists());
        }
        Spine spine = assets.getNotExampleSpines().get(0);
        assertEquals(1, spine.getSlots().size());
        Attachment attachment = spine.getSlots().get(0).getAttachments().get(0);
        // The attachment's bound layer must be the very layer object in the target spine's image,
        // not a separate record with the same data.
        assertSame(spine.getUncroppedImageReq().getLayers().get(0), attachment.getBoundLayer());
        assertTrue(attachment.getImageReq().getFile(assets.getAssetsDir()).exists());
        project.close();
    }

    @Test
    public void importHonoursSkipExistingOnlySpinesAndExampleMode() throws Exception {
        File zip = exportPack();
        ProjectRepo project = new ProjectRepo(repo(), "target");
        AssetRepo assets = new AssetRepo(project);
        // Importing the same pack twice with the second flag set adds nothing the second time, so
        // each kind still counts one.
        for (int i = 0; i < 2; i++) {
            try (InputStream in = new FileInputStream(zip)) {
                FlampackExport.INSTANCE.importResourcePack(in, assets, false, true, false);
            }
        }
        assertEquals(1, assets.getAllBackgrounds().size());
        assertEquals(1, assets.getAllObjects().size());
        assertEquals(1, assets.getNotExampleSpines().size());

        try (InputStream in = new FileInputStream(zip)) {
            // With the first and third flags set, no backgrounds or objects are added. The spine
            // comes in as an example spine keeping the existing spine's name, since example spines
            // sit outside the shared namespace.
            FlampackExport.INSTANCE.importResourcePack(in, assets, true, false, true);
        }
        assertEquals(1, assets.getAllBackgrounds().size());
        assertEquals(1, assets.getAllObjects().size());
        assertEquals(1, assets.getNotExampleSpines().size());
        Spine example = assets.getExampleSpines().get(0);
        assertEquals(assets.getNotExampleSpines().get(0).getName(), example.getName());
        project.close();
    }

    /**
     * Writes the pack JSON under RESOURCE_PACK_JSON, then one entry per image name holding three
     * arbitrary bytes. The tests only check that the image files get created.
     */
    private static InputStream zip(String json, String... images) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(FlampackExportKt.RESOURCE_PACK_JSON));
            zip.write(json.getBytes());
            for (String image : images) {
                zip.putNextEntry(new ZipEntry(image));
                zip.write(new byte[] {1, 2, 3});
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * The JSON uses single quotes, which org.json's parser accepts.
     */
    private static final String DRAW_CONFIG =
            "{'latestColors': [-16777216], 'latestFrame': 0, 'backgroundColor': 0, 'brushState': {}}";

    /**
     * Describes a 40×30 image with one visible layer whose file is named after the layer plus
     * ".png". That name must also appear among the zip's entries.
     */
    private static String image(String layer) {
        return "{'width': 40, 'height': 30, 'builtImageName': 'built.png',"
                + " 'layers': [{'name': '" + layer + "', 'isVisible': true, 'imageName': '" + layer + ".png'}]}";
    }

    @Test
    public void packsOfOlderVersionsImportThroughTheMigration() throws Exception {
        ProjectRepo project = new ProjectRepo(repo(), "target");
        AssetRepo assets = new AssetRepo(project);
        String version1 = "{'version': 1, 'objects': [], 'backgrounds': [{'name': 'Sky', 'drawConfig': "
                + DRAW_CONFIG + ", 'image': " + image("clouds") + "}]}";
        FlampackExport.INSTANCE.importResourcePack(zip(version1, "clouds.png"), assets, false, false, false);
        assertEquals("Sky", assets.getAllBackgrounds().get(0).getName());

        // Version 2: layers have no ids, and a slot keeps its bone in jsonData.
        String version2 = "{'version': 2, 'objects': [], 'backgrounds': [], 'spines': [{'name': 'Old',"
                + " 'riggingDrawConfigJson': {}, 'bonesJson': {}, 'uncroppedImage': " + image("arm") + ","
                + " 'uncroppedImageDrawConfig': " + DRAW_CONFIG + ","
                + " 'slots': [{'name': 'arm', 'jsonData': {'x': 5, 'y': 6, 'rotation': 0, 'boneId': 7},"
                + " 'attachments': [{'name': 'arm', 'width': 40, 'height': 30, 'imageName': 'arm_a.png'}]}]}]}";
        // After migration the slot must carry bone 7, and the attachment's jsonData must hold the
        // slot's old x of 5. The attachment must also be bound to the uncropped image's layer,
        // even though version 2 layers have no ids to match by.
        FlampackExport.INSTANCE.importResourcePack(zip(version2, "arm.png", "arm_a.png"), assets, false, false, false);
        Spine spine = assets.getNotExampleSpines().get(0);
        Slot slot = spine.getSlots().get(0);
        assertEquals(7, slot.getBoneId());
        Attachment attachment = slot.getAttachments().get(0);
        assertSame(spine.getUncroppedImageReq().getLayers().get(0), attachment.getBoundLayer());
        assertEquals(5, new JSONObject(attachment.getJsonData()).getInt("x"));
        assertTrue(attachment.getImageReq().getFile(assets.getAssetsDir()).exists());
        project.close();
    }

    @Test
    public void aPackThatFailsHalfwayLeavesTheProjectAsItWas() throws Exception {
        ProjectRepo project = new ProjectRepo(repo(), "target");
        AssetRepo assets = new AssetRepo(project);
        Background own = assets.createBackground();
        // This version 4 pack lists two objects and makes the import throw
        // IllegalArgumentException. If any object were kept, the object list checked below would
        // not be empty.
        String pack = "{'version': 4, 'backgrounds': [], 'objects': [{'name': 'Hero', 'objectType': 'COLLECT',"
                + " 'animations': []}, {'name': 'Ghost', 'objectType': 'FLYING', 'animations': []}]}";
        assertThrows(IllegalArgumentException.class,
                () -> FlampackExport.INSTANCE.importResourcePack(zip(pack), assets, false, false, false));

        assertTrue(assets.getAllObjects().isEmpty());
        // A transaction left open would make this one throw.
        RealmUtilsKt.transaction(own, b -> {
            b.setName("Sky");
            return Unit.INSTANCE;
        });
        project.close();
        // Reopening the project shows what reached disk: no objects, and the later rename.
        project = new ProjectRepo(repo(), "target");
        AssetRepo reopened = new AssetRepo(project);
        assertTrue(reopened.getAllObjects().isEmpty());
        assertEquals("Sky", reopened.getAllBackgrounds().get(0).getName());
        project.close();
    }
}
