/*
 * Drives the map download screens end to end against a local MapServer. Before each test the
 * server gets a folder holding two archives and one plain map. The JVM proxy properties then send
 * the app's requests to its own server URLs to that server. The tests cover the list and its
 * filter, installing a downloaded archive, downloading again and a failed download, and the Map
 * View Only downloader. They also cover the error paths for a missing server, an unreadable list
 * and a list that arrives too late.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import mapserver.MapServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadLocationActivityTest {
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private MapServer server;
    private final File maps = TestMaps.maps();
    /**
     * Nav View Mode installs into a folder named by the encrypted location name, so the tests
     * compute that name to find it.
     */
    private final String franceFolder = new CryptoUtil().encryptSafely("Europe - France");

    @Before
    public void startMapServer() throws Exception {
        // The server lists each map under the folder it sits in, and that folder name becomes the
        // list's date column.
        File time = serverFolder.newFolder("2018-01-10");
        writeArchive(new File(time, "europe_france.ghz"));
        writeArchive(new File(time, "asia_india.ghz"));
        // Only France gets a plain map, which the Map View Only test downloads; India has only an
        // archive.
        TestMaps.writeMapFile(new File(time, "europe_france.map"), 48, 2, 49, 3);
        // Port 0 lets the server pick a free port, which is read back for the proxy.
        server = new MapServer(serverFolder.getRoot(), 0);
        useProxy(server.getPort());
    }

    @After
    public void stopMapServer() {
        server.stop();
        // Clears the proxy so later tests in the same JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void listsTheServersMapsSortedWithSizeAndDateAndFiltersThem() throws Exception {
        DownloadLocationActivityNavViewMode activity = openList(DownloadLocationActivityNavViewMode.class);
        ListView list = activity.findViewById(R.id.listview_downloadlocationnavviewmode);
        // Two entries, one per archive; the plain .map file adds no third.
        assertEquals(2, list.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
        // Sorted by name, so Asia comes first even though its archive was written second.
        assertEquals("Asia:  India", first.get("location_name"));
        assertTrue(((String) first.get("location_size")).matches("\\d+\\.\\d MB"));
        assertEquals("2018-01-10", first.get("location_time"));
        assertEquals("Europe:  France", ((Map<?, ?>) list.getAdapter().getItem(1)).get("location_name"));

        ((EditText) activity.findViewById(R.id.edittext_downloadlocationnavviewmodesearch)).setText("Fra");
        // The filter updates the adapter after the text change, so the test waits rather than
        // checking at once.
        TestViews.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Europe:  France", ((Map<?, ?>) list.getAdapter().getItem(0)).get("location_name"));
    }

    @Test
    public void downloadedArchiveIsInstalledAsNavViewModeMapAndAskedForAgainAndAFailedOneLeavesNoFolder() throws Exception {
        DownloadLocationActivityNavViewMode activity = openList(DownloadLocationActivityNavViewMode.class);
        // Position 1 is France after sorting.
        clickItem(activity, 1);
        DownloadManager.Request request = provideDownload(activity);
        assertEquals("http://maps.example/maps/maps/2018-01-10/europe_france.ghz",
                shadowOf(request).getUri().toString());

        File installed = new File(maps, franceFolder);
        // The toast comes from MapInstaller's background unzip and is named after the archive
        // file, not the location.
        TestViews.waitUntil(() -> "The map of 'europe_france' is ready.".equals(ShadowToast.getTextOfLatestToast()));
        // The archive's map file was renamed to the encrypted folder name, the graph files kept
        // their names, and the archive is gone.
        assertTrue(new File(installed, franceFolder + ".map").exists());
        assertTrue(new File(installed, "nodes").exists() && new File(installed, "properties").exists());
        assertFalse(new File(maps, "europe_france.ghz").exists());

        Intent start = new Intent(RuntimeEnvironment.getApplication(), SavedLocationActivity.class).putExtra("firstrun", false);
        SavedLocationActivity saved = Robolectric.buildActivity(SavedLocationActivity.class, start).setup().get();
        ListView savedList = saved.findViewById(R.id.listView);
        // The saved list finds the folder, decrypts its name and marks it as routable.
        assertEquals("Europe - France [Nav View Mode available]", savedList.getAdapter().getItem(0));

        // Tapping an installed location asks before downloading again; confirming deletes the
        // installed folder and queues a second request.
        clickItem(activity, 1);
        android.support.v7.app.AlertDialog again = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(installed.exists());
        assertEquals(2, shadowOf(downloadManager()).getRequestCount());
        // This download fails after writing part of the archive: nothing is installed.
        Files.write(new File(maps, "europe_france.ghz").toPath(), new byte[]{'P', 'K'});
        // Request 1 is the second one queued. Its status is set to failed before the completion
        // broadcast that the app reacts to.
        shadowOf(shadowOf(downloadManager()).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(getMainLooper()).idle();
        assertEquals("Download failed. Please download the map again.", ShadowToast.getTextOfLatestToast());
        // No folder appears, even with the two-byte partial archive sitting in the maps folder.
        assertFalse(installed.exists());
    }

    @Test
    public void backAndUpLeaveTheScreen() throws Exception {
        DownloadLocationActivityNavViewMode activity = openList(DownloadLocationActivityNavViewMode.class);
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
        activity = openList(DownloadLocationActivityNavViewMode.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapViewOnlyDownloaderFetchesThePlainMapFromTheChosenServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Choosing server 2 in Settings makes the downloader swap the first base URL for the
        // second server's.
        context.getSharedPreferences("rbs", Context.MODE_PRIVATE).edit().putInt("rbs", R.id.radio_server_2).apply();
        DownloadLocationActivityMapOnlyView activity = openList(DownloadLocationActivityMapOnlyView.class);
        assertEquals("Download Location || Map View Only", activity.getSupportActionBar().getTitle());
        clickItem(activity, 1);
        DownloadManager.Request request = provideDownload(activity);
        // The listed .ghz name becomes .map, so the plain file is fetched instead of the archive.
        assertEquals("http://maps2.example/maps/maps/2018-01-10/europe_france.map", shadowOf(request).getUri().toString());
        assertTrue(new File(maps, "europe_france.map").exists());
        // Plain maps go straight into the maps folder with no install step, so it holds only that
        // one file.
        assertEquals(1, maps.list().length);

        Intent start = new Intent(context, SavedLocationActivity.class).putExtra("firstrun", false);
        SavedLocationActivity saved = Robolectric.buildActivity(SavedLocationActivity.class, start).setup().get();
        ListView savedList = saved.findViewById(R.id.listView);
        // A plain map is listed under its file name without the extension, first letter
        // capitalised, with no Nav View Mode mark.
        assertEquals("Europe_france", savedList.getAdapter().getItem(0));
        shadowOf(savedList).performItemClick(0);
        Intent open = shadowOf(saved).getNextStartedActivity();
        // Opening it passes the full path of the .map file, with Nav View Mode off.
        assertFalse(open.getBooleanExtra("navviewmode", true));
        assertTrue(new File(open.getStringExtra("mapfileonlylocationfullpath")).isFile());
    }

    @Test
    public void missingServerShowsTheErrorSnackbar() throws Exception {
        // With the server stopped, the proxied connection fails and the list request gets no
        // answer.
        server.stop();
        DownloadLocationActivityNavViewMode activity = Robolectric.buildActivity(DownloadLocationActivityNavViewMode.class).setup().get();
        TestViews.waitUntil(() -> TestViews.snackbarText(activity) != null);
        assertTrue(TestViews.snackbarText(activity).startsWith("Error getting the list."));
    }

    @Test
    public void badListShowsTheErrorToast() throws Exception {
        // A loopback server that answers every path with a 200 and a body that is not a list.
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notJson.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("busy".getBytes());
            exchange.close();
        });
        notJson.start();
        useProxy(notJson.getAddress().getPort());
        Robolectric.buildActivity(DownloadLocationActivityNavViewMode.class).setup();
        // Waits for any toast, then checks that it is the parse error.
        TestViews.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        notJson.stop(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error reading the list."));
    }

    @Test
    public void listStillMissingAfterTwentySecondsOffersRetryAndTheLateListStaysAway() throws Exception {
        // Background AsyncTask work is held in this executor until runAll, so the list request
        // cannot finish within the 20 seconds.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        DownloadLocationActivityNavViewMode activity = Robolectric.buildActivity(DownloadLocationActivityNavViewMode.class).setup().get();
        // Twenty seconds of main-looper time without a list brings up the retry dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        android.support.v7.app.AlertDialog retry = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        // The list request answers only now: it was cancelled, so the list does not fill in behind the dialog.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        assertNull(((ListView) activity.findViewById(R.id.listview_downloadlocationnavviewmode)).getAdapter());
        // The negative button leaves the screen.
        retry.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static void useProxy(int port) {
        // These are the standard JVM proxy properties. HttpURLConnection then sends every plain
        // HTTP request, whatever its host, to this port on loopback.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    private static <T extends Activity> T openList(Class<T> type) throws Exception {
        T activity = Robolectric.buildActivity(type).setup().get();
        ListView list = activity.findViewById(R.id.listview_downloadlocationnavviewmode);
        // The list comes from a background fetch, so the adapter stays null until it arrives.
        TestViews.waitUntil(() -> list.getAdapter() != null);
        return activity;
    }

    private static void clickItem(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listview_downloadlocationnavviewmode);
        // Runs pending main-thread work before the click is performed.
        shadowOf(getMainLooper()).idle();
        shadowOf(list).performItemClick(position);
    }

    private static DownloadManager downloadManager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Does the download provider's part: fetches the last request's URI, writes it, tells the app. */
    private static DownloadManager.Request provideDownload(Activity activity) throws Exception {
        // Request ids in the shadow start at 0, so count minus one is the newest request.
        long id = shadowOf(downloadManager()).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        // Writes to the request's own destination, so the file lands where the app asked for it.
        File destination = new File(shadowOf(request).getDestination().getPath());
        destination.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
            in.transferTo(out);
        }
        // The status is set before the broadcast, because the app reads it when the download
        // completes.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Lets the app's receiver and any work it posts run before returning.
        shadowOf(getMainLooper()).idle();
        return request;
    }

    /** A map archive: the files of a graph folder and one map file. */
    private void writeArchive(File archive) throws Exception {
        // Each archive gets its own fresh graph folder, so the two archives share no files.
        File graph = TestMaps.buildGraph(serverFolder.newFolder());
        TestMaps.writeMapFile(new File(graph, "area.map"), TestMaps.LAT0, TestMaps.LON0, TestMaps.LAT1, TestMaps.LON1);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // Entries carry only file names, flat, as MapInstaller expects after dropping folder
            // parts.
            for (File file : graph.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
    }
}
