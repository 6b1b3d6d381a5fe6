/*
 * Checks that a callback given to the activity helper's startForResult runs only for the first
 * result delivered for its request. It also checks that passResultMark copies a boolean extra from
 * the child's data into the activity's own result only when the child set that extra.
 */
package com.veltevio.animator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SomeUsefulActivityTest {

    @Test
    public void aResultCallbackRunsOnceAndHandsTheChildsMarkOn() {
        SomeUsefulActivity activity = Robolectric.buildActivity(SomeUsefulActivity.class).setup().get();
        List<Integer> results = new ArrayList<>();
        // The callback is a Kotlin function type, so from Java it has to return Unit.INSTANCE.
        activity.getActivityHelper().startForResult(new Intent(activity, SomeUsefulActivity.class), (code, data) -> {
            results.add(code);
            activity.passResultMark("updateSpines", data);
            activity.passResultMark("updateObjects", data);
            return Unit.INSTANCE;
        });
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.getNextStartedActivityForResult().intent;

        shadow.receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("updateSpines", true));
        // A second, cancelled result with null data for the same request; results holding only
        // RESULT_OK below shows it never reached the callback.
        shadow.receiveResult(started, Activity.RESULT_CANCELED, null);

        assertEquals(List.of(Activity.RESULT_OK), results);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("updateSpines", false));
        // updateObjects was never in the child's data, so passResultMark must leave it out instead
        // of adding a default.
        assertFalse(shadow.getResultIntent().hasExtra("updateObjects"));
    }
}
