/*
 * Exercises the map screen on a small grid: a routing graph built once for the class and a map
 * file covering the same bounds. Both sit in a folder named by the encrypted location name, as the
 * downloader would leave them. open starts the screen from intent extras and waits for its loading
 * dialog. Long presses are made as touch events at the view's centre after the map is moved under
 * them. Helpers read the screen's state back from the map's layers, its views and private fields.
 * The tests cover opening and saved positions, routing on foot and by car, the two-tap flow, the
 * back key, the button menu, locating the user, and the text and icon tables.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.*;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.vector.PathLayer;
import org.oscim.theme.VtmThemes;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static offlinemaps.shankar.com.offlinemaps.TestMaps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityNavViewModeTest {
    /**
     * SAVED follows the position file's format: latitude, longitude and zoom, each after its own
     * marker, one per line.
     */
    private static final String NAME = "Test - Grid", SAVED = "lae#-#48.1011\nloe/-/11.5022\nm*-*17";
    // Mid-block on Elm Street (row 0) and on Second Avenue (column 1): the shortest way is east, left, north.
    private static final GeoPoint START = new GeoPoint(LAT0, LON0 + STEP / 2), END = new GeoPoint(LAT0 + 1.5 * STEP, LON0 + STEP);
    /**
     * Built once, copied into each test's folder, and deleted after the class.
     */
    private static File graph;
    /**
     * The folder, the map file and the saved-position file all use this encrypted name.
     */
    private final String enc = new CryptoUtil().encryptSafely(NAME);

    @BeforeClass
    public static void buildGraphOnce() throws Exception {
        graph = buildGraph(Files.createTempDirectory("grid-graph").toFile());
    }

    @AfterClass
    public static void deleteGraph() {
        for (File f : graph.listFiles()) f.delete();
        graph.delete();
    }

    @Test // 19
    public void navMapOpensAtSavedPositionOrMapCentreWithThemeAndLoadsGraph() throws Exception {
        File folder = navMap(true), saved = new File(folder, enc);
        // A saved-position file named after the location overrides the map file's centre.
        Files.write(saved.toPath(), SAVED.getBytes());
        var a = open(folder);
        assertEquals("48.1011, 11.5022", at(a));
        assertEquals(17, zoom(a));
        assertEquals(VtmThemes.DEFAULT, get(map(a).map(), "theme"));
        assertTrue(a.graphLoaded);
        saved.delete();
        // mvth 1 selects the other theme; with the saved file gone, the map opens at its file's
        // centre.
        pref("mvth", 1);
        a = open(folder);
        assertEquals("48.103, 11.503", at(a)); // the map file's centre
        assertEquals(VtmThemes.TRONRENDER, get(map(a).map(), "theme"));
    }

    @Test // 19
    public void noGraphOrMissingOrBrokenMapFileShowsItsErrorDialog() throws Exception {
        File folder = navMap(false), mapFile = new File(folder, enc + ".map");
        // A folder with a map file but no graph files leaves graphLoaded false and shows the graph
        // error.
        assertFalse(open(folder).graphLoaded);
        assertTrue(shadowOf(alert()).getMessage().toString().startsWith("There was a problem with reading the map data"));
        mapFile.delete();
        open(folder);
        assertTrue(shadowOf(alert()).getMessage().toString().startsWith("Error on Reading Map"));
        // A file that exists but is not a map gives the same reading error as a missing one.
        Files.write(mapFile.toPath(), "not a map".getBytes());
        var a = open(folder);
        assertTrue(shadowOf(alert()).getMessage().toString().startsWith("Error on Reading Map"));
        // Confirming the map error closes the screen.
        TestViews.click(alert(), Dialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test // 20
    public void twoLongPressesRouteOnFootShortestAndShowThePanel() throws Exception {
        // rtps 1 selects foot and vesp 1 shortest, as the panel then shows.
        pref("rtps", 1);
        pref("vesp", 1);
        var a = open(navMap(true));
        longPress(a, START);
        String from = text(a, R.id.edittextstart_locationbox);
        // The first long press places one marker and fills the start box with its coordinates.
        assertEquals(List.of(from), markers(a));
        longPress(a, END);
        waitForRoute(a);
        assertTrue(routeShown(a));
        assertEquals("From : " + from + " |", text(a, R.id.textview_fromNavigate));
        assertEquals("To : " + markers(a).get(1) + " |", text(a, R.id.textview_toNavigate));
        assertEquals("On : Foot", text(a, R.id.textview_onNavigate));
        assertEquals("Route : Shortest", text(a, R.id.textview_routeNavigate));
        // ~74 m east along Elm Street, then ~333 m north along Second Avenue, at 5 km/h
        assertTrue(text(a, R.id.textview_DistanceNavigate).matches("Distance : 4[01]\\d meter"));
        // About 407 m at 5 km/h takes 4.88 minutes, shown as ~4 because minutes are truncated.
        assertEquals("Time : ~4 min", text(a, R.id.textview_TimeNavigate));
        assertEquals("[Starting from Elm Street, Turn left, Destination Reached]", steps(a, "title").toString());
    }

    @Test // 20, 21
    public void carFastestRouteItsFirstAndLastStepsMoveTheMapAndNoneLeavesAOneWayDeadEnd() throws Exception {
        // rtps 2 is car and vesp 3 fastest.
        pref("rtps", 2);
        pref("vesp", 3);
        var a = routed(open(navMap(true)));
        assertEquals("On : Car", text(a, R.id.textview_onNavigate));
        assertEquals("Route : Fastest", text(a, R.id.textview_routeNavigate));
        assertEquals("[Starting from Elm Street, Turn left, Destination Reached]", steps(a, "title").toString());
        ListView steps = a.findViewById(R.id.recyclerViewNavigate);
        // Tapping the first step moves the map to the start marker, and tapping the last moves it
        // to the end marker.
        steps.performItemClick(null, 0, 0);
        assertEquals(markers(a).get(0), at(a));
        steps.performItemClick(null, 2, 2);
        assertEquals(markers(a).get(1), at(a));
        // Back ends this route, so the next two taps start a new one.
        a.onBackPressed();
        a.onMapTap(new GeoPoint(LAT0 - STEP / 2, LON0)); // on the one-way dead end
        a.onMapTap(END);
        waitForRoute(a);
        // By car there is no way out of the one-way dead end, so the search reports no route and
        // resets the panel.
        assertTrue(TestViews.snackbarText(a).startsWith("Oops! No routes found"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressbarPathFinding).getVisibility());
        assertEquals("Long press on the map for start location and end location.", text(a, R.id.textviewnote_locationbox));
    }

    @Test // 22
    public void backClosesMenuThenEndsRouteThenSavesPositionAndLeaves() throws Exception {
        File folder = navMap(true);
        var a = open(folder);
        // The main button opens the button menu, and the first back only closes it.
        click(a, R.id.fab);
        assertTrue(a.fabMenuOpen);
        a.onBackPressed();
        assertFalse(a.fabMenuOpen);
        // With a route showing, back ends navigation and removes the route but stays on the
        // screen.
        routed(a).onBackPressed();
        assertFalse(a.navigationActive || routeShown(a) || a.isFinishing());
        String left = at(a);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // The last back writes the position in the SAVED format: lae#-# before the latitude,
        // loe/-/ before the longitude and m*-* before the zoom.
        assertEquals("lae#-#" + left.replace(", ", "\nloe/-/") + "\nm*-*" + zoom(a), Files.readString(new File(folder, enc).toPath()));
        // Reopening starts where the screen was left.
        assertEquals(left, at(open(folder)));
    }

    @Test // 23
    public void fabMenuZoomNavigateHelpNoticeAndTestButtons() throws Exception {
        File folder = navMap(true);
        var a = open(folder);
        click(a, R.id.fab);
        int zoom = zoom(a);
        // fab1 zooms in by one level and fab2 zooms out, so two fab2 presses end one level below
        // the start.
        click(a, R.id.fab1);
        assertEquals(zoom + 1, zoom(a));
        click(a, R.id.fab2);
        click(a, R.id.fab2);
        assertEquals(zoom - 1, zoom(a));
        // fab4 shows the location box; fab5 opens the help dialog with the guide image.
        click(a, R.id.fab4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativelayout_box).getVisibility());
        click(a, R.id.fab5);
        ViewGroup help = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(R.drawable.guide_mapview, shadowOf(help.getChildAt(0).getBackground()).getCreatedFromResId());
        // The share, screenshot and search buttons only show the beta snackbar.
        for (int id : new int[]{R.id.fab6, R.id.fab7, R.id.fab8}) {
            click(a, id);
            assertTrue(TestViews.snackbarText(a).startsWith("'Share Location', 'Screenshot' and 'Search' features are still on beta."));
        }
        Files.write(new File(folder, enc).toPath(), SAVED.getBytes());
        ((ViewGroup) a.findViewById(R.id.fabLayout8)).getChildAt(0).performClick(); // "Test"
        assertEquals(List.of("48.1011", "11.5022", "17"), List.of(a.savedLatitude, a.savedLongitude, a.savedZoom));
    }

    @Test // 23
    public void locateMeAsksPermissionThenGivesUpOrAlertsOrMovesToTheFix() throws Exception {
        var a = open(navMap(true));
        // Locate-me first asks for fine location.
        click(a, R.id.fab3);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        providers(a, true);
        granted(a); // no fix yet: asks again each second, 20 times
        // After 20 seconds without a fix it gives up with a snackbar.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(TestViews.snackbarText(a).startsWith("Cannot locate your location."));
        providers(a, false);
        // With both providers off, a grant shows the location-off alert instead.
        granted(a);
        assertEquals("Location is off", shadowOf(alert()).getTitle().toString());
        Location fix = new Location("gps");
        fix.setLatitude(END.getLatitude());
        fix.setLongitude(END.getLongitude());
        LocationManager lm = providers(a, true);
        int zoom = zoom(a);
        granted(a);
        shadowOf(lm).simulateLocation(fix); // the fix comes while it asks again
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The fix moves the map there, zooms in one level and places a single marker on it.
        assertEquals(str(END), at(a));
        assertEquals(zoom + 1, zoom(a));
        assertEquals(List.of(str(END)), markers(a));
    }

    @Test // 24
    public void plainMapLoadsNoGraphAndLongPressShowsViewOnlySnackbar() throws Exception {
        // A plain map straight in the maps folder, opened without nav mode.
        writeMapFile(new File(maps(), "grid.map"), LAT0, LON0, LAT1, LON1);
        var a = open(null);
        // null, not false: no graph load was tried at all.
        assertNull(a.graphLoaded);
        longPress(a, START);
        assertTrue(TestViews.snackbarText(a).startsWith("You are using Map View Only Mode"));
        // In this mode the long press adds no marker.
        assertTrue(markers(a).isEmpty());
    }

    @Test
    public void formatDistanceAndDurationAtTheirBoundaries() {
        // The formatters work on an activity that was never created.
        var a = new MapActivityNavViewMode();
        // As written: 999.6 m gives "1000 meter" and minutes are truncated (119.999 s is "1 min").
        assertEquals(List.of("999 meter", "1000 meter", "1.0 km", "1.2 km"),
                DoubleStream.of(999.4, 999.6, 1000, 1289).mapToObj(a::formatDistance).toList());
        // Seconds are shown under a minute, whole minutes under an hour, then hours and minutes;
        // e.g. 5 400 000 ms is 90 min, shown as 1 h: 30 m.
        assertEquals(List.of("59 sec", "1 min", "59 min", "1 h: 0 m", "1 h: 1 m", "1 h: 30 m"),
                LongStream.of(59_000, 119_999, 3_599_999, 3_600_000, 3_660_000, 5_400_000).mapToObj(a::formatDuration).toList());
    }

    @Test
    public void turnTextsAndIconsFollowGraphHopperSigns() {
        // Built but not created: the text and icon tables only need resources.
        var a = Robolectric.buildActivity(MapActivityNavViewMode.class).get();
        String seen = "";
        for (int sign : new int[]{-3, -2, -1, 0, 1, 2, 3, 4, 5, -7, 7, 6, -6, -99}) {
            // substring(4) drops the first four characters of each icon resource name.
            seen += a.getTurnText(sign) + "=" + a.getResources().getResourceEntryName(a.getTurnIconResource(sign)).substring(4) + ",";
        }
        // 6 is GraphHopper's USE_ROUNDABOUT, -6 LEAVE_ROUNDABOUT, -99 UNKNOWN
        assertEquals("Turn sharp left=sharp_left,Turn left=left,Turn slight left=slight_left,Continue the same path="
                + "continuethesamepath,Turn slight right=slight_right,Turn right=right,Turn sharp right=sharp_right,Finish=finish,"
                + "Reached via=reachedvia,Keep left=keep_left,Keep right=keep_right,Continue the same path=continuethesamepath,"
                + "=default_misc,=default_misc,", seen);
    }

    @Test
    public void twoTapStateMachine() throws Exception {
        var a = open(navMap(true));
        // mid lies on row 1, midway between columns 2 and 3.
        GeoPoint mid = new GeoPoint(LAT0 + STEP, LON0 + 2.5 * STEP);
        a.onMapTap(START);
        a.onMapTap(END);
        a.onMapTap(mid); // ignored while the route is computed
        waitForRoute(a);
        // Still only the two route markers.
        assertEquals(2, markers(a).size());
        a.onMapTap(mid);
        // A tap while a route is showing asks before starting over; No keeps the route.
        assertEquals("Start New Navigation", shadowOf(alert()).getTitle().toString());
        TestViews.click(alert(), Dialog.BUTTON_NEGATIVE);
        assertTrue(routeShown(a));
        a.onMapTap(mid);
        // Yes clears the route and makes the tap the new start.
        TestViews.click(alert(), Dialog.BUTTON_POSITIVE);
        assertFalse(routeShown(a));
        assertEquals(List.of(str(mid)), markers(a));
        ((ListView) a.findViewById(R.id.recyclerViewNavigate)).performItemClick(null, 0, 0);
        assertEquals("Sorry, you already dismissed this navigation.", ShadowToast.getTextOfLatestToast());
        a.onMapTap(END);
        waitForRoute(a);
        assertTrue(routeShown(a));
        // A new route clears the dismissed flag.
        assertFalse(a.routeDismissed);
        a.onBackPressed();
        a.onMapTap(START); // after a route a tap starts over
        assertEquals(List.of(str(START)), markers(a));
        a.onMapTap(new GeoPoint(LAT1 + 0.1, LON1 + 0.1)); // outside the graph
        waitForRoute(a);
        assertTrue(TestViews.snackbarText(a).startsWith("Oops! No routes found"));
        // No route clears the markers and ends navigation.
        assertTrue(markers(a).isEmpty() && !routeShown(a) && !a.navigationActive);
        a.onMapTap(mid); // after no route a tap starts over
        assertEquals(List.of(str(mid)), markers(a));
    }

    private File navMap(boolean withGraph) throws Exception {
        // Lays out a Nav View Mode location as if installed: the encrypted folder, the graph files
        // when asked for, and the map file named after the folder.
        File folder = new File(maps(), enc);
        folder.mkdirs();
        for (File f : withGraph ? graph.listFiles() : new File[0]) Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
        writeMapFile(new File(folder, enc + ".map"), LAT0, LON0, LAT1, LON1);
        return folder;
    }

    /** Starts the screen with openMap's extras (maps/grid.map when null); the loading dialog must close. */
    private MapActivityNavViewMode open(File navFolder) throws Exception {
        boolean nav = navFolder != null;
        // The nav directory ends in a slash and the map path is built by appending to it; the
        // plain directory has none, hence the "/grid".
        String dir = nav ? maps() + "/" + enc + "/" : maps().getAbsolutePath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivityNavViewMode.class)
                .putExtra("mapcountrynamenormal", nav ? NAME : "Grid").putExtra("mapcountrynameencrypted", nav ? enc : "")
                .putExtra("mapfilelocationdirectory", dir).putExtra("navviewmode", nav)
                .putExtra("mapfileonlylocationfullpath", dir + (nav ? enc : "/grid") + ".map");
        var a = Robolectric.buildActivity(MapActivityNavViewMode.class, intent).setup().get();
        // Waits for the background map load before any test touches the map.
        TestViews.waitUntil(() -> !a.loadingDialog.isShowing());
        return a;
    }

    private static MapActivityNavViewMode routed(MapActivityNavViewMode a) throws Exception {
        longPress(a, START);
        longPress(a, END);
        waitForRoute(a);
        return a;
    }

    private static void waitForRoute(MapActivityNavViewMode a) throws Exception {
        // routeSearching is private, so it is read by reflection; it stays true while the route
        // search runs.
        TestViews.waitUntil(() -> !(Boolean) get(a, "routeSearching"));
    }

    private static MapView map(Activity a) {
        // The MapView is the first child of the content frame.
        return (MapView) ((ViewGroup) a.findViewById(R.id.mapViewContent)).getChildAt(0);
    }

    /** A long press at the view's centre, with the map moved to put p there. */
    private static void longPress(Activity a, GeoPoint p) {
        MapView v = map(a);
        // Moving the map keeps its scale, so p ends up under the view's centre at the current
        // zoom.
        v.map().setMapPosition(p.getLatitude(), p.getLongitude(), v.map().getMapPosition().getScale());
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper past the long-press timeout fires the long press before the finger
        // lifts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static List<String> markers(Activity a) {
        // Gives each marker as "lat, lon" from every marker layer, in layer order and then item
        // order, read from private fields.
        return map(a).map().layers().stream().filter(l -> l instanceof ItemizedLayer).flatMap(l -> ((List<?>) get(l, "mItemList")).stream())
                .map(m -> str((GeoPoint) get(m, "mGeoPoint"))).toList();
    }

    private static boolean routeShown(Activity a) {
        // A route counts as shown while any path layer is on the map.
        return map(a).map().layers().stream().anyMatch(l -> l instanceof PathLayer);
    }

    private static String str(GeoPoint p) {
        return p.getLatitude() + ", " + p.getLongitude();
    }

    private static String at(Activity a) {
        MapPosition p = map(a).map().getMapPosition();
        return p.getLatitude() + ", " + p.getLongitude();
    }

    private static List<String> steps(Activity a, String key) {
        Adapter l = ((ListView) a.findViewById(R.id.recyclerViewNavigate)).getAdapter();
        // The step list's adapter holds maps, and key picks a column such as title.
        return IntStream.range(0, l.getCount()).mapToObj(i -> (String) ((Map<?, ?>) l.getItem(i)).get(key)).toList();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int zoom(Activity a) {
        return map(a).map().getMapPosition().getZoomLevel();
    }

    private static LocationManager providers(Activity a, boolean on) {
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched together, so each test sees all on or all off.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) shadowOf(lm).setProviderEnabled(p, on);
        return lm;
    }

    private static void granted(MapActivityNavViewMode a) {
        // 0 is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{0}); // granted
        idle();
    }

    private static void pref(String name, int value) {
        // commit rather than apply, so the value is written before the screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(name, value).commit();
    }

    private static Object get(Object o, String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of reading as null.
            throw new AssertionError(e);
        }
    }
}
