package com.veltevio.animator.activity.projectTabs;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.veltevio.animator.activity.SpinesMainActivityTest.row;
import static com.veltevio.animator.activity.SpinesMainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.quarobex.android.QuarobexImpl;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.MyApplication;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.BackgroundActivity;
import com.veltevio.animator.activity.ObjectActivity;
import com.veltevio.animator.activity.ProjectActivity;
import com.veltevio.animator.activity.SpineInfoActivity;
import com.veltevio.animator.export.flampack.FlampackExport;
import com.veltevio.animator.model.Asset;
import com.veltevio.animator.model.Object;
import com.veltevio.animator.repository.AssetRepo;
import com.veltevio.animator.repository.ProjectRepo;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The project screen's Assets tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AssetsTabTest {
    private Activity main;
    private ActivityController<? extends Activity> projectScreen;
    private ProjectActivity project;

    @Before
    public void forgetLocaleReceiver() {
        QuarobexImpl.getInstance().localeReceiver = null;
    }

    /** Project "Zoo" with a background bg1, an object obj1 with one animation and the spines of those names. */
    private static void makeProject(String... spines) {
        ProjectRepo repo = new ProjectRepo(MyApplication.Companion.get().getRepo(), "Zoo");
        AssetRepo assets = new AssetRepo(repo);
        assets.createBackground();
        Object obj = assets.createObject();
        assets.transaction(a -> a.initAnim(obj, 40, 30, null, null));
        for (String name : spines) assets.createSpineObject(name, false);
        repo.close();
    }

    /** MainActivity, then a tap on the project. */
    private void open() throws Exception {
        main = AppStart.start("MainActivity");
        Ui.click(row(main.findViewById(R.id.rvProjects), "Zoo"));
        projectScreen = Ui.next(main);
        project = (ProjectActivity) projectScreen.get();
    }

    private View view(int id) {
        return project.findViewById(id);
    }

    private void openFabMenu() {
        ViewGroup menu = project.findViewById(R.id.fabAddAsset);
        Ui.click(menu.getChildAt(menu.getChildCount() - 1));
    }

    private List<String> names(List<? extends Asset> assets) {
        return assets.stream().map(Asset::getName).collect(Collectors.toList());
    }

    private List<String> allStored() {
        AssetRepo assets = project.assetRepo;
        List<String> all = new ArrayList<>(names(assets.getAllBackgrounds()));
        all.addAll(names(assets.getAllObjects()));
        all.addAll(names(assets.getNotExampleSpines()));
        return all;
    }

    private List<String> allListed() {
        List<String> all = new ArrayList<>(texts(project, R.id.rvBackgrounds));
        all.addAll(texts(project, R.id.rvObjects));
        all.addAll(texts(project, R.id.rvSpines));
        return all;
    }

    @Test
    public void sectionsCollapseByTheirHeadersWhenNotEmptyAndStaySo() throws Exception {
        makeProject();
        open();
        assertEquals(List.of("bg1", "obj1"), allListed());
        Ui.click(view(R.id.tvSpines));
        Ui.click(view(R.id.tvBackgrounds));
        Ui.click(view(R.id.tvObjects));
        Ui.click(view(R.id.tvObjects));
        assertFalse(view(R.id.rvBackgrounds).isShown());
        assertTrue(view(R.id.rvObjects).isShown());
        assertTrue(view(R.id.rvSpines).isShown());
        Ui.leave(projectScreen, main, true);
        Ui.click(row(main.findViewById(R.id.rvProjects), "Zoo"));
        project = (ProjectActivity) Ui.next(main).get();
        assertFalse(view(R.id.rvBackgrounds).isShown());
        assertTrue(view(R.id.rvObjects).isShown());
        assertTrue(view(R.id.rvSpines).isShown());
    }

    @Test
    public void fabMenuMakesANewBackgroundAndObject() throws Exception {
        new File(MyApplication.Companion.get().getFilesDir(), "projects/Zoo").mkdirs();
        open();
        openFabMenu();
        Ui.click(view(R.id.fabBackground));
        ActivityController<? extends Activity> child = Ui.next(project);
        assertTrue(child.get() instanceof BackgroundActivity);
        Ui.leave(child, project, true);
        openFabMenu();
        Ui.click(view(R.id.fabObject));
        child = Ui.next(project);
        assertTrue(child.get() instanceof ObjectActivity);
        Ui.leave(child, project, true);
        assertEquals(List.of("bg1", "obj1"), allListed());
        assertEquals(List.of("bg1", "obj1"), allStored());
    }

    @Test
    public void fabMenuMakesANewUniquelyNamedSpineAndOpensIt() throws Exception {
        makeProject("spine 1");
        open();
        openFabMenu();
        Ui.click(view(R.id.fabSpineObject));
        assertEquals("spine 2", Ui.firstOf(Ui.alert().getWindow().getDecorView(), EditText.class).getText().toString());
        Ui.answer("bg1", BUTTON_POSITIVE);
        assertEquals("Name bg1 is already used.", ShadowToast.getTextOfLatestToast());
        Ui.answer("Hero", BUTTON_POSITIVE);
        assertNull(Ui.alert());
        assertEquals(List.of("Hero", "spine 1"), texts(project, R.id.rvSpines));
        Activity info = Ui.next(project).get();
        assertTrue(info instanceof SpineInfoActivity);
        assertEquals("Hero", ((TextView) info.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void packImportedThroughTheFileChooser() throws Exception {
        makeProject("Hero");
        ProjectRepo source = new ProjectRepo(MyApplication.Companion.get().getRepo(), "Zoo");
        AssetRepo assets = new AssetRepo(source);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        FlampackExport.INSTANCE.exportResourcePack(assets, assets.getAllObjects(), assets.getAllBackgrounds(),
                assets.getNotExampleSpines(), new File(downloads, "zoo.flampack"), (done, all) -> Unit.INSTANCE);
        source.close();
        open();
        Ui.click(view(R.id.btnImportRes));
        ActivityController<? extends Activity> chooser = Ui.next(project);
        ListView files = chooser.get().findViewById(R.id.lvFiles);
        files.performItemClick(files.getChildAt(0), 0, 0);
        Ui.leave(chooser, project, false);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("bg1", "bg1 2", "obj1", "obj1 2", "Hero", "Hero 2"), allListed());
    }

    @Test
    public void selectAllTogglesThenDeleteAfterConfirmation() throws Exception {
        makeProject("Hero");
        open();
        Ui.longClick(row((RecyclerView) view(R.id.rvObjects), "obj1"));
        Ui.click(view(R.id.btnSelectAll));
        Ui.click(view(R.id.btnSelectAll));
        assertFalse(Ui.firstOf(view(R.id.rvObjects), CheckBox.class).isChecked());
        Ui.click(view(R.id.btnSelectAll));
        for (int id : new int[]{R.id.rvBackgrounds, R.id.rvObjects, R.id.rvSpines}) {
            assertTrue(Ui.firstOf(view(id), CheckBox.class).isChecked());
        }
        Ui.click(view(R.id.btnDeleteSelected));
        assertEquals("Delete 3 assets?", shadowOf(Ui.alert()).getMessage().toString());
        Ui.answer(null, BUTTON_POSITIVE);
        assertEquals(List.of(), allListed());
        assertEquals(List.of(), allStored());
        assertTrue(view(R.id.llHeaderCommon).isShown());
    }

    @Test
    public void selectedAssetsExportedAsAPack() throws Exception {
        makeProject("Hero", "Other");
        open();
        Ui.longClick(row((RecyclerView) view(R.id.rvBackgrounds), "bg1"));
        Ui.click(row((RecyclerView) view(R.id.rvSpines), "Hero"));
        Ui.click(view(R.id.btnExportSelected));
        View dialog = Ui.dialog().getWindow().getDecorView();
        assertEquals("Zoo", Ui.firstOf(dialog, EditText.class).getText().toString());
        Ui.click(dialog.findViewById(R.id.btnSaveToDownloads));
        AssetRepo other = new AssetRepo(new ProjectRepo(project.getRepo(), "other"));
        File pack = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zoo.flampack");
        try (FileInputStream in = new FileInputStream(pack)) {
            FlampackExport.INSTANCE.importResourcePack(in, other, false, false, false);
        }
        assertEquals(List.of("bg1"), names(other.getAllBackgrounds()));
        assertEquals(List.of(), names(other.getAllObjects()));
        assertEquals(List.of("Hero"), names(other.getNotExampleSpines()));
        assertFalse(view(R.id.llHeaderAssetsSelection).isShown());
    }

    @Test
    public void spinesReloadWhenAnOpenedObjectMarksThem() throws Exception {
        makeProject();
        open();
        Ui.click(row((RecyclerView) view(R.id.rvObjects), "obj1"));
        ActivityController<? extends Activity> object = Ui.next(project);
        Ui.click(object.get().findViewById(R.id.btnOptions));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(4));
        Ui.idle();
        Intent info = shadowOf(object.get()).getNextStartedActivity();
        assertEquals(SpineInfoActivity.class.getName(), info.getComponent().getClassName());
        Ui.leave(object, project, true);
        assertEquals(names(project.assetRepo.getNotExampleSpines()), texts(project, R.id.rvSpines));
        assertEquals(1, texts(project, R.id.rvSpines).size());
    }
}
