/*
 * Robolectric checks of the start screen once the storage permission is answered. A grant stores
 * the settings defaults when they are missing, and sets Map View Only mode back to 0 on a later
 * start too. A leftover .ghz archive is deleted while a .map file stays. A second later the screen
 * opens saved locations, flagged as first run only the first time. A refusal shows a dialog whose
 * OK asks again and whose Exit finishes before semvobs is stored. Each setting lives in its own
 * preferences file under a key of the same name.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstRunStoresDefaultsDeletesArchivesAndOpensSavedLocations() throws Exception {
        File maps = TestMaps.maps();
        maps.mkdirs();
        File leftover = new File(maps, "europe_france.ghz");
        leftover.createNewFile();
        File map = new File(maps, "italy.map");
        map.createNewFile();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grant result drives the start-up; setup alone only requests the permission.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(R.id.radio_server_1, pref(activity, "rbs"));
        assertEquals(R.id.split_action_bar, pref(activity, "cbs"));
        assertEquals(0, pref(activity, "semvobs"));
        assertEquals(1, pref(activity, "rtps"));
        assertEquals(1, pref(activity, "vesp"));
        assertEquals(0, pref(activity, "mvth"));
        // Only the archive is removed; the plain map beside it stays.
        assertFalse(leftover.exists());
        assertTrue(map.exists());

        // Robolectric records the permission request as a started activity, so it comes off the
        // queue first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing else starts until the one-second delay has passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedLocationActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("firstrun", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartResetsMapViewOnlyModeAndIsNoFirstRun() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        first.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        // Changed values: semvobs should be reset on the next start, while rtps should be kept.
        first.getSharedPreferences("semvobs", Context.MODE_PRIVATE).edit().putInt("semvobs", 1).apply();
        first.getSharedPreferences("rtps", Context.MODE_PRIVATE).edit().putInt("rtps", 2).apply();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drains every intent the first start launched, so only the second start's are left.
        while (shadowOf(first).getNextStartedActivity() != null) {
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, pref(activity, "semvobs"));
        assertEquals(2, pref(activity, "rtps"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Skips intents without a component, such as the permission request.
        while (started.getComponent() == null) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        // The defaults already exist, so this start is not a first run.
        assertFalse(started.getBooleanExtra("firstrun", true));
    }

    @Test
    public void refusedPermissionShowsDialogWhoseOkAsksAgainAndExitFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request made during setup, kept to compare with the one made after OK.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission Denied", shadowOf(dialog).getTitle().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // A new request object shows that OK asked again rather than reusing the first request.
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Exit leaves before any defaults are stored, so the preference reads as the helper's -1.
        assertEquals(-1, pref(activity, "semvobs"));
    }

    private static int pref(Context context, String name) {
        // -1 marks a value that was never stored.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(name, -1);
    }
}
