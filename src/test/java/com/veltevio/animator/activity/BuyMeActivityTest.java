/*
 * Robolectric tests of the purchase screen and the features it gates, driven through the app from
 * the launcher's Stickman example. The billing client's static test hooks set what the store
 * answers. PurchasePreferences is read to check what is owned, or written to preset it. The @After
 * hook resets every product and the service so that no purchase carries into the next test.
 * stickman must run before gifSetup or layersSheet, because both start from the info activity it
 * stores.
 */
package com.veltevio.animator.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CompoundButton;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.drawing.DrawingActivity;
import com.veltevio.animator.activity.drawing.DrawingActivityTest;
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity;
import com.veltevio.animator.preferences.GifPreferences;
import com.veltevio.animator.preferences.PurchasePreferences;
import com.veltevio.animator.preferences.PurchaseType;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/** The full version screen and the gates it opens: GIF settings, layers, the ad banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BuyMeActivityTest {
    /**
     * The Stickman info screen set by stickman(); it stays null until that runs.
     */
    private Activity info;

    @After
    public void emptyTheStore() {
        // The test hooks are set on BillingClient itself, not on an instance, so each product goes
        // back to unspecified and the service back to available after every test.
        for (PurchaseType type : PurchaseType.values()) BillingClient.setPurchaseStateForTest(type.getSkuId(), Purchase.PurchaseState.UNSPECIFIED_STATE);
        BillingClient.setServiceAvailableForTest(true);
    }

    /** The launcher (tutorial declined) -> the example Stickman's info screen. */
    private void stickman() throws Exception {
        SpinesMainActivity main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        Ui.answer(null, BUTTON_NEGATIVE);
        Ui.click(SpinesMainActivityTest.row(main.findViewById(R.id.rvSpineExamples), "Stickman"));
        info = Ui.next(main).get();
    }

    /** Rigging -> the rig editor, its surface ready -> animation mode -> the export button's GIF setup dialog. */
    private SpineEditorActivity gifSetup() {
        Ui.click(info.findViewById(R.id.llRigging));
        SpineEditorActivity editor = (SpineEditorActivity) Ui.next(info).get();
        // The fake holder invokes no callbacks by itself, so each registered callback is told the
        // surface was created and then sized to the view. Without this the editor would have no
        // surface to draw on.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(editor.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, editor.surfaceView.getWidth(), editor.surfaceView.getHeight());
        // Two presses of next mode take the editor from the mode it opens in to the one with the
        // export button.
        Ui.click(editor.findViewById(R.id.llNextMode));
        Ui.click(editor.findViewById(R.id.llNextMode));
        Ui.click(editor.findViewById(R.id.btnExportGif));
        return editor;
    }

    private static View dialog() {
        // Looked up fresh on each call, so it follows whichever dialog is showing at that moment.
        return Ui.dialog().getWindow().getDecorView();
    }

    /** The row of the GIF settings with that title. */
    private static View gifRow(String title) {
        return SpinesMainActivityTest.row(Ui.firstOf(dialog().findViewById(R.id.gifPrefFragmentView), RecyclerView.class), title);
    }

    private static List<String> cards(Activity buyMe) {
        return SpinesMainActivityTest.texts(buyMe, R.id.rvPurchases);
    }

    private static View card(Activity buyMe, int position) {
        // findViewHolderForLayoutPosition returns null for a position that is not laid out, which
        // would end in a NullPointerException here.
        return ((RecyclerView) buyMe.findViewById(R.id.rvPurchases)).findViewHolderForLayoutPosition(position).itemView;
    }

    @Test
    public void gifSettingsStayLockedUntilUnlockGifsIsBoughtOnTheFullVersionScreen() throws Exception {
        stickman();
        SpineEditorActivity editor = gifSetup();
        GifPreferences gif = new GifPreferences(editor);
        // Locked state: the unlock button is shown, and the signature row is disabled even though
        // its switch is checked.
        assertTrue(dialog().findViewById(R.id.btnUnlockSettings).isShown());
        View signature = gifRow("Add signature");
        assertFalse(signature.isEnabled());
        assertTrue(Ui.firstOf(signature, CompoundButton.class).isChecked());
        // Tapping the disabled row must not toggle it, so the stored preference stays true.
        Ui.click(signature);
        assertTrue(gif.getUseSignature());

        // Unlock: the products; a tap goes to the store, which is not paid.
        Ui.click(dialog().findViewById(R.id.btnUnlockSettings));
        ActivityController<? extends Activity> buyMe = Ui.next(editor);
        // The card texts come flattened in order, as title, description and price per product,
        // which makes position 2 the GIF settings card.
        assertEquals(List.of("Unlock all", "Every paid feature: GIF settings, more layers and no ads", "$4.99",
                "Remove ads", "No more banner ads", "$1.99",
                "Unlock GIF settings", "Size, frame rate and signature of exported GIFs and videos", "$1.99",
                "Unlock layers", "More layers in a drawing", "$1.99"), cards(buyMe.get()));
        // Only the first card, unlock all, gets a background on llBackground; the GIF card has
        // none.
        assertNotNull(card(buyMe.get(), 0).findViewById(R.id.llBackground).getBackground());
        assertNull(card(buyMe.get(), 2).findViewById(R.id.llBackground).getBackground());
        // With the store's state unspecified, the tap leaves the card unmarked and the stored
        // purchase list empty.
        Ui.click(card(buyMe.get(), 2));
        assertFalse(card(buyMe.get(), 2).findViewById(R.id.ivPurchased).isShown());
        assertEquals(List.of(), new PurchasePreferences(editor).getPurchasedTypes());
        Ui.leave(buyMe, editor, true);
        // Back in the editor, the same GIF dialog still shows the unlock button.
        assertTrue(dialog().findViewById(R.id.btnUnlockSettings).isShown());

        // Paid in the store this time.
        Ui.click(dialog().findViewById(R.id.btnUnlockSettings));
        buyMe = Ui.next(editor);
        // The store reports unlock_gifs as purchased before the tap, so this time the same tap
        // ends in a purchase and the card is marked.
        BillingClient.setPurchaseStateForTest("unlock_gifs", Purchase.PurchaseState.PURCHASED);
        Ui.click(card(buyMe.get(), 2));
        assertTrue(card(buyMe.get(), 2).findViewById(R.id.ivPurchased).isShown());
        Ui.click(buyMe.get().findViewById(R.id.btnBack));
        Ui.leave(buyMe, editor, false);
        // Once unlocked, the button is gone and tapping the signature row really toggles it off.
        assertFalse(dialog().findViewById(R.id.btnUnlockSettings).isShown());
        signature = gifRow("Add signature");
        Ui.click(signature);
        assertFalse(gif.getUseSignature());
    }

    @Test
    public void failedConnectionShowsTheReloadButtonWhichConnectsAgain() throws Exception {
        // The service is made unavailable before the app starts, so the screen's first connection
        // fails.
        BillingClient.setServiceAvailableForTest(false);
        stickman();
        SpineEditorActivity editor = gifSetup();
        Ui.click(dialog().findViewById(R.id.btnUnlockSettings));
        Activity buyMe = Ui.next(editor).get();
        // No cards are loaded while unconnected, and only the reload button offers a way on.
        assertEquals(List.of(), cards(buyMe));
        View reload = buyMe.findViewById(R.id.btnReloadConnection);
        assertTrue(reload.isShown());
        BillingClient.setServiceAvailableForTest(true);
        Ui.click(reload);
        // Twelve texts are four products of title, description and price each, loaded by the
        // second connection.
        assertEquals(12, cards(buyMe).size());
        assertFalse(reload.isShown());
    }

    /** Drawing -> the spine's drawing editor, ready -> its layers sheet (past the merge hint). */
    private ActivityController<? extends Activity> layersSheet() {
        Ui.click(info.findViewById(R.id.llDrawing));
        ActivityController<? extends Activity> drawing = Ui.next(info);
        DrawingActivityTest.ready(drawing.get());
        Ui.click(drawing.get().findViewById(R.id.btnLayer));
        // The hint may not appear, as on a second call within one test, so it is tapped only when
        // found.
        View hint = Ui.withText(dialog(), "Got it");
        if (hint != null) Ui.click(hint);
        return drawing;
    }

    @Test
    public void layersSheetShowsTheAdBannerUntilClosedOrRemoveAdsIsBought() throws Exception {
        stickman();
        ActivityController<? extends Activity> drawing = layersSheet();
        // The banner lives in the layer sheet's own root view rather than in the activity's
        // layout.
        View banner = ((DrawingActivity) drawing.get()).layerBottomSheetHelper.getRootView().findViewById(R.id.llBanner);
        assertEquals(List.of("Ad"), AppStart.texts(banner));
        // Closing the banner hides it for this sheet; the second half checks that buying is what
        // removes it.
        Ui.click(banner.findViewById(R.id.btnCloseBanner));
        assertFalse(banner.isShown());
        Ui.leave(drawing, info, true);

        // Remove ads is stored directly in preferences, with no store involved, before the drawing
        // editor is opened again.
        new PurchasePreferences(info).setPurchased(PurchaseType.REMOVE_ADS, true);
        drawing = layersSheet();
        assertFalse(((DrawingActivity) drawing.get()).layerBottomSheetHelper.getRootView().findViewById(R.id.llBanner).isShown());
    }

    @Test
    public void unlockAllOpensTheLayersTheGifSettingsAndRemovesTheBanner() throws Exception {
        // Unlock all is stored through the application context before launch, so every screen
        // starts already unlocked.
        new PurchasePreferences(RuntimeEnvironment.getApplication()).setPurchased(PurchaseType.UNLOCK_ALL, true);
        stickman();
        ActivityController<? extends Activity> drawing = layersSheet();
        DrawingActivity editor = (DrawingActivity) drawing.get();
        View sheet = editor.layerBottomSheetHelper.getRootView();
        assertFalse(sheet.findViewById(R.id.llBanner).isShown());
        // Adds layers until the count is MAX_FREE_LAYERS + 1. For example, a drawing with 2 layers
        // and a limit of 4 runs i = 2, 3, 4, three adds, ending at 5.
        for (int i = editor.surfaceView.getCurrentImageContainer().getLayers().size(); i <= PurchasePreferences.MAX_FREE_LAYERS; i++) {
            Ui.click(sheet.findViewById(R.id.btnAddLayer));
            Ui.click(editor.findViewById(R.id.btnLayer));
        }
        // One layer past the free limit, the add button is still offered.
        assertEquals(PurchasePreferences.MAX_FREE_LAYERS + 1, editor.surfaceView.getCurrentImageContainer().getLayers().size());
        assertTrue(sheet.findViewById(R.id.btnAddLayer).isShown());
        Ui.leave(drawing, info, true);

        gifSetup();
        // The same purchase also unlocks the GIF settings, which the unlock button's absence and
        // the enabled signature row show.
        assertFalse(dialog().findViewById(R.id.btnUnlockSettings).isShown());
        assertTrue(gifRow("Add signature").isEnabled());
    }
}
