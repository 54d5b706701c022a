/*
 * Robolectric checks of the about screen. Its Feedback and Rate entries start the expected chooser
 * and store intents, and Up finishes the screen. When no activity can handle the store intent,
 * Rate shows an error toast instead.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void feedbackRateAndUp() {
        about_activity activity = Robolectric.buildActivity(about_activity.class).setup().get();
        TestViews.clickText(activity, "Feedback");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, whose mailto data, subject and prefilled text are
        // then checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@offline-maps.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback from Offline Maps user", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("On the basis of 5 stars"));

        TestViews.clickText(activity, "Rate the app");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=offlinemaps.shankar.com.offlinemaps", store.getDataString());

        assertTrue(activity.onSupportNavigateUp());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateWithoutAStoreShowsTheErrorToast() {
        about_activity activity = Robolectric.buildActivity(about_activity.class).setup().get();
        // Makes startActivity throw for intents that no installed activity resolves, as on a
        // device without a store app.
        shadowOf(activity.getApplication()).checkActivities(true);
        TestViews.clickText(activity, "Rate the app");
        // The failed start records nothing, so the toast can only come from the screen's own error
        // handling.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Error! Contact developer.", ShadowToast.getTextOfLatestToast());
    }
}
