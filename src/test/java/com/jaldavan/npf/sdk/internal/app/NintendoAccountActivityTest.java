/*
 * Checks each sign-in outcome of the account activity. The activity is launched with a page URI
 * and a request code, and the test then acts as the browser or as the activity started for a
 * result. A redirect delivered as a new intent, or as the result for request code 343, finishes
 * with RESULT_OK and the redirect. Returning without a redirect, or launching without a page,
 * finishes with RESULT_CANCELED. Recreating the activity does not open the page a second time.
 */
package com.jaldavan.npf.sdk.internal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NintendoAccountActivityTest {

    private static final Uri Page = Uri.parse("https://accounts.example/connect?client=1");
    private static final Uri Redirect = Uri.parse("npf1://auth#session_token_code=abc");

    /**
     * setup runs create, start and resume, so the page has already been opened, and the first
     * resume recorded, by the time this returns.
     */
    private static ActivityController<NintendoAccountActivity> launch(final int requestCode, final Uri page) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), NintendoAccountActivity.class)
                .setData(page).putExtra("requestCode", requestCode);
        return Robolectric.buildActivity(NintendoAccountActivity.class, intent).setup();
    }

    /**
     * A missing result intent counts as null data, so a cancelled outcome is compared against
     * null.
     */
    private static void assertFinished(final Activity activity, final int resultCode, final Uri data) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        final Intent result = shadowOf(activity).getResultIntent();
        assertEquals(data, null == result ? null : result.getData());
    }

    @Test
    public void webSignInEndsWithTheRedirect() {
        final ActivityController<NintendoAccountActivity> controller = launch(0, Page);
        final Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Page, opened.getData());
        assertFalse(controller.get().isFinishing());

        // The new intent arrives while the activity is stopped. handleNewIntent finishes it, and
        // the following onResume sees isFinishing and does nothing.
        controller.pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, Redirect)).restart().start().resume();
        assertFinished(controller.get(), Activity.RESULT_OK, Redirect);
    }

    @Test
    public void comingBackWithoutARedirectCancels() {
        final ActivityController<NintendoAccountActivity> controller = launch(0, Page);
        // The resume done by setup set the resumed flag. This second resume, with no redirect in
        // between, finds the flag set and cancels.
        controller.pause().stop().restart().start().resume();
        assertFinished(controller.get(), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void requestCode343EndsWithTheResultItWasHanded() {
        final ActivityController<NintendoAccountActivity> controller = launch(343, Page);
        final ShadowActivity.IntentForResult opened = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(343, opened.requestCode);
        assertEquals(Page, opened.intent.getData());

        shadowOf(controller.get()).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().setData(Redirect));
        assertFinished(controller.get(), Activity.RESULT_OK, Redirect);
    }

    @Test
    public void recreationDoesNotReopenThePage() {
        for (final int requestCode : new int[] {0, 343}) {
            final ActivityController<NintendoAccountActivity> controller = launch(requestCode, Page);
            assertEquals(Page, shadowOf(controller.get()).getNextStartedActivity().getData());

            // Recreation hands the saved pageOpen flag to the new instance. Its onCreate returns
            // early, opening nothing and not finishing.
            controller.recreate();
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            assertFalse(controller.get().isFinishing());
        }
    }

    @Test
    public void noPageCancelsAndOpensNothing() {
        // With no page URI, onCreate cancels at once and starts no activity.
        final ActivityController<NintendoAccountActivity> controller = launch(0, null);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFinished(controller.get(), Activity.RESULT_CANCELED, null);
    }
}
