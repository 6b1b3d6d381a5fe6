/*
 * Starts each launcher screen through AppStart.start after putting data in place, then checks the
 * texts that its lists show.
 */
package com.veltevio.animator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.veltevio.animator.repository.AssetRepo;
import com.veltevio.animator.repository.ProjectRepo;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command's start of each launcher shows its lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherShowsOwnSpinesAndTheExamplesFromTheAssetsPack() throws Exception {
        // A spine named "Mine" goes into the store before the screen starts, so the screen's own
        // list shows it.
        ProjectRepo project = new ProjectRepo(MyApplication.Companion.get().getRepo(), "SPINE_PROJECT");
        new AssetRepo(project).createSpineObject("Mine", false);
        project.close();
        Activity activity = AppStart.start("SpinesMainActivity");
        assertEquals(List.of("Mine"), AppStart.texts(activity.findViewById(R.id.rvSpines)));
        // The examples are not the user's spines: they come from the assets pack, in this order.
        assertEquals(List.of("Ball", "Stickman"), AppStart.texts(activity.findViewById(R.id.rvSpineExamples)));
    }

    @Test
    public void secondLauncherListsTheProjectFolders() throws Exception {
        // A folder under files/projects is listed by its folder name.
        new File(MyApplication.Companion.get().getFilesDir(), "projects/Zoo").mkdirs();
        Activity activity = AppStart.start("MainActivity");
        assertEquals(List.of("Zoo"), AppStart.texts(activity.findViewById(R.id.rvProjects)));
    }
}
