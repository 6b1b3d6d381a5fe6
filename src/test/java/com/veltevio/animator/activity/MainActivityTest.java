package com.veltevio.animator.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.veltevio.animator.activity.SpinesMainActivityTest.row;
import static com.veltevio.animator.activity.SpinesMainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.quarobex.android.QuarobexImpl;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.MyApplication;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.repository.AssetRepo;
import com.veltevio.animator.model.Background;
import com.veltevio.animator.model.Scene;
import com.veltevio.animator.repository.ProjectRepo;
import com.veltevio.animator.repository.SceneRepo;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's project folders and the project screen it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    private Activity main;

    @Before
    public void forgetLocaleReceiver() {
        QuarobexImpl.getInstance().localeReceiver = null;
    }

    private static File projectDir(String name) {
        return new File(MyApplication.Companion.get().getFilesDir(), "projects/" + name);
    }

    /** The second launcher with these project folders. */
    private void start(String... projects) throws Exception {
        for (String name : projects) projectDir(name).mkdirs();
        main = AppStart.start("MainActivity");
    }

    private RecyclerView projects() {
        return main.findViewById(R.id.rvProjects);
    }

    /** Taps the project's row and starts the project screen it opens. */
    private ActivityController<? extends Activity> open(String name) {
        Ui.click(row(projects(), name));
        return Ui.next(main);
    }

    @Test
    public void newProjectByName() throws Exception {
        start("Zoo");
        Ui.click(main.findViewById(R.id.fab));
        Ui.answer("  ", BUTTON_POSITIVE);
        assertTrue(Ui.alert().isShowing());
        Ui.answer("Zoo", BUTTON_POSITIVE);
        assertEquals("Project with name Zoo already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.alert().isShowing());
        Ui.answer("Farm", BUTTON_POSITIVE);
        assertNull(Ui.alert());
        assertTrue(projectDir("Farm").isDirectory());
        assertEquals(List.of("Farm", "Zoo"), texts(main, R.id.rvProjects));
        Activity project = Ui.next(main).get();
        assertEquals("Farm", ((TextView) project.findViewById(R.id.tvProjectName)).getText().toString());
    }

    @Test
    public void renameInTheProjectShowsInTheListOnReturn() throws Exception {
        start("Ark", "Zoo");
        ActivityController<? extends Activity> project = open("Zoo");
        Ui.click(project.get().findViewById(R.id.tvProjectName));
        Ui.answer("Ark", BUTTON_POSITIVE);
        assertEquals("Project with name Ark already exists.", ShadowToast.getTextOfLatestToast());
        Ui.answer("Zoo 2", BUTTON_POSITIVE);
        assertEquals("Zoo 2", ((TextView) project.get().findViewById(R.id.tvProjectName)).getText().toString());
        Ui.leave(project, main, true);
        assertEquals(List.of("Ark", "Zoo 2"), texts(main, R.id.rvProjects));
        assertFalse(projectDir("Zoo").exists());
        assertTrue(projectDir("Zoo 2").isDirectory());
    }

    @Test
    public void longPressDeletesTheProjectAndItsFolderAfterConfirmation() throws Exception {
        start("Ark", "Zoo");
        new File(projectDir("Zoo"), "database.realm").createNewFile();
        Ui.longClick(row(projects(), "Zoo"));
        assertEquals("Delete Zoo", shadowOf(Ui.alert()).getTitle().toString());
        Ui.answer(null, BUTTON_POSITIVE);
        assertEquals(List.of("Ark"), texts(main, R.id.rvProjects));
        assertFalse(projectDir("Zoo").exists());
    }

    @Test
    public void projectTabsTheChosenOneKeptWhenTheScreenIsMadeAnew() throws Exception {
        start("Zoo");
        ActivityController<? extends Activity> screen = open("Zoo");
        Activity project = screen.get();
        assertTrue(project.findViewById(R.id.llAssets).isShown());
        Ui.click(Ui.withText(project.findViewById(R.id.navView), "Scenes"));
        project = screen.recreate().get();
        assertTrue(project.findViewById(R.id.llScenes).isShown());
        assertFalse(project.findViewById(R.id.llAssets).isShown());
        Ui.click(Ui.withText(project.findViewById(R.id.navView), "Tasks"));
        assertEquals(List.of("No tasks yet."), texts(project, R.id.llTasks));
        assertFalse(project.findViewById(R.id.llScenes).isShown());
        Ui.click(Ui.withText(project.findViewById(R.id.navView), "Assets"));
        assertTrue(project.findViewById(R.id.llAssets).isShown());
        assertFalse(project.findViewById(R.id.llTasks).isShown());
    }

    @Test
    public void backLeavesSelectionModeFirst() throws Exception {
        ProjectRepo repo = new ProjectRepo(MyApplication.Companion.get().getRepo(), "Zoo");
        new AssetRepo(repo).createBackground();
        repo.close();
        start();
        Activity project = open("Zoo").get();
        Ui.longClick(row(project.findViewById(R.id.rvBackgrounds), "bg1"));
        assertTrue(project.findViewById(R.id.llHeaderAssetsSelection).isShown());
        Ui.back(project);
        assertFalse(project.isFinishing());
        assertTrue(project.findViewById(R.id.llHeaderCommon).isShown());
        assertFalse(project.findViewById(R.id.chbSelected).isShown());
        Ui.back(project);
        assertTrue(project.isFinishing());
    }

    @Test
    public void renamedProjectKeepsItsScenesAndSettingsUnderTheNewName() throws Exception {
        ProjectRepo repo = new ProjectRepo(MyApplication.Companion.get().getRepo(), "Zoo");
        Background bg = new AssetRepo(repo).createBackground();
        new SceneRepo(repo).transaction(scenes -> scenes.initScene(bg));
        repo.close();
        start();
        ActivityController<? extends Activity> screen = open("Zoo");
        ProjectActivity project = (ProjectActivity) screen.get();
        Ui.click(Ui.withText(project.findViewById(R.id.navView), "Scenes"));
        Ui.click(project.findViewById(R.id.tvProjectName));
        Ui.answer("Ark", BUTTON_POSITIVE);
        Ui.longClick(row(project.findViewById(R.id.rvScenes), "bg1"));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Ui.answer("Intro", BUTTON_POSITIVE);
        Ui.click(project.findViewById(R.id.fabAddScene));
        Ui.click(row(Ui.firstOf(Ui.alert().getWindow().getDecorView(), RecyclerView.class), "bg1"));
        Ui.click(Ui.withText(project.findViewById(R.id.navView), "Assets"));
        Ui.click(project.findViewById(R.id.tvBackgrounds));
        Ui.leave(screen, main, true);
        ProjectRepo renamed = new ProjectRepo(MyApplication.Companion.get().getRepo(), "Ark");
        assertFalse(renamed.getProjectSettings().getBoolean("backgroundListVisible"));
        assertEquals(List.of("Intro", "bg1"), new SceneRepo(renamed).findAllScenes().stream().map(Scene::getName).collect(Collectors.toList()));
        assertFalse(projectDir("Zoo").exists());
    }
}
