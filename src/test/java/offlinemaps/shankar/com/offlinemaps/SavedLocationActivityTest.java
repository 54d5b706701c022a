/*
 * Exercises the saved-locations screen against a real maps folder on disk. Each test writes
 * placeholder map files, builds the activity through start, and reads back list rows, dialogs,
 * toasts, the drawer header and the intents the activity launched. Entries come in two kinds: a
 * folder named by CryptoUtil's encryption of the location, holding a same-named .map file and
 * listed with the NAV suffix; and a plain lowercase .map file directly in the folder, listed
 * capitalised. The helpers next, chosen and mail consume the shadow's queue of started activities
 * in order, so each assert checks the launch its own action caused.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static android.support.v4.view.GravityCompat.START;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedLocationActivityTest {
    /**
     * Suffix the list appends to encrypted-folder entries, which open the nav view mode screen
     * with navviewmode true.
     */
    private static final String NAV = " [Nav View Mode available]";
    /**
     * Folder and file name for the France entry, from which the list must show 'Europe - France'.
     */
    private final String enc = new CryptoUtil().encryptSafely("Europe - France");
    private File maps;

    @Before
    public void makeMapsFolder() {
        maps = TestMaps.maps();
        // mkdirs makes the activity find an existing folder even in tests that write no maps.
        maps.mkdirs();
    }

    @Test
    public void listShowsNavAndPlainMapsSkipsUndecryptableAndIsReRead() throws Exception {
        franceAndItaly();
        // A folder whose name does not decrypt must give the error toast and no row, while the
        // readable entries still load.
        new File(maps, "0123456789ABCDEF").mkdirs();
        ActivityController<SavedLocationActivity> controller = start(false);
        SavedLocationActivity activity = controller.get();
        // France comes first and Italy second; later tests rely on these positions 0 and 1.
        assertEquals(Arrays.asList("Europe - France" + NAV, "Italy"), rows(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was an error reading one or more map data."));

        file(maps, "spain.map", 0);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh can't be gestured here, so the registered listener is read from
        // SwipeRefreshLayout's private field and invoked directly.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(swipe)).onRefresh();
        assertTrue(ShadowToast.showedToast("Refreshed."));
        // spain.map was written after the first read, so its row proves the refresh re-scans the
        // disk.
        assertTrue(rows(activity).contains("Spain"));

        file(maps, "greece.map", 0);
        // Pausing and resuming re-reads the folder too: France, Italy, Spain and Greece make 4
        // rows.
        controller.pause().resume();
        assertEquals(4, rows(activity).size());
        assertTrue(rows(activity).contains("Greece"));
    }

    @Test
    public void tapOpensMapWithTheFiveExtrasOfEachKindOfEntry() throws Exception {
        franceAndItaly();
        SavedLocationActivity activity = start(false).get();
        ListView list = activity.findViewById(R.id.listView);

        shadowOf(list).performItemClick(0);
        // Row 0 is the encrypted entry: the directory extra is its folder plus a trailing slash,
        // and the full path is that folder plus enc.map.
        Intent nav = next(activity, MapActivityNavViewMode.class);
        assertEquals("Europe - France", nav.getStringExtra("mapcountrynamenormal"));
        assertEquals(enc, nav.getStringExtra("mapcountrynameencrypted"));
        assertEquals(maps.getPath() + "/" + enc + "/", nav.getStringExtra("mapfilelocationdirectory"));
        assertEquals(maps.getPath() + "/" + enc + "/" + enc + ".map", nav.getStringExtra("mapfileonlylocationfullpath"));
        // The default passed is the opposite of the expected value, so a missing extra fails the
        // assert.
        assertTrue(nav.getBooleanExtra("navviewmode", false));

        shadowOf(list).performItemClick(1);
        Intent plain = next(activity, MapActivityNavViewMode.class);
        assertEquals("Italy", plain.getStringExtra("mapcountrynamenormal"));
        // Plain entries carry an empty encrypted name, and their directory is the maps folder's
        // absolute path without a trailing slash.
        assertEquals("", plain.getStringExtra("mapcountrynameencrypted"));
        assertEquals(maps.getAbsolutePath(), plain.getStringExtra("mapfilelocationdirectory"));
        assertEquals(maps.getPath() + "/italy.map", plain.getStringExtra("mapfileonlylocationfullpath"));
        assertFalse(plain.getBooleanExtra("navviewmode", true));
    }

    @Test
    public void longPressShowsSizeAndYesDeletesNavFolderAndPlainFile() throws Exception {
        File folder = new File(maps, enc);
        // 2 << 20 is 2,097,152 bytes, which the dialog reports as '2' MB.
        file(folder, enc + ".map", 2 << 20);
        File italy = file(maps, "italy.map", 0);
        SavedLocationActivity activity = start(false).get();
        ListView list = activity.findViewById(R.id.listView);

        AlertDialog dialog = longPress(list, 0);
        assertEquals("Do you want to delete this location?", title(dialog));
        // The two spaces before 'is' are part of the expected message text.
        assertTrue(message(dialog).startsWith("The location 'Europe - France" + NAV + "'  is '2' MB."));
        assertTrue(message(dialog).contains("about '5' MB will be freed"));
        // Yes removes the whole encrypted folder, not only its .map file, and drops the row at
        // once.
        TestViews.click(dialog, Dialog.BUTTON_POSITIVE);
        assertFalse(folder.exists());
        assertEquals(Arrays.asList("Italy"), rows(activity));
        assertEquals("The map of the location will be uninstalled in the background.", ShadowToast.getTextOfLatestToast());

        // After the delete, Italy has moved up to position 0.
        dialog = longPress(list, 0);
        assertTrue(message(dialog).startsWith("The location 'Italy'  is '0' MB."));
        TestViews.click(dialog, Dialog.BUTTON_POSITIVE);
        assertFalse(italy.exists());
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void firstRunGreetsAndLetsStartOpensTheNavViewModeDownloader() {
        // firstrun true makes the greeting dialog appear during setup.
        SavedLocationActivity activity = start(true).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello Stranger", title(dialog));
        TestViews.click(dialog, Dialog.BUTTON_POSITIVE);
        // With no preference stored, confirming opens the nav view mode downloader.
        next(activity, DownloadLocationActivityNavViewMode.class);
    }

    @Test
    public void drawerHeaderFollowsConnectivityAndStorageItemShowsHelper() throws Exception {
        // The app's folder can't be made (a file stands in its place): the screen opens and counts 0 MB.
        File root = maps.getParentFile();
        // Replaces the maps folder's parent with an ordinary file, so the folder can't be created;
        // the activity must still open and count 0 MB.
        assertTrue(maps.delete() && root.delete() && root.createNewFile());
        assertEquals("Storage Occupied : 0 MB", drawerMenu(start(false).get()).findItem(R.id.nav_storageoccupied).getTitle().toString());
        // Removing that file lets file() recreate the folder tree for the rest of the test.
        assertTrue(root.delete());
        // 3 << 20 bytes gives the 3 MB that both the storage item and the helper report.
        file(maps, "italy.map", 3 << 20);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network must give the Online header with the connection icon, and no
        // active network gives Offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertHeader(start(false).get(), "Online", R.drawable.connection);
        shadowOf(cm).setActiveNetworkInfo(null);
        SavedLocationActivity activity = start(false).get();
        assertHeader(activity, "Offline", R.drawable.no_connection);

        Menu menu = drawerMenu(activity);
        assertEquals("Storage Occupied : 3 MB", menu.findItem(R.id.nav_storageoccupied).getTitle().toString());
        // Tapping the storage item opens a helper dialog that repeats the same size.
        menu.performIdentifierAction(R.id.nav_storageoccupied, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage Helper", title(dialog));
        assertTrue(message(dialog).startsWith("3 MB is currently used"));
    }

    @Test
    public void drawerOpensSettingsAndAbout() {
        SavedLocationActivity activity = start(false).get();
        drawerMenu(activity).performIdentifierAction(R.id.nav_settings, 0);
        next(activity, activity_settings.class);
        drawerMenu(activity).performIdentifierAction(R.id.nav_about, 0);
        next(activity, about_activity.class);
    }

    @Test
    public void feedbackAndLocationRequestOfferMailChoosers() {
        SavedLocationActivity activity = start(false).get();
        drawerMenu(activity).performIdentifierAction(R.id.nav_feedback, 0);
        // Both drawer mail items go through a chooser around a SENDTO intent; mail checks
        // recipient and subject, and the body prefix tells the two apart.
        Intent feedback = mail(activity, "Feedback from Offline Maps user");
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).startsWith("On the basis of 5 stars, I would rate the app"));
        drawerMenu(activity).performIdentifierAction(R.id.nav_requestlocation, 0);
        Intent request = mail(activity, "Request for Location from Offline Maps user");
        assertTrue(request.getStringExtra(Intent.EXTRA_TEXT).startsWith("Add the following new location in the app: \n1. \n"));
    }

    @Test
    public void screenshotIsSavedWhenDrawerClosesAndSnackbarOpensIt() {
        SavedLocationActivity activity = start(false).get();
        // The item is chosen with the drawer open, and no screenshot exists yet: the capture
        // happens only after the drawer finishes closing.
        DrawerLayout drawer = selectInOpenDrawer(activity, R.id.nav_takeascreenshot);
        assertEquals(0, shots().list().length);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(START));
        File[] files = shots().listFiles();
        assertEquals(1, files.length);
        View decor = activity.getWindow().getDecorView();
        // Decoding the file checks it is a real image at the decor view's full width and height.
        Bitmap png = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(decor.getWidth(), png.getWidth());
        assertEquals(decor.getHeight(), png.getHeight());

        // Half a second lets the posted snackbar show before its text is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Screenshot has been saved. Do you want to open it?",
                TestViews.snackbarText(activity));
        decor.findViewById(R.id.snackbar_action).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + files[0].getPath(), view.getDataString());
        assertEquals("image/*", view.getType());

        // Opening and closing the drawer without choosing an item must not add a second
        // screenshot.
        drawer.openDrawer(START, false);
        drawer.closeDrawer(START);
        settle(drawer);
        assertEquals(1, shots().list().length);
    }

    @Test
    public void reportBugMailsTheScreenshot() {
        SavedLocationActivity activity = start(false).get();
        // Report a bug also captures on drawer close, then mails the shot as an attachment.
        settle(selectInOpenDrawer(activity, R.id.nav_reportabug));
        File[] shots = shots().listFiles();
        assertEquals(1, shots.length);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent mail = mail(activity, "BUG REPORT for Offline Maps");
        assertEquals("BUG REPORT. Screenshot has been included.\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("file://" + shots[0].getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void shareRebuildsWithNothingCheckedThenSharesTheCheckedNamesAndTheListKeepsItsEntries() throws Exception {
        franceAndItaly();
        SavedLocationActivity activity = start(false).get();
        drawerMenu(activity).performIdentifierAction(R.id.nav_sharelocation, 0);
        AlertDialog dialog = shareDialog();
        // Clicking both rows unchecks them, so Share with nothing checked must launch nothing.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 1, 1);
        assertFalse(dialog.getListView().isItemChecked(1));
        TestViews.click(dialog, Dialog.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After that empty Share the activity shows a new dialog by itself, with every item
        // checked again.
        AlertDialog rebuilt = shareDialog();
        assertNotSame(dialog, rebuilt);
        // Unchecking Italy leaves only France to share.
        rebuilt.getListView().performItemClick(null, 1, 1);
        TestViews.click(rebuilt, Dialog.BUTTON_POSITIVE);
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text holds a store link with the package id and ends with the checked names.
        assertTrue(text, text.contains("(market://details?id=offlinemaps.shankar.com.offlinemaps)"));
        assertTrue(text, text.endsWith("Download these locations - Europe - France."));
        // Sharing must leave the rows and their targets untouched: row 0 still opens the encrypted
        // folder.
        assertEquals(Arrays.asList("Europe - France" + NAV, "Italy"), rows(activity));
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(0);
        assertEquals(maps.getPath() + "/" + enc + "/", next(activity, MapActivityNavViewMode.class).getStringExtra("mapfilelocationdirectory"));
    }

    @Test
    public void toolbarGuideShowsImageAndDownloadFollowsSemvobs() {
        SavedLocationActivity activity = start(false).get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_guide, 0);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        View image = ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        // The guide dialog's content is a view whose background is the saved-location guide
        // drawable.
        assertEquals(R.drawable.guide_savedlocation, shadowOf(image.getBackground()).getCreatedFromResId());

        menu.performIdentifierAction(R.id.action_download, 0);
        next(activity, DownloadLocationActivityNavViewMode.class);
        // commit writes synchronously, so the next click already sees semvobs set to 1 and opens
        // the map-only downloader instead.
        activity.getSharedPreferences("semvobs", 0).edit().putInt("semvobs", 1).commit();
        menu.performIdentifierAction(R.id.action_download, 0);
        next(activity, DownloadLocationActivityMapOnlyView.class);
    }

    @Test
    public void backClosesDrawerThenMovesTaskBackAndLoadingShowsOnceOnReturn() {
        ActivityController<SavedLocationActivity> controller = start(false);
        SavedLocationActivity activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the first back press meets a fully open drawer.
        drawer.openDrawer(START, false);
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(START));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With the drawer closed, back sends the task to the background instead of finishing.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        // A full restart must show the progress dialog while the list is re-read, and dismiss it
        // within 500 ms.
        controller.pause().stop().restart().start().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Retrieving list. Please wait...", shadowOf((ProgressDialog) loading).getMessage().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(loading.isShowing());
        controller.pause().resume();
        // A plain pause and resume afterwards shows no new dialog, so the latest dialog is still
        // the same object.
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    private ActivityController<SavedLocationActivity> start(boolean firstrun) {
        // The firstrun extra chooses whether the greeting dialog appears; setup runs the activity
        // through to resumed and visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavedLocationActivity.class).putExtra("firstrun", firstrun);
        return Robolectric.buildActivity(SavedLocationActivity.class, intent).setup();
    }

    private void franceAndItaly() throws Exception {
        // Zero-byte files are enough for listing and opening entries.
        file(new File(maps, enc), enc + ".map", 0);
        file(maps, "italy.map", 0);
    }

    private static File file(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        // Writes size zero bytes, creating dir first, and returns the file so tests can later
        // check it was deleted.
        return Files.write(new File(dir, name).toPath(), new byte[size]).toFile();
    }

    private File shots() {
        // Screenshots land in a sibling of the maps folder.
        return new File(maps.getParentFile(), "Offline Maps Screenshots");
    }

    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come from the adapter, so every entry is counted whether or not it is laid out
            // on screen.
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    private static Menu drawerMenu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static Intent next(Activity activity, Class<?> screen) {
        // Takes the oldest unread launch; if nothing was started the null intent fails the test
        // here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static AlertDialog longPress(ListView list, int position) {
        // The long-press listener is called directly, with the position also passed as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog shareDialog() {
        // Idling first lets a dialog posted to the main looper become the latest one read.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose location(s) to share", title(dialog));
        assertArrayEquals(new CharSequence[]{"Europe - France", "Italy"}, shadowOf(dialog).getItems());
        assertTrue(dialog.getListView().isItemChecked(0));
        assertTrue(dialog.getListView().isItemChecked(1));
        return dialog;
    }

    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Unwraps the intent inside the chooser, where the real action and extras are.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Intent mail(Activity activity, String subject) {
        Intent mail = chosen(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromParts("mailto", "support@mail.example", null), mail.getData());
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail;
    }

    private static void assertHeader(Activity activity, String text, int icon) {
        View header = activity.<NavigationView>findViewById(R.id.nav_view).getHeaderView(0);
        assertEquals(text, ((TextView) header.findViewById(R.id.connectiontextView)).getText().toString());
        ImageView image = header.findViewById(R.id.connectionimageView);
        // Drawables are compared by the resource id the shadow recorded when they were created.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static DrawerLayout selectInOpenDrawer(Activity activity, int item) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens instantly, without animation, so the item is selected on a fully open drawer.
        drawer.openDrawer(START, false);
        drawerMenu(activity).performIdentifierAction(item, 0);
        return drawer;
    }

    /** Robolectric never draws: the drawer's closing is pumped frame by frame. */
    private static void settle(DrawerLayout drawer) {
        // Capped at 100 frames of 16 ms, about 1.6 s, so a drawer that never closes ends the loop
        // and lets the caller's asserts fail.
        for (int i = 0; i < 100 && drawer.isDrawerVisible(START); i++) {
            // computeScroll advances the drawer's settling animation by one step, as a real frame
            // would.
            drawer.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Drains anything the finished close posted before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }
}
