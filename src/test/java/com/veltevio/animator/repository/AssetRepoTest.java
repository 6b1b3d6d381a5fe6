/*
 * Exercises AssetRepo over real project folders. Assets and their image files must persist across
 * closing, folder renames and reopening, and vanish when the folder is deleted. Removing an asset
 * must leave no records or files. Ids, names and layer names must stay unique. A failed
 * transaction must roll back without blocking the next one. Spines must be built correctly from an
 * animation's layers and from a background's image.
 */
package com.veltevio.animator.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.veltevio.animator.MyApplication;
import com.veltevio.animator.model.Animation;
import com.veltevio.animator.model.Background;
import com.veltevio.animator.model.DrawConfig;
import com.veltevio.animator.model.Frame;
import com.veltevio.animator.model.ImageFile;
import com.veltevio.animator.model.Layer;
import com.veltevio.animator.model.LayeredImage;
import com.veltevio.animator.model.Object;
import com.veltevio.animator.model.Scene;
import com.veltevio.animator.model.spine.Attachment;
import com.veltevio.animator.model.spine.Slot;
import com.veltevio.animator.model.spine.Spine;
import com.veltevio.animator.utils.realmUtils.RealmUtilsKt;
import io.realm.RealmModel;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import kotlin.io.FilesKt;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetRepoTest {

    /** A new image of the given size, made as the asset screens make it. */
    static void draw(AssetRepo assets, LayeredImage image, int width, int height) {
        assets.transaction(a -> {
            a.initLayeredImage(image, width, height, null, null);
            return Unit.INSTANCE;
        });
    }

    /**
     * initAnim makes the first frame, and each loop pass appends one more at the current end
     * index. Any count of 1 or less yields a single frame, and 2 yields two.
     */
    static Animation newAnimation(AssetRepo assets, Object obj, int frames) {
        Animation anim = assets.transaction(a -> a.initAnim(obj, 40, 30, null, null));
        for (int i = 1; i < frames; i++) {
            assets.transaction(a -> a.addNewFrame(anim, 40, 30, anim.getFrames().size(), null, null));
        }
        return anim;
    }

    /**
     * The width check is fixed at 40, so this suits only images made 40 wide.
     */
    private static void assertImageStored(AssetRepo assets, LayeredImage image, int layers) {
        assertEquals(layers, image.getLayers().size());
        assertEquals(40, image.getWidth());
        assertTrue(image.getBuiltImageReq().getFile(assets.getAssetsDir()).exists());
        for (Layer layer : image.getLayers()) {
            assertTrue(layer.getImageReq().getFile(assets.getAssetsDir()).exists());
        }
    }

    @Test
    public void assetsSurviveClosingAFolderRenameAndReopeningAndGoWithTheFolder() {
        Repository repo = MyApplication.Companion.get().getRepo();
        ProjectRepo project = new ProjectRepo(repo, "first");
        AssetRepo assets = new AssetRepo(project);
        Background bg = assets.createBackground();
        draw(assets, bg.getImageReq(), 40, 30);
        RealmUtilsKt.transaction(bg.getDrawConfigReq(), c -> {
            c.setBackgroundColor(Color.WHITE);
            return Unit.INSTANCE;
        });
        Object obj = assets.createObject();
        newAnimation(assets, obj, 2);
        Spine spine = assets.createSpineObject("Knight", false);
        draw(assets, spine.getUncroppedImageReq(), 40, 30);

        // A second screen on the same project gets the same objects, and its close leaves the
        // first one open.
        ProjectRepo screen = new ProjectRepo(repo, "first");
        assertSame(bg, new AssetRepo(screen).findBackgroundById(bg.getId()));
        screen.close();
        RealmUtilsKt.transaction(bg, b -> {
            b.setName("Sky");
            return Unit.INSTANCE;
        });
        project.close();

        // The project is reopened under the new folder name and found by the old ids, so the
        // stored data does not depend on the folder's name.
        File renamed = new File(repo.getProjectsDir(), "second");
        assertTrue(repo.getProjectDir("first").renameTo(renamed));
        project = new ProjectRepo(repo, "second");
        assets = new AssetRepo(project);
        Background bgBack = assets.findBackgroundById(bg.getId());
        assertEquals("Sky", bgBack.getName());
        assertEquals(Color.WHITE, bgBack.getDrawConfigReq().getBackgroundColor());
        assertImageStored(assets, bgBack.getImageReq(), 1);
        Animation anim = assets.findObjectById(obj.getId()).getAnimations().get(0);
        assertEquals(2, anim.getFrames().size());
        for (Frame frame : anim.getFrames()) assertImageStored(assets, frame.getImageReq(), 1);
        Spine spineBack = assets.getNotExampleSpines().get(0);
        assertEquals("Knight", spineBack.getName());
        assertImageStored(assets, spineBack.getUncroppedImageReq(), 1);
        project.close();

        // With the folder deleted, opening "second" again starts an empty project.
        FilesKt.deleteRecursively(renamed);
        project = new ProjectRepo(repo, "second");
        assets = new AssetRepo(project);
        assertTrue(assets.getAllBackgrounds().isEmpty());
        assertTrue(assets.getAllObjects().isEmpty());
        project.close();
    }

    @Test
    public void removingAnAssetDeletesItsRecordsAndFiles() {
        ProjectRepo project = new ProjectRepo(MyApplication.Companion.get().getRepo(), "p");
        AssetRepo assets = new AssetRepo(project);
        SceneRepo scenes = new SceneRepo(project);
        Background bg = assets.createBackground();
        draw(assets, bg.getImageReq(), 40, 30);
        // The scene refers to the background, so removing the background must also remove the
        // scene.
        scenes.transaction(s -> s.initScene(bg));
        Object obj = assets.createObject();
        Animation anim = newAnimation(assets, obj, 2);
        Spine spine = assets.getSpineRepo().createSpineFromAnim(anim);

        assets.removeBackground(bg);
        assertTrue(scenes.findAllScenes().isEmpty());
        assets.removeSpine(spine);
        assets.removeObject(obj);

        // Each of these record kinds must be gone, including the nested images, layers, files and
        // draw configs. The assets folder must also end up empty.
        List<Class<? extends RealmModel>> kinds = Arrays.asList(Background.class, Scene.class, Object.class,
                Animation.class, Frame.class, Spine.class, Slot.class, Attachment.class, LayeredImage.class,
                Layer.class, ImageFile.class, DrawConfig.class);
        for (Class<? extends RealmModel> kind : kinds) {
            assertEquals(kind.getSimpleName(), 0, project.getRealm().where(kind).findAll().size());
        }
        assertEquals(0, assets.getAssetsDir().list().length);
        project.close();
    }

    @Test
    public void idsAndNamesStayUnique() {
        ProjectRepo project = new ProjectRepo(MyApplication.Companion.get().getRepo(), "p");
        AssetRepo assets = new AssetRepo(project);
        Background first = assets.createBackground();
        Background second = assets.createBackground();
        assertNotEquals(first.getId(), second.getId());
        assertNotEquals(first.getName(), second.getName());

        LayeredImage image = first.getImageReq();
        draw(assets, image, 20, 20);
        // The new layer at index 1 is named "Layer 2". The duplicate of index 0 is then inserted
        // at index 1 as "Layer 1 2", pushing "Layer 2" down to index 2.
        assets.transaction(a -> a.addNewLayer(image, 20, 20, 1, null));
        Layer copy = assets.transaction(a -> a.duplicateLayer(image, 0, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        List<String> names = new ArrayList<>();
        for (Layer layer : image.getLayers()) names.add(layer.getName());
        assertEquals(Arrays.asList("Layer 1", "Layer 1 2", "Layer 2"), names);
        assertSame(copy, image.getLayers().get(1));

        // Backgrounds, objects and spines share one namespace; example spines stay out of it.
        RealmUtilsKt.transaction(assets.createObject(), o -> {
            o.setName("Hero");
            return Unit.INSTANCE;
        });
        assets.createSpineObject("Lamp", true);
        assertFalse(assets.isAssetNameUnique(first.getName()));
        assertFalse(assets.isAssetNameUnique("Hero"));
        assertTrue(assets.isAssetNameUnique("Lamp"));
        project.close();
    }

    @Test
    public void anEditThatFailsIsUndoneAndTheNextOneIsSaved() {
        ProjectRepo project = new ProjectRepo(MyApplication.Companion.get().getRepo(), "p");
        AssetRepo assets = new AssetRepo(project);
        Background bg = assets.createBackground();
        String name = bg.getName();
        // The name change inside the failing transaction must be rolled back, and the exception
        // must reach the caller.
        assertThrows(ArithmeticException.class, () -> RealmUtilsKt.transaction(bg, b -> {
            b.setName("Sky");
            throw new ArithmeticException();
        }));
        // The object made inside this transaction is rolled back by the division by zero, so no
        // objects remain.
        assertThrows(ArithmeticException.class, () -> assets.transaction(a -> Object.Companion.init(a.getRealm()).getId() / 0));
        assertEquals(name, bg.getName());
        assertTrue(assets.getAllObjects().isEmpty());
        // The next transaction must commit, which the reopened project confirms.
        RealmUtilsKt.transaction(bg, b -> {
            b.setName("Sea");
            return Unit.INSTANCE;
        });
        project.close();
        project = new ProjectRepo(MyApplication.Companion.get().getRepo(), "p");
        assertEquals("Sea", new AssetRepo(project).getAllBackgrounds().get(0).getName());
        project.close();
    }

    @Test
    public void spinesAreMadeFromAnAnimationsLayersAndFromALayeredImage() throws Exception {
        ProjectRepo project = new ProjectRepo(MyApplication.Companion.get().getRepo(), "p");
        AssetRepo assets = new AssetRepo(project);
        SpineRepo spines = assets.getSpineRepo();
        Object obj = assets.createObject();
        Animation anim = newAnimation(assets, obj, 1);
        LayeredImage frameImage = anim.getFrames().get(0).getImageReq();
        // The frame now holds three layers, the one at index 2 hidden.
        assets.transaction(a -> {
            a.addNewLayer(frameImage, 40, 30, 1, null);
            a.addNewLayer(frameImage, 40, 30, 2, null).setVisible(false);
            return Unit.INSTANCE;
        });
        // A spine with the animation's name already exists, so the spine built from the animation
        // gets " 2" added.
        assets.createSpineObject(anim.getName(), false);

        Spine spine = spines.createSpineFromAnim(anim);
        assertEquals(anim.getName() + " 2", spine.getName());
        // The rig editor syncs the spine with its image each time it opens.
        spines.updateSpineFromDrawingEditor(spine);
        // Of the three layers, one hidden, two end up as slots. Each slot's position is −20, −15,
        // which is minus half the 40×30 size.
        assertEquals(2, spine.getSlots().size());
        for (Slot slot : spine.getSlots()) {
            Attachment attachment = slot.getAttachments().get(0);
            assertTrue(spine.getUncroppedImageReq().getLayers().contains(attachment.getBoundLayer()));
            assertTrue(attachment.getImageReq().getFile(assets.getAssetsDir()).exists());
            assertEquals(40, attachment.getWidth());
            JSONObject position = new JSONObject(attachment.getJsonData());
            assertEquals(-20, position.getInt("x"));
            assertEquals(-15, position.getInt("y"));
        }

        Background bg = assets.createBackground();
        draw(assets, bg.getImageReq(), 40, 30);
        RealmUtilsKt.transaction(bg.getDrawConfigReq(), c -> {
            c.setBackgroundColor(Color.WHITE);
            return Unit.INSTANCE;
        });
        // The spine takes the name given. Its draw config's background colour is 0 even though the
        // background's own config is white.
        Spine fromImage = spines.createSpineFromLayeredImage(bg.getImageReq(), "Tree", bg.getDrawConfigReq());
        assertEquals("Tree", fromImage.getName());
        assertEquals(1, fromImage.getSlots().size());
        assertImageStored(assets, fromImage.getUncroppedImageReq(), 1);
        assertEquals(0, fromImage.getUncroppedImageDrawConfigReq().getBackgroundColor());
        project.close();
    }
}
