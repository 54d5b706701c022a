package offlinemaps.shankar.com.offlinemaps;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Finds the views that a user meets on a screen. */
class TestViews {

    /** Clicks the view that shows the given text, as a user taps a button by its word. */
    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The text of the snackbar that the screen shows, or null. */
    static String snackbarText(Activity activity) {
        shadowOf(getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
