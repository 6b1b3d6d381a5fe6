/*
 * Exercises the launcher: the own spines of project "SPINE_PROJECT", example import, selection
 * with delete and pack export, import through the file chooser, new-spine naming, the tutorial
 * offer, ads and the rating dialog. start() writes spines straight into the project repository
 * before launching, so each test begins from a known list in a known order. The static helpers row
 * and texts find rows and read what lists show; the settings test uses them as well. Packs move
 * through the public Downloads directory: export writes them there and importFromDownloads picks
 * them from the chooser.
 */
package com.veltevio.animator.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.MyApplication;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.export.flampack.FlampackExport;
import com.veltevio.animator.model.spine.Spine;
import com.veltevio.animator.preferences.PurchasePreferences;
import com.veltevio.animator.preferences.PurchaseType;
import com.veltevio.animator.repository.AssetRepo;
import com.veltevio.animator.repository.ProjectRepo;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The launcher: the spines of "SPINE_PROJECT" and the example spines. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpinesMainActivityTest {
    /**
     * The launcher under test, set by start or by a direct AppStart.start.
     */
    private SpinesMainActivity main;

    /** The row of the list that shows this text. */
    public static View row(RecyclerView list, String text) {
        // Climbs from the matching text view up to the list's direct child, the row view that
        // receives clicks and long presses.
        View view = Ui.withText(list, text);
        while (view.getParent() != list) view = (View) view.getParent();
        return view;
    }

    /** The texts shown in the view; a list's rows in the order they are laid out. */
    public static List<String> texts(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view that is not a RecyclerView gives its texts directly.
        if (!(view instanceof RecyclerView)) return AppStart.texts(view);
        List<String> texts = new ArrayList<>();
        // Reads rows by layout position from 0 to the adapter's count;
        // findViewHolderForLayoutPosition gives null for a row not laid out, so this needs every
        // row on screen.
        for (int i = 0; i < ((RecyclerView) view).getAdapter().getItemCount(); i++) {
            texts.addAll(AppStart.texts(((RecyclerView) view).findViewHolderForLayoutPosition(i).itemView));
        }
        return texts;
    }

    /** The app's start with the own spines made before; the tutorial offer declined. */
    private void start(String... spines) throws Exception {
        // The project repository is opened and closed before the launcher starts and reads the
        // same project.
        ProjectRepo project = new ProjectRepo(MyApplication.Companion.get().getRepo(), "SPINE_PROJECT");
        // Each name becomes a non-example spine, in argument order, which is the list order the
        // checks expect, e.g. "A", "B".
        for (String name : spines) new AssetRepo(project).createSpineObject(name, false);
        project.close();
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        // Declines the tutorial offer that a fresh start shows.
        Ui.answer(null, BUTTON_NEGATIVE);
    }

    private RecyclerView spines() {
        return main.findViewById(R.id.rvSpines);
    }

    private List<String> storedNames() {
        // Names from the repository, so stored state is checked apart from what the list shows.
        return main.getAssetRepo().getNotExampleSpines().stream().map(Spine::getName).collect(Collectors.toList());
    }

    @Test
    public void examplesAreImportedOnlyOnTheFirstStart() throws Exception {
        start();
        // The first start imports Ball and Stickman; after Ball is removed, a second launcher
        // shows only Stickman, so the import did not run again.
        assertEquals(List.of("Ball", "Stickman"), texts(main, R.id.rvSpineExamples));
        main.getAssetRepo().removeSpine(main.getAssetRepo().getExampleSpines().get(0));
        main.finish();
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        assertEquals(List.of("Stickman"), texts(main, R.id.rvSpineExamples));
    }

    @Test
    public void tapOnASpineOpensItsInfoScreenAndItsCellFollowsOnReturn() throws Exception {
        start("Mine");
        Ui.click(row(spines(), "Mine"));
        ActivityController<? extends Activity> info = Ui.next(main);
        assertTrue(info.get() instanceof SpineInfoActivity);
        assertEquals("Mine", ((TextView) info.get().findViewById(R.id.tvName)).getText().toString());
        // Renames the spine in the info screen; after Ui.leave the launcher's row shows the new
        // name.
        Ui.click(info.get().findViewById(R.id.tvName));
        Ui.answer("Hero", BUTTON_POSITIVE);
        Ui.leave(info, main, true);
        assertEquals(List.of("Hero"), texts(main, R.id.rvSpines));
    }

    @Test
    public void longPressSelectsAndBackLeavesSelection() throws Exception {
        start("A", "B");
        // A long press enters selection mode, showing the selection header and the checkboxes.
        Ui.longClick(row(spines(), "A"));
        assertTrue(main.findViewById(R.id.llHeaderSelection).isShown());
        assertTrue(main.findViewById(R.id.chbSelected).isShown());
        // Back in selection mode leaves the selection instead of finishing the launcher.
        Ui.back(main);
        assertFalse(main.isFinishing());
        assertFalse(main.findViewById(R.id.llHeaderSelection).isShown());
        assertTrue(main.findViewById(R.id.llHeaderCommon).isShown());
    }

    @Test
    public void deleteSelectedSpinesAfterConfirmation() throws Exception {
        start("A", "B", "C");
        // The long press selects A and enters selection, and a plain click then adds C; the
        // message counts the 2 selected.
        Ui.longClick(row(spines(), "A"));
        Ui.click(row(spines(), "C"));
        Ui.click(main.findViewById(R.id.btnDeleteSelected));
        assertEquals("Delete 2 spines?", ((TextView) Ui.alert().findViewById(android.R.id.message)).getText().toString());
        Ui.answer(null, BUTTON_POSITIVE);
        // Only B is left, both in the list and in the repository, and the launcher is back on its
        // common header.
        assertEquals(List.of("B"), texts(main, R.id.rvSpines));
        assertEquals(List.of("B"), storedNames());
        assertTrue(main.findViewById(R.id.llHeaderCommon).isShown());
    }

    @Test
    public void selectedSpinesAreExportedAsAPack() throws Exception {
        start("A", "B");
        Ui.longClick(row(spines(), "B"));
        Ui.click(main.findViewById(R.id.btnExportSelected));
        View dialog = Ui.dialog().getWindow().getDecorView();
        // The pack name is prefilled with the single selected spine's name.
        assertEquals("B", Ui.firstOf(dialog, EditText.class).getText().toString());
        Ui.click(dialog.findViewById(R.id.btnSaveToDownloads));
        // The pack lands in Downloads as the chosen name plus ".flampack".
        File pack = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "B.flampack");
        // Importing into a separate project "other" shows the pack holds spine B alone.
        AssetRepo other = new AssetRepo(new ProjectRepo(main.getRepo(), "other"));
        try (FileInputStream in = new FileInputStream(pack)) {
            FlampackExport.INSTANCE.importResourcePack(in, other, true, false, false);
        }
        assertEquals(List.of("B"), other.getNotExampleSpines().stream().map(Spine::getName).collect(Collectors.toList()));
        // Exporting ends selection mode.
        assertFalse(main.findViewById(R.id.llHeaderSelection).isShown());
    }

    /** Picks the Downloads file of that name in the file chooser the import button opens. */
    private void importFromDownloads(String name) {
        Ui.click(main.findViewById(R.id.btnImportRes));
        ActivityController<? extends Activity> chooser = Ui.next(main);
        ListView files = chooser.get().findViewById(R.id.lvFiles);
        // The row is found by file name and clicked with its own position and id, as a tap would
        // do.
        View item = Ui.withText(files, name);
        int position = files.getPositionForView(item);
        files.performItemClick(item, position, files.getItemIdAtPosition(position));
        Ui.leave(chooser, main, false);
    }

    @Test
    public void packImportedThroughTheFileChooser() throws Exception {
        // Builds a pack in a separate project "source" that holds one new spine "Imported"; the
        // two lists before it are empty and the progress callback does nothing.
        ProjectRepo source = new ProjectRepo(MyApplication.Companion.get().getRepo(), "source");
        AssetRepo sourceAssets = new AssetRepo(source);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        FlampackExport.INSTANCE.exportResourcePack(sourceAssets, List.of(), List.of(),
                List.of(sourceAssets.createSpineObject("Imported", false)), new File(downloads, "in.flampack"), (done, all) -> kotlin.Unit.INSTANCE);
        // Closed before the launcher starts on the same repository.
        source.close();
        start("Mine");
        importFromDownloads("in.flampack");
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // The imported spine is appended after the one already there.
        assertEquals(List.of("Mine", "Imported"), texts(main, R.id.rvSpines));
    }

    @Test
    public void fileThatIsNoPackShowsTheImportErrorAndChangesNothing() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // A plain text file in Downloads, which the chooser lists like any other file.
        Files.writeString(new File(downloads, "notes.txt").toPath(), "no pack");
        start("Mine");
        importFromDownloads("notes.txt");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed: "));
        assertEquals(List.of("Mine"), texts(main, R.id.rvSpines));
        // Both the list and the repository hold only "Mine": a failed import adds nothing.
        assertEquals(List.of("Mine"), storedNames());
    }

    @Test
    public void newSpineByNameTakenNameRefused() throws Exception {
        start("spine 1");
        Ui.click(main.findViewById(R.id.fabAddSpine));
        // The name field proposes "spine 2", skipping the taken "spine 1".
        assertEquals("spine 2", Ui.firstOf(Ui.alert().getWindow().getDecorView(), EditText.class).getText().toString());
        Ui.answer("spine 1", BUTTON_POSITIVE);
        assertEquals("Name spine 1 is already used.", ShadowToast.getTextOfLatestToast());
        // After the refusal the dialog stays open, so the next answer goes into it.
        assertTrue(Ui.alert().isShowing());
        Ui.answer("Hero", BUTTON_POSITIVE);
        assertNull(Ui.alert());
        // getNextStartedActivity takes the queued intent; its assetId extra is the id of the spine
        // just made.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SpineInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(main.getAssetRepo().findSpineById(started.getLongExtra("assetId", -1)).getName(), "Hero");
        assertEquals(List.of("spine 1", "Hero"), texts(main, R.id.rvSpines));
    }

    @Test
    public void settingsButtonOpensTheSettings() throws Exception {
        start();
        Ui.click(main.findViewById(R.id.btnSettings));
        assertTrue(Ui.next(main).get() instanceof SettingsActivity);
    }

    @Test
    public void tutorialOfferedOnceStartsTheTutorialOnANewSpine() throws Exception {
        // No start(): the tutorial offer is left open so that it can be accepted.
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        assertEquals(main.getString(R.string.alert_start_tutorial),
                ((TextView) Ui.alert().findViewById(android.R.id.message)).getText().toString());
        Ui.answer(null, BUTTON_POSITIVE);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SpineInfoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isTutorial", false));
        // Accepting creates one spine under the default name "spine 1".
        assertEquals(List.of("spine 1"), storedNames());
        main.finish();
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        // The second start does not offer the tutorial again.
        assertNull(Ui.alert());
    }

    /** Opens the spine "Mine" and goes back; true when an ad showed then (it is closed). */
    private boolean adAfterClosingASpine() {
        // Opens "Mine" and comes back; Ui.dialog then returns any dialog shown on return, or null.
        Ui.click(row(spines(), "Mine"));
        Ui.leave(Ui.next(main), main, true);
        Dialog ad = Ui.dialog();
        if (ad == null) return false;
        // The ad dialog shows the single text "Ad".
        assertEquals(List.of("Ad"), AppStart.texts(ad.getWindow().getDecorView()));
        ad.dismiss();
        return true;
    }

    @Test
    public void anAdShowsNowAndThenWhenASpineClosesUnlessAdsAreRemoved() throws Exception {
        start("Mine");
        // An ad shows with probability 0.4: none in 30 closes would happen once in five million runs.
        boolean shown = false;
        // Stops at the first ad.
        for (int i = 0; i < 30 && !shown; i++) shown = adAfterClosingASpine();
        assertTrue(shown);
        // With ads removed, 15 closes in a row must show none.
        new PurchasePreferences(main).setPurchased(PurchaseType.REMOVE_ADS, true);
        for (int i = 0; i < 15; i++) assertFalse(adAfterClosingASpine());
    }

    @Test
    public void ratingDialogShowsOnEverySeventhStartAfterTheFirst() throws Exception {
        start();
        // start() is the first start, and the loop makes starts 2 to 8; only i == 7, the eighth
        // start, shows the rating question.
        for (int i = 1; i <= 7; i++) {
            main.finish();
            main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
            assertEquals(i == 7, Ui.alert() != null && AppStart.texts(Ui.alert().getWindow().getDecorView()).contains("Do you like the app?"));
        }
    }
}
