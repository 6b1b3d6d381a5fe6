package com.veltevio.animator.activity.projectTabs;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.veltevio.animator.activity.SpinesMainActivityTest.row;
import static com.veltevio.animator.activity.SpinesMainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.quarobex.android.QuarobexImpl;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.MyApplication;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.ProjectActivity;
import com.veltevio.animator.activity.SceneActivity;
import com.veltevio.animator.model.Background;
import com.veltevio.animator.model.Scene;
import com.veltevio.animator.repository.AssetRepo;
import com.veltevio.animator.repository.ProjectRepo;
import com.veltevio.animator.repository.SceneRepo;
import java.util.List;
import java.util.stream.Collectors;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The project screen's Scenes tab and the scene screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ScenesTest.ShadowShownSurface.class)
public class ScenesTest {
    /** A surface view whose canvas paints into a bitmap, as the screen would show it. */
    @Implements(SurfaceView.class)
    public static class ShadowShownSurface extends ShadowSurfaceView {
        Bitmap screen;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return screen == null ? null : new Canvas(screen);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /** The window shows the surface: it gets a bitmap of the view's size and the callbacks hear of it. */
        void create(SurfaceView view) {
            screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        }
    }

    private Activity main;
    private ActivityController<? extends Activity> projectScreen;
    private ProjectActivity project;

    @Before
    public void forgetLocaleReceiver() {
        QuarobexImpl.getInstance().localeReceiver = null;
    }

    /** Project "Zoo" with backgrounds bg1 (red) and bg2 (blue), 400 x 200, and a scene on each, bg2's the newest. */
    private static void makeProject() {
        ProjectRepo repo = new ProjectRepo(MyApplication.Companion.get().getRepo(), "Zoo");
        AssetRepo assets = new AssetRepo(repo);
        SceneRepo scenes = new SceneRepo(repo);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            Background bg = assets.createBackground();
            Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
            assets.transaction(a -> {
                a.initLayeredImage(bg.getImageReq(), 400, 200, null, image);
                return Unit.INSTANCE;
            });
            scenes.transaction(s -> s.initScene(bg));
        }
        repo.close();
    }

    /** The project from MainActivity, on its Scenes tab. */
    private void openScenes() throws Exception {
        main = AppStart.start("MainActivity");
        Ui.click(row(main.findViewById(R.id.rvProjects), "Zoo"));
        projectScreen = Ui.next(main);
        project = (ProjectActivity) projectScreen.get();
        Ui.click(Ui.withText(project.findViewById(R.id.navView), "Scenes"));
    }

    private RecyclerView scenes() {
        return project.findViewById(R.id.rvScenes);
    }

    private List<String> storedScenes() {
        return project.sceneRepo.findAllScenes().stream().map(Scene::getName).collect(Collectors.toList());
    }

    /** Long press on the scene's row and the menu item of that title. */
    private void menu(String scene, String item) {
        Ui.longClick(row(scenes(), scene));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(item)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        Ui.idle();
    }

    private void addSceneOn(String background) {
        Ui.click(project.findViewById(R.id.fabAddScene));
        Ui.click(row(Ui.firstOf(Ui.alert().getWindow().getDecorView(), RecyclerView.class), background));
    }

    @Test
    public void sceneAddedOnAChosenBackgroundShowsFirst() throws Exception {
        makeProject();
        openScenes();
        assertEquals(List.of("bg2", "bg1"), texts(project, R.id.rvScenes));
        addSceneOn("bg1");
        assertNull(Ui.alert());
        assertEquals(List.of("bg1", "bg2", "bg1"), texts(project, R.id.rvScenes));
        List<Scene> stored = project.sceneRepo.findAllScenes();
        assertEquals("bg1", stored.get(2).getBackground().getName());
        Ui.click(Ui.withText(project.findViewById(R.id.navView), "Assets"));
        Ui.click(Ui.withText(project.findViewById(R.id.navView), "Scenes"));
        assertEquals(List.of("bg1", "bg2", "bg1"), texts(project, R.id.rvScenes));
    }

    private static MotionEvent pinch(long down, int action, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 360 + (i == 0 ? -spread : spread);
            coords[i].y = 400;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, action == MotionEvent.ACTION_DOWN ? 1 : 2,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void openedSceneShowsItsBackgroundZoomsAndResets() throws Exception {
        makeProject();
        openScenes();
        Ui.click(row(scenes(), "bg2"));
        SceneActivity scene = (SceneActivity) Ui.next(project).get();
        assertEquals("bg2", ((TextView) scene.findViewById(R.id.tvName)).getText().toString());
        SurfaceView surface = scene.surfaceView;
        ShadowShownSurface shown = Shadow.extract(surface);
        shown.create(surface);
        assertEquals(Color.BLUE, shown.screen.getPixel(surface.getWidth() / 2, surface.getHeight() / 2));
        assertEquals(scene.getColor(R.color.backgroundLightGray), shown.screen.getPixel(2, 2));

        long down = SystemClock.uptimeMillis();
        surface.onTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 180));
        surface.onTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180));
        for (int spread = 190; spread <= 350; spread += 10) surface.onTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, spread));
        TextView scale = scene.findViewById(R.id.tvScale);
        float zoomed = Float.parseFloat(scale.getText().toString());
        Ui.longClick(scale);
        float reset = Float.parseFloat(scale.getText().toString());
        assertTrue(zoomed + " after the pinch, " + reset + " reset", zoomed > 1.5 * reset);
        assertEquals(Color.BLUE, shown.screen.getPixel(surface.getWidth() / 2, surface.getHeight() / 2));
    }

    @Test
    public void sceneRenamedUniquelyAndRemovedFromItsMenu() throws Exception {
        makeProject();
        openScenes();
        menu("bg1", "Rename");
        Ui.answer("bg2", BUTTON_POSITIVE);
        assertEquals("Name bg2 is already used.", ShadowToast.getTextOfLatestToast());
        Ui.answer("Intro", BUTTON_POSITIVE);
        assertEquals(List.of("bg2", "Intro"), texts(project, R.id.rvScenes));
        assertEquals(List.of("Intro", "bg2"), storedScenes());
        menu("Intro", "Remove");
        assertEquals("Delete scene Intro?", shadowOf(Ui.alert()).getMessage().toString());
        Ui.answer(null, BUTTON_POSITIVE);
        assertEquals(List.of("bg2"), texts(project, R.id.rvScenes));
        assertEquals(List.of("bg2"), storedScenes());
    }

    @Test
    public void aProjectDeletedAfterASceneWasSeenComesBackEmptyUnderItsName() throws Exception {
        makeProject();
        openScenes();
        Ui.click(row(scenes(), "bg1"));
        Ui.leave(Ui.next(project), project, true);
        Ui.leave(projectScreen, main, true);
        Ui.longClick(row(main.findViewById(R.id.rvProjects), "Zoo"));
        Ui.answer(null, BUTTON_POSITIVE);
        Ui.click(main.findViewById(R.id.fab));
        Ui.answer("Zoo", BUTTON_POSITIVE);
        project = (ProjectActivity) Ui.next(main).get();
        assertEquals(List.of(), texts(project, R.id.rvBackgrounds));
        assertEquals(List.of(), storedScenes());
    }
}
