/*
 * Drives the settings screen under Robolectric by clicking its views as a user would, then checks
 * what it shows (snackbars, toasts, dialogs, started intents) and what it stores. Each option is
 * kept as an int in its own SharedPreferences file, named the same as its key, and pref reads it
 * back. A second open() in the same test shows that the screen restores those values. Every test
 * starts from open(), and snackbar and wait checks idle the main looper first through TestViews.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void eachOptionIsStoredAndShownAgain() {
        // The server choice starts disabled and is enabled only while Map View Only mode is on.
        activity_settings settings = open();
        RadioButton server2 = settings.findViewById(R.id.radio_server_2);
        assertFalse(server2.isEnabled());
        // Turning the switch on enables the server radios at once and posts a snackbar that warns
        // about the mode.
        settings.findViewById(R.id.switch_enablemapviewonly).performClick();
        assertTrue(server2.isEnabled());
        assertTrue(TestViews.snackbarText(settings).startsWith("Please be advised - Map View Only mode"));
        server2.performClick();
        ((CompoundButton) settings.findViewById(R.id.checkBox_maptheme)).performClick();
        settings.findViewById(R.id.radiogroup_settings_preferredroute_2).performClick();
        settings.findViewById(R.id.radiogroup_settings_preferredvehicle_3).performClick();
        assertEquals("Navigation vehicle has been successfully changed.", ShadowToast.getTextOfLatestToast());

        // Boolean options are stored as 1 or 0, so the switch being on gives 1 in semvobs.
        assertEquals(1, pref(settings, "semvobs"));
        // The server choice is stored as the checked radio button's view id, not as an index:
        // clicking radio_server_2 stores R.id.radio_server_2.
        assertEquals(R.id.radio_server_2, pref(settings, "rbs"));
        assertEquals(1, pref(settings, "mvth"));
        // Route and vehicle store the option's number: route button 2 gives 2, and vehicle button
        // 3 gives 3.
        assertEquals(2, pref(settings, "rtps"));
        assertEquals(3, pref(settings, "vesp"));

        // A new activity instance must read the saved values back, so each view comes back
        // checked, and server 2 stays enabled because the mode is still on.
        activity_settings again = open();
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_enablemapviewonly)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radio_server_2)).isChecked());
        assertTrue(again.findViewById(R.id.radio_server_2).isEnabled());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox_maptheme)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radiogroup_settings_preferredroute_2)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radiogroup_settings_preferredvehicle_3)).isChecked());

        // Turning the mode off stores 0 and disables the server radios again, as seen on server 1.
        again.findViewById(R.id.switch_enablemapviewonly).performClick();
        assertEquals(0, pref(again, "semvobs"));
        assertFalse(again.findViewById(R.id.radio_server_1).isEnabled());
    }

    @Test
    public void betaOptionsShowTheirNoticeAndUncheck() {
        activity_settings settings = open();
        // Both beta checkboxes act alike: a click shows the notice and the box ends unchecked.
        for (int id : new int[]{R.id.checkBox_enableworldmap, R.id.checkBox_enableofflinesearch}) {
            CheckBox box = settings.findViewById(id);
            box.performClick();
            assertFalse(box.isChecked());
            assertTrue(TestViews.snackbarText(settings).contains("is still is beta"));
        }
    }

    @Test
    public void clearPreferencesRemovesEachMapsLastPositionFile() throws Exception {
        // Lays out a map folder named with the encrypted region name. It holds a last-position
        // file that has the folder's own name, with the .map file beside it.
        File folder = new File(TestMaps.maps(), new CryptoUtil().encryptSafely("Asia - India"));
        File lastPosition = new File(folder, folder.getName());
        File map = new File(folder, folder.getName() + ".map");
        folder.mkdirs();
        lastPosition.createNewFile();
        map.createNewFile();

        activity_settings settings = open();
        settings.findViewById(R.id.buttonClearPreference).performClick();
        // Clearing asks for confirmation first, so nothing is removed until the positive button is
        // pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to clear preferences.", shadowOf(confirm).getTitle().toString());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Clearing finishes after the click returns, so the test idles until the toast appears
        // (about 10 s at most) before it checks the files.
        TestViews.waitUntil(() -> "Preferences cleared".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Preferences cleared", ShadowToast.getTextOfLatestToast());
        // Only the last-position file is removed; the map file must remain.
        assertFalse(lastPosition.exists());
        assertTrue(map.exists());

        // A long press explains the button in a snackbar and does not clear anything.
        settings.findViewById(R.id.buttonClearPreference).performLongClick();
        assertTrue(TestViews.snackbarText(settings).startsWith("Restores the Map Preferences"));
    }

    @Test
    public void reviewOpensTheStorePage() {
        activity_settings settings = open();
        TestViews.clickText(settings, "Review");
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=offlinemaps.shankar.com.offlinemaps", store.getDataString());
    }

    private static activity_settings open() {
        // setup() takes the activity through create, start, resume and visible, and idling then
        // runs whatever those steps posted to the main looper.
        ActivityController<activity_settings> controller = Robolectric.buildActivity(activity_settings.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static int pref(Context context, String name) {
        // Returns -1 when the option was never saved.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(name, -1);
    }
}
