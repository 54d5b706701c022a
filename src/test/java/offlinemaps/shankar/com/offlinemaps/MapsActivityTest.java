/*
 * Drives the main map screen's floating action menu through Robolectric. One click on the main
 * button shows the three item layouts and the dimming background layout. A second click hides them
 * all again. With the menu open, the first back press only collapses it and a second finishes the
 * activity. Each step is followed by settle so that posted animation work and visibility changes
 * complete before the asserts read them.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void mainButtonExpandsAndCollapsesTheMenuAndBackCollapsesFirst() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        int[] items = {R.id.fabLayout1, R.id.fabLayout2, R.id.fabLayout3};

        activity.findViewById(R.id.fab).performClick();
        settle();
        for (int item : items) {
            assertEquals(View.VISIBLE, activity.findViewById(item).getVisibility());
        }
        // Expanded items fan out upward, so the third layout must have a smaller translationY than
        // the first.
        assertTrue(activity.findViewById(R.id.fabLayout3).getTranslationY() < activity.findViewById(R.id.fabLayout1).getTranslationY());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabBGLayout).getVisibility());

        activity.findViewById(R.id.fab).performClick();
        settle();
        for (int item : items) {
            assertEquals(View.GONE, activity.findViewById(item).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.fabBGLayout).getVisibility());

        activity.findViewById(R.id.fab).performClick();
        settle();
        // This back press lands on an open menu, so it must collapse the menu and keep the
        // activity alive.
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.fabLayout1).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static void settle() {
        // Advancing the main looper's clock by a full second lets the expand and collapse
        // animations run to their end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
