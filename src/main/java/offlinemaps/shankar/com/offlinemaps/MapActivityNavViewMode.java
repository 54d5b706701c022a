/*
 * Runs the map screen for one downloaded offline map: it renders the map file as vector tiles,
 * restores the last viewed position from a small state file, and in Nav View mode loads a
 * GraphHopper routing graph in the background. Long presses reach onMapTap through MapEventLayer.
 * The first press sets a start marker; the second sets an end marker and starts calculateRoute,
 * whose worker thread fills the route and step fields that showRoute and showRouteDetails then
 * draw as a path layer and a step list. Shared fields such as startPoint, endPoint,
 * routeSearching, navigationActive and routeDismissed carry this state between taps, background
 * callbacks and the back button. The menu, zoom, location and help buttons act on the same map,
 * and leaving the screen saves the map position, sometimes after an interstitial ad.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.Manifest;
import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.GPXEntry;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;

import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.oscim.android.MapView;

/**
 * Views, map layers and routing state are kept in fields because the long-press handler, the
 * background tasks and the button callbacks all run at different times and must share them.
 */
public class MapActivityNavViewMode extends android.support.v7.app.AppCompatActivity {

    //Overall purpose of this class.
    //When user has opened "Nav View" mode this class is opened
    //This displays the map and creates routes dynamically with GraphHopper.

    //This variable is used to display/dismiss the bottom panel.
    Boolean navigationActive = false;

    /**
     * Created in onCreate and added to mapViewContainer by loadMap. Every map, layer and animation
     * call goes through it, so it must exist before loadMap runs.
     */
    private MapView mapView;
    /**
     * Holds the start, end and GPS markers. loadMap creates it with no default symbol, so each
     * item carries its own symbol from createMarker.
     */
    private org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> markerLayer;
    /**
     * Path of the current route. Each successful search replaces it, and it is removed when a new
     * start is chosen, when no route is found or when navigation ends.
     */
    private org.oscim.layers.vector.PathLayer routeLayer;

    //These variables are used to store the latitude and longitude location.
    //After Map is closed it is saved in a file for future reference and retrieval
    String savedLatitude, savedLongitude, savedZoom;

    //Boolean to decide which render is to be used.
    //TRONRender or the regular default map render.
    //Based on user's settings the render can be changed
    Boolean tronRenderEnabled;

    //This is the display that tells 'loading map'
    ProgressDialog loadingDialog;

    //These are to store the layout elements
    LinearLayout fabLayout1;
    LinearLayout fabLayout2;
    LinearLayout fabLayout3;
    LinearLayout fabLayout4;
    LinearLayout fabLayout5;
    LinearLayout fabLayout6;
    LinearLayout fabLayout7;
    LinearLayout fabLayout8;
    FloatingActionButton fabMain;
    FloatingActionButton fabButton1;
    FloatingActionButton fabButton2;
    FloatingActionButton fabButton3;
    FloatingActionButton fabButton4;
    FloatingActionButton fabButton5;
    FloatingActionButton fabButton6;
    FloatingActionButton fabButton7;
    FloatingActionButton fabButton8;
    RelativeLayout mapViewContainer;
    /**
     * Read by the main button, the back button and the end of the close animation to decide
     * whether the menu is showing.
     */
    boolean fabMenuOpen = false;

    //To check if the routing is in progress or not
    private boolean routeSearching;

    //These two variables are crucial for this class
    //First is the to store the entire map data for routing purpose
    private GraphHopper graphHopper;
    //Second is to check if graphhopper instance has been already loaded or not
    Boolean graphLoaded;
    //Interstitial ad shown when leaving the map
    private InterstitialAd interstitialAd;

    /**
     * Full path of the map file that loadMap uses as the base tile source.
     */
    String mapFilePath;
    /**
     * Directory that holds both the routing graph loaded by GraphLoadTask and the position state
     * file written by saveMapState.
     */
    String mapFileDirectory;

    /**
     * The second value is used as the file name of the saved position state inside
     * mapFileDirectory.
     */
    String countryName, encryptedMapFileName;

    //Whether the map was opened in Nav View mode
    Boolean navViewMode;

    String greetingText = "Howdy Dev!";

    //To store the route information needed and used for navigation purpose
    GHRequest routeRequest;
    /**
     * Set by a long press. Together with endPoint it decides whether the next press finishes the
     * current pair or starts a new one.
     */
    private org.oscim.core.GeoPoint startPoint;
    /**
     * Null while a destination is awaited. onMapTap treats a non-null value as a finished pair, so
     * the next press starts over.
     */
    private org.oscim.core.GeoPoint endPoint;
    /**
     * Written by the worker thread in calculateRoute and reset to null at the start of each
     * request.
     */
    GHResponse routeResponse;
    /**
     * Coordinate text shown in the panels and used in the descriptions of the first and last
     * steps.
     */
    String startLocationText, endLocationText;
    private boolean autoRouteEnabled = false;
    //This is to store route weighting and route vehicle choice
    String routeWeighting = "shortest", routeVehicle = "foot";

    //To store step information and step image resources and to be used by the adapter
    Double stepDistance;
    /**
     * Together with stepDistance, these are scratch values that showRouteDetails overwrites for
     * each step while it builds the rows.
     */
    Long stepTime;
    String stepDistanceText;
    String stepTimeText;
    String distanceText;
    String timeText;
    /**
     * Sign of the current middle step, passed to both getTurnText and getTurnIconResource.
     */
    Integer turnSign;
    /**
     * Built from the route's instructions. Each entry is a map with keys such as distance, time,
     * sign, street_name and heading, read by showRouteDetails and by its row click handler.
     */
    List<Map<String, Object>> instructionJson;
    List<GPXEntry> gpxEntries;
    /**
     * Set first thing in onCreate and used for toasts and for the location service lookup.
     */
    private Context appContext;

    //A simple directory for storing screenshots
    File screenshotDirectory = new File(Environment.getExternalStorageDirectory().toString()+"/Offline Maps/Offline Maps Screenshots/");

    //Used to locate the user
    GpsTracker locationTracker;

    //This is to store retry count used for location reading
    Integer locateRetryCount = 0;

    //This is to display no route or location not found
    Snackbar snackbar;

    /**
     * Set when the user confirms dropping the current navigation in onMapTap. Later presses then
     * skip the confirmation, and step rows refuse clicks until showRouteDetails clears it again.
     */
    Boolean routeDismissed = false;

    //Creates a marker item for the given point
    private org.oscim.layers.marker.MarkerItem createMarker(org.oscim.core.GeoPoint currentPoint, int resource) {
        // Turns the drawable resource into a map bitmap. The anchor 0.5, 1 puts the bottom centre
        // of the image on the point, so a pin touches the location. Title and description are left
        // empty.
        org.oscim.backend.canvas.Bitmap drawable = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(getResources().getDrawable(resource));
        org.oscim.layers.marker.MarkerSymbol markerSymbol = new org.oscim.layers.marker.MarkerSymbol(drawable, 0.5f, 1);
        org.oscim.layers.marker.MarkerItem markerItem = new org.oscim.layers.marker.MarkerItem("", "", currentPoint);
        markerItem.setMarker(markerSymbol);
        return markerItem;
    }

    //Builds a path layer from the points of the route
    private org.oscim.layers.vector.PathLayer createRouteLayer(PathWrapper route) {
        // A fixed style keeps the width in screen pixels at every zoom level. The width is four
        // times the display density, for example 8 pixels at density 2.0.
        final org.oscim.layers.vector.geometries.Style style = org.oscim.layers.vector.geometries.Style.builder()
                .fixed(true)
                .generalization(1)
                .strokeColor(0x9900CC33)
                .strokeWidth(4 * getResources().getDisplayMetrics().density)
                .build();
        final org.oscim.layers.vector.PathLayer routeLayer = new org.oscim.layers.vector.PathLayer(mapView.map(), style);
        List<org.oscim.core.GeoPoint> routePoints = new ArrayList<>();
        PointList points = route.getPoints();
        // Copies each route coordinate, in order, into a map GeoPoint. An empty point list gives
        // an empty path.
        for (int i = 0; i < points.getSize(); i++) {
            routePoints.add(new org.oscim.core.GeoPoint(points.getLatitude(i), points.getLongitude(i)));
        }
        routeLayer.setPoints(routePoints);
        return routeLayer;
    }

    //Opens the FAB menu
    private void openFabMenu() {

        //Make the linear layouts visible
        fabMenuOpen = true;
        // The layouts are made visible before they move so the slide can be seen. closeFabMenu
        // hides them again only after its own slide ends.
        fabLayout1.setVisibility(View.VISIBLE);
        fabLayout2.setVisibility(View.VISIBLE);
        fabLayout3.setVisibility(View.VISIBLE);
        fabLayout4.setVisibility(View.VISIBLE);
        fabLayout5.setVisibility(View.VISIBLE);
        fabLayout6.setVisibility(View.VISIBLE);
        fabLayout7.setVisibility(View.VISIBLE);
        fabLayout8.setVisibility(View.VISIBLE);
        fabBackground.setVisibility(View.VISIBLE);

        //Animate it -> rotate by 180deg and translate accordingly
        fabMain.animate().rotationBy(180);
        // Each layout rises by a larger dimension than the one before, which stacks the eight
        // items above the main button.
        fabLayout1.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        fabLayout2.animate().translationY(-getResources().getDimension(R.dimen.standard_100));
        fabLayout3.animate().translationY(-getResources().getDimension(R.dimen.standard_145));
        fabLayout4.animate().translationY(-getResources().getDimension(R.dimen.standard_190));
        fabLayout5.animate().translationY(-getResources().getDimension(R.dimen.standard_235));
        fabLayout6.animate().translationY(-getResources().getDimension(R.dimen.standard_280));
        fabLayout7.animate().translationY(-getResources().getDimension(R.dimen.standard_325));
        fabLayout8.animate().translationY(-getResources().getDimension(R.dimen.standard_370));
    }

    //Closes the FAB menu
    private void closeFabMenu() {

        //Hide the linear layouts
        fabMenuOpen = false;

        // The background disappears at once, while the items stay visible until they have slid
        // back.
        fabBackground.setVisibility(View.GONE);
        //Compress it -> rotate by 180deg and translate accordingly
        fabMain.animate().rotationBy(-180);

        // All eight items return to their resting offset of 0 together.
        fabLayout1.animate().translationY(0);
        fabLayout2.animate().translationY(0);
        fabLayout3.animate().translationY(0);
        fabLayout4.animate().translationY(0);
        fabLayout5.animate().translationY(0);
        fabLayout6.animate().translationY(0);
        fabLayout7.animate().translationY(0);
        // The listener is attached to fabLayout8's animator. Android reuses that animator for
        // later animate() calls on the same view, so the listener also fires after the next open
        // animation, and the end handler must check the menu state.
        fabLayout8.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the menu was reopened before the slide finished, fabMenuOpen is true again
                // and the items are left visible.
                if(!fabMenuOpen){
                    fabLayout1.setVisibility(View.GONE);
                    fabLayout2.setVisibility(View.GONE);
                    fabLayout3.setVisibility(View.GONE);
                    fabLayout4.setVisibility(View.GONE);
                    fabLayout5.setVisibility(View.GONE);
                    fabLayout6.setVisibility(View.GONE);
                    fabLayout7.setVisibility(View.GONE);
                    fabLayout8.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Dimmed layer behind the open menu; a tap on it closes the menu.
     */
    View fabBackground;
    //Custom class for the map events
        class MapEventLayer extends org.oscim.layers.Layer implements org.oscim.event.GestureListener {

            /**
             * Added to the map's layers in loadMap so that it receives the map's gestures.
             */
            MapEventLayer(org.oscim.map.Map map) {
                super(map);
            }

            /**
             * Only long presses are handled, and other gestures return false so the map keeps its
             * normal handling. onMapTap returns false on every path, so a long press is not
             * consumed either.
             */
            @Override
            public boolean onGesture(org.oscim.event.Gesture g, org.oscim.event.MotionEvent e) {

                //Check which gesture occurred
                if (g instanceof org.oscim.event.Gesture.LongPress) {

                    //getting the coordinates on the map from which the tap occurred
                    org.oscim.core.GeoPoint point = mMap.viewport().fromScreenPoint(e.getX(), e.getY());

                    //send the point to the parent method to process the touch
                    return onMapTap(point);
                }
                return false;
            }
        }

        /**
         * Loads the routing graph off the UI thread. doInBackground delegates to loadGraph, and
         * onPostExecute delegates to onGraphLoaded, which runs on the UI thread and closes the
         * loading dialog that loadMap opened.
         */
        public class GraphLoadTask extends AsyncTask<Void, Integer, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected String loadGraph(Void... params) {
                try {
                    // The new instance is filled in completely before it is assigned to
                    // graphHopper, and graphLoaded is set only after that. CH data is prepared for
                    // the shortest and fastest weightings, the two values routeWeighting can take
                    // from the settings.
                    GraphHopper temp = new GraphHopper().forMobile();
                    temp.getCHFactoryDecorator().addWeighting("shortest");
                    temp.getCHFactoryDecorator().addWeighting("fastest");
                    // Reads the prepared graph files from mapFileDirectory. A missing or
                    // unreadable graph throws and ends in the catch.
                    temp.load(mapFileDirectory);
                    graphHopper = temp;
                    graphLoaded = true;
                    return "Successful.";
                } catch (Exception e) {
                    Log.d("Howdy - graphLoading", e.getMessage());
                    // On failure graphLoaded is false. onGraphLoaded then shows the warning
                    // dialog, and isGraphLoaded keeps onMapTap ignoring presses.
                    graphLoaded = false;
                    return e.getMessage();
                }
            }

            protected void onGraphLoaded(String status) {
                super.onPostExecute(status);
                // After a failed load the map can still be viewed; only routing stays disabled.
                if(!graphLoaded){
                    Toast.makeText(appContext, "Err! There was an problem loading the graph.", Toast.LENGTH_SHORT).show();
                    new AlertDialog.Builder(MapActivityNavViewMode.this)
                            .setMessage("There was a problem with reading the map data. Navigation files couldn't be loaded. Navigation may not work. Please restart the app and try again also try re-downloading the map. If the problem persists, please report to the developer.")
                            .setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                }
                // Dismissed in both cases, because in Nav View mode loadMap leaves the dialog up
                // until this point.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            protected void onLoadProgress(Integer... status) {
                super.onProgressUpdate(status);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs on the worker thread; the status string is only passed on to onPostExecute.
                return this.loadGraph(params);
            }

            @Override
            protected void onPostExecute(String status) {
                this.onGraphLoaded(status);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                this.onLoadProgress(values);
            }
        }
        /**
         * Starts an asynchronous route search between two points: the worker thread runs
         * loadRoute, and the UI thread then runs showRoute. The caller has already set
         * routeSearching, and showRoute clears it when done.
         */
        public void calculateRoute(double fromLatitude, double fromLongitude, final double toLatitude, final double toLongitude){
            new AsyncTask<Void, Void, PathWrapper>() {

                float seconds;

                protected PathWrapper loadRoute(Void... v) {
                    // Cleared first so that a failure in this run cannot leave the previous
                    // response to be shown.
                    routeResponse = null;
                    try {
                        StopWatch stopWatch = new StopWatch().start();
                        // Bidirectional Dijkstra with the weighting and vehicle chosen in
                        // onCreate, which are shortest and foot by default.
                        routeRequest = new GHRequest(fromLatitude, fromLongitude, toLatitude, toLongitude).
                                setAlgorithm("dijkstrabi");
                        routeRequest.setWeighting(routeWeighting);
                        routeRequest.setVehicle(routeVehicle);
                        routeRequest.getHints();
                        // Only reached after onMapTap has seen isGraphLoaded return true, so
                        // graphHopper is set by then.
                        routeResponse = graphHopper.route(routeRequest);
                        seconds = stopWatch.stop().getSeconds();

                        // Each pass of the loop rebuilds instructionJson and gpxEntries from the
                        // whole list, so after the loop they cover every instruction. With an
                        // empty list, both keep their earlier values.
                        InstructionList list = routeResponse.getBest().getInstructions();
                        for (Instruction instruction : list) {
                            instructionJson = list.createJson();
                            gpxEntries = list.createGPXList();
                        }
                    } catch (Exception e) {
                    }
                    // If the route call threw, routeResponse is still null, getBest() throws here
                    // and null is returned, which showRoute reports as no route.
                    try{
                        return routeResponse.getBest();
                    }catch (Exception ex){
                        return null;
                    }
                }

                protected void showRoute(PathWrapper result) {
                    try{
                        // Runs on the UI thread. A null result means the search threw or produced
                        // no response.
                        if (result == null) {
                            showNoRouteFound();
                        }else {
                            // A result with errors is reported as no route.
                            if (!result.hasErrors()) {
                                // On success, the new path layer is added on top of the existing
                                // layers, the distance and time strings are formatted, and the
                                // step panel is shown.
                                routeLayer = createRouteLayer(result);
                                mapView.map().layers().add(routeLayer);
                                mapView.map().updateMap(true);
                                setDistanceText(result.getDistance());
                                setDurationText(result.getTime());
                                showRouteDetails();
                            } else {
                                showNoRouteFound();
                            }
                        }
                    }catch (Exception e){
                        // Any failure while drawing is also reported as no route.
                        showNoRouteFound();
                    }

                    // Cleared on every path so that the next long press is accepted again.
                    routeSearching = false;
                }

                @Override
                protected PathWrapper doInBackground(Void... v) {
                    return loadRoute(v);
                }

                @Override
                protected void onPostExecute(PathWrapper path) {
                    showRoute(path);
                }
            }.execute();
        }
        public void setDurationText(long duration){
            // The duration is in milliseconds, as returned by PathWrapper.getTime.
            timeText = formatDuration(duration);
        }
        public void setDistanceText(Double distance){
            // The distance is in meters and is formatted by formatDistance.
            distanceText = formatDistance(distance);
        }
        //To locate the user
        public void moveToLocation(Double latitude, Double longitude){
            // Centres the map on the given coordinates one zoom level closer than now, animated
            // over one second. It then closes the menu and drops a GPS marker at that spot without
            // clearing older markers.
            org.oscim.core.MapPosition mapPosition = mapView.map().getMapPosition();
            int zoom = mapPosition.getZoomLevel();
            mapPosition.setPosition(latitude, longitude);
            // After the zoom level is set, the scale is multiplied by 1.1, which goes slightly
            // past the new level, just as the zoom buttons do.
            mapPosition.setZoomLevel(zoom + 1);
            mapPosition.setScale(mapPosition.getScale() * 1.1);
            mapView.map().animator().animateTo(1000L, mapPosition);
            closeFabMenu();
            org.oscim.core.GeoPoint point = new org.oscim.core.GeoPoint(latitude, longitude);
            markerLayer.addItem(createMarker(point, R.drawable.gpslocation));
            mapView.map().updateMap(true);
        }
        //When user long presses on the map the first location is start and the second location is destination
        protected boolean onMapTap(final org.oscim.core.GeoPoint point){

            // Works as a two-step state machine. A press with no pending destination sets a new
            // start; a press while startPoint is set and endPoint is null sets the destination and
            // starts routing. Trace: the first press sets start A, the second sets end B and
            // routes, and a third press while that route is shown asks whether to dismiss it,
            // becoming the new start only on Yes.
            if(navViewMode == false){
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "You are using Map View Only Mode(Only viewing feature available). To use all the features - download the Nav View version of this map.", 5000);
                ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(3);
                snackbar.setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snackbar.show();
                return false;
            }

            // Presses are ignored until GraphLoadTask has finished successfully.
            if(!isGraphLoaded()){
                return false;
            }

            // Presses are ignored while a route search is running, so the start and end cannot
            // change under it.
            if(routeSearching){
                return false;
            }

            // Clears an earlier no-route message before the new press is handled.
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }

            // A shown route that has not been dismissed needs confirmation first. After Yes,
            // routeDismissed stays true, so later presses skip this dialog until a new route is
            // shown.
            if(navigationActive == true && routeDismissed == false){
                new AlertDialog.Builder(this).setTitle("Start New Navigation").setMessage("Dismiss current navigation?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        routeDismissed = true;
                        // Same reset as the new-start branch below: this point becomes the start,
                        // and the old path and markers are cleared.
                        startPoint = point;
                        endPoint = null;
                        EditText fromTextbox = (EditText) findViewById(R.id.edittextstart_locationbox);
                        startLocationText = point.getLatitude()+", "+point.getLongitude();
                        showNavigationPanel();
                        fromTextbox.setText(point.getLatitude()+", "+point.getLongitude());
                        mapView.map().layers().remove(routeLayer);
                        markerLayer.removeAllItems();
                        markerLayer.addItem(createMarker(point, R.drawable.location_marker_start));
                        mapView.map().updateMap(true);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create().show();
                // The press itself changes nothing here; only the dialog's Yes button does.
                return false;
            }

            // Destination branch. After a failed search endPoint is still set, so the next press
            // falls through to the else branch and starts over.
            if (startPoint != null && endPoint == null) {
                endPoint = point;
                routeSearching = true;
                EditText toTextbox = (EditText) findViewById(R.id.edittextend_locationbox);
                endLocationText = point.getLatitude()+", "+point.getLongitude();
                showNavigationPanel();
                toTextbox.setText(point.getLatitude()+", "+point.getLongitude());
                markerLayer.addItem(createMarker(point, R.drawable.location_marker_end));
                mapView.map().updateMap(true);
                // The progress bar and the red note stay visible while the worker searches.
                // showRouteDetails or showNoRouteFound hides them again.
                ProgressBar pb = (ProgressBar)findViewById(R.id.progressbarPathFinding);
                pb.setVisibility(View.VISIBLE);
                TextView tv = (TextView)findViewById(R.id.textviewnote_locationbox);
                tv.setText("Locating...");
                tv.setTextColor(Color.RED);
                // Old step rows are cleared so that a stale list is not shown while the route is
                // being calculated.
                ListView slist = (ListView)findViewById(R.id.recyclerViewNavigate);
                slist.setAdapter(null);
                EditText from = (EditText)findViewById(R.id.edittextstart_locationbox);
                ((TextView)findViewById(R.id.textview_fromNavigate)).setText("From : "+from.getText());
                ((TextView)findViewById(R.id.textview_toNavigate)).setText("To : "+toTextbox.getText());
                ((TextView)findViewById(R.id.textview_DistanceNavigate)).setText("Distance : Calculating");
                ((TextView)findViewById(R.id.textview_TimeNavigate)).setText("Time : Calculating");
                // Routing uses the stored points, not the text boxes, so text typed into the boxes
                // does not change the request.
                calculateRoute(startPoint.getLatitude(),startPoint.getLongitude(),endPoint.getLatitude(),endPoint.getLongitude());
            }else{
                // New start: any previous destination, path layer and markers are dropped, leaving
                // only the start marker.
                startPoint = point;
                endPoint = null;
                EditText fromTextbox = (EditText) findViewById(R.id.edittextstart_locationbox);
                startLocationText = point.getLatitude()+", "+point.getLongitude();
                showNavigationPanel();
                fromTextbox.setText(point.getLatitude()+", "+point.getLongitude());
                mapView.map().layers().remove(routeLayer);
                markerLayer.removeAllItems();
                markerLayer.addItem(createMarker(point, R.drawable.location_marker_start));
                mapView.map().updateMap(true);
            }
            return false;
        }

        public String formatDuration(long time){
            String result;
            // time / 60000 is integer division on the long, so minutes are truncated before
            // rounding. For example, 119,999 ms gives 1 min, and 5,400,000 ms gives 90 minutes,
            // shown as 1 h: 30 m.
            int timeMinutes = (int) Math.round(time / 60000);
            if(timeMinutes < 60 && timeMinutes > 0){
                result = timeMinutes + " min";
            }else if(timeMinutes >= 60){
                result = (timeMinutes / 60) + " h: " + (timeMinutes % 60) + " m";
            }else{
                // Under one minute, including zero and negative values, the seconds are shown with
                // at most one decimal; for example, 45,300 ms becomes 45.3 sec.
                result = new DecimalFormat("##.#").format(time / 1000.00) + " sec";
            }
            return result;
        }

        public String formatDistance(Double distance){
            String result;
            // Below 1000 m the meters are rounded, so 999.6 shows as 1000 meter. Above that the
            // value is truncated to one decimal place of a kilometre, so 1,289 m gives 12 / 10,
            // which is 1.2 km.
            if(distance < 1000){
                result = Math.round(distance) + " meter";
            }else{
                result = ((float)((int)(distance / 100)) / 10 + " km");
            }

            return result;
        }

        //Group of methods for optimizing code through reuse and clarity
        public String getTurnText(Integer signViewInt){
            // Maps an instruction sign to text. Signs 0 and 6 both read as continuing on the same
            // path, and any sign not listed gives an empty string.
            switch(signViewInt){
                case -3:
                    return "Turn sharp left";
                case -2:
                    return "Turn left";
                case -1:
                    return "Turn slight left";
                case 0:
                    return "Continue the same path";
                case 1:
                    return "Turn slight right";
                case 6:
                    return "Continue the same path";
                case 2:
                    return "Turn right";
                case 3:
                    return "Turn sharp right";
                case -7:
                    return "Keep left";
                case 7:
                    return "Keep right";
                case 4:
                    return "Finish";
                case 5:
                    return "Reached via";
                default:
                    return "";
            }
        }
        public int getTurnIconResource(Integer signViewInt){
            // Uses the same sign cases as getTurnText but returns a drawable id, with a generic
            // icon for unlisted signs. The two switches have to be kept in step when a sign is
            // added.
            switch(signViewInt){
                case -3:
                    return R.drawable.nav_sharp_left;
                case -2:
                    return R.drawable.nav_left;
                case -1:
                    return R.drawable.nav_slight_left;
                case 0:
                    return R.drawable.nav_continuethesamepath;
                case 1:
                    return R.drawable.nav_slight_right;
                case 6:
                    return R.drawable.nav_continuethesamepath;
                case 2:
                    return R.drawable.nav_right;
                case 3:
                    return R.drawable.nav_sharp_right;
                case -7:
                    return R.drawable.nav_keep_left;
                case 7:
                    return R.drawable.nav_keep_right;
                case 4:
                    return R.drawable.nav_finish;
                case 5:
                    return R.drawable.nav_reachedvia;
                default:
                    return R.drawable.nav_default_misc;
            }
        }
        /**
         * Click handler that runs no feature; it only shows a multi-line message for three
         * seconds.
         */
        public void disabledButton(View view){
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "'Share Location', 'Screenshot' and 'Search' features are still on beta. These features will be made available on next update.", 3000);
            snackbar.setAction("Close", new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setSingleLine(false);
            snackbar.show();
        }
        public void helpFromButton(View view){
            // Shows the guide image in a title-less dialog with a transparent background and the
            // guideDialog animation style.
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

            ImageView imv = new ImageView(this);
            imv.setBackgroundResource(R.drawable.guide_mapview);
            dialog.addContentView(imv, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.guideDialog;
            dialog.show();
        }
        public void loadMap(){

            // The loading dialog cannot be cancelled. onGraphLoaded closes it in Nav View mode;
            // otherwise it is closed at the end of this method.
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("Loading Map. Please wait...");
            loadingDialog.show();

            // Routes long presses on the map to onMapTap.
            mapView.map().layers().add(new MapEventLayer(mapView.map()));

            org.oscim.tiling.source.mapfile.MapFileTileSource mapFileTileSource = new org.oscim.tiling.source.mapfile.MapFileTileSource();
            mapFileTileSource.setMapFile(mapFilePath);
            // setBaseMap returns the vector tile layer, which the building and label layers below
            // need as their data source.
            org.oscim.layers.tile.vector.VectorTileLayer offlineLayer = mapView.map().setBaseMap(mapFileTileSource);

            // The theme comes from the render preference read in onCreate.
            if(tronRenderEnabled){
                mapView.map().setTheme(org.oscim.theme.VtmThemes.TRONRENDER);
            }else{
                mapView.map().setTheme(org.oscim.theme.VtmThemes.DEFAULT);
            }
            mapView.map().layers().add(new org.oscim.layers.tile.buildings.BuildingLayer(mapView.map(), offlineLayer));
            mapView.map().layers().add(new org.oscim.layers.tile.vector.labeling.LabelLayer(mapView.map(), offlineLayer));

            // With a null default symbol, every item must bring its own marker from createMarker.
            markerLayer = new org.oscim.layers.marker.ItemizedLayer<>(mapView.map(), (org.oscim.layers.marker.MarkerSymbol) null);
            mapView.map().layers().add(markerLayer);
            try {
                org.oscim.core.GeoPoint geoPoint;
                // State file written by saveMapState; each line carries one of three prefixes
                // followed by its value.
                File mapLocationFile = new File(mapFileDirectory + File.separator + encryptedMapFileName);
                if(mapLocationFile.exists()){
                    Scanner scanner = new Scanner(mapLocationFile);
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        // The prefix is stripped to leave the value, and a line without a known
                        // prefix is skipped.
                        if(line.contains("lae#-#")){
                            savedLatitude = line.replace("lae#-#", "");
                        }else if(line.contains("loe/-/")){
                            savedLongitude = line.replace("loe/-/", "");
                        }else if(line.contains("m*-*")){
                            savedZoom = line.replace("m*-*", "");
                       }
                    }
                    scanner.close();
                    // The saved position is used only when all three lines were found, at scale
                    // 1 << saved zoom level.
                    if (!(savedLatitude == null || savedLongitude == null || savedZoom == null)) {
                        mapView.map().setMapPosition(Double.parseDouble(savedLatitude), Double.parseDouble(savedLongitude), 1 << Integer.parseInt(savedZoom));
                    }else{
                        // Without a complete saved state, the view starts at the centre of the map
                        // file's bounding box at zoom 15, which is scale 1 << 15 = 32768.
                        geoPoint = mapFileTileSource.getMapInfo().boundingBox.getCenterPoint();
                        mapView.map().setMapPosition(geoPoint.getLatitude(), geoPoint.getLongitude(), 1 << 15);
                    }
                }else{
                    geoPoint = mapFileTileSource.getMapInfo().boundingBox.getCenterPoint();
                    mapView.map().setMapPosition(geoPoint.getLatitude(), geoPoint.getLongitude(), 1 << 15);
                }
            }catch (Exception e){
                // Any read or parse error, such as a non-numeric saved value, falls back to the
                // same centre view.
                org.oscim.core.GeoPoint geoPoint = mapFileTileSource.getMapInfo().boundingBox.getCenterPoint();
                mapView.map().setMapPosition(geoPoint.getLatitude(), geoPoint.getLongitude(), 1 << 15);
            }
            // Inserted as the first child, so the other views in the container are drawn over the
            // map.
            mapViewContainer.addView(mapView,0);
            if(navViewMode){
                try{
                    Toast.makeText(appContext, "Using Nav View Mode.", Toast.LENGTH_LONG).show();
                    // The graph loads in the background, and the loading dialog stays up until
                    // onGraphLoaded runs.
                    GraphLoadTask graphLoad = new GraphLoadTask();
                    graphLoad.execute();
                }catch (Exception e){
                    Toast.makeText(this, "There was an error loading the map data please restart the app and try again.", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(appContext, "You are using Map View Only mode. The functionality is limited to only viewing the map. To use all functionality use Nav View Mode map.", Toast.LENGTH_LONG).show();
                // There is no graph to wait for, so the dialog is closed here.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
    /**
     * True only when the background load has set graphLoaded to true.
     */
    boolean isGraphLoaded(){
        if(graphLoaded == true){
            return true;
        }else if(graphLoaded == false){

        }
        return false;
    }

    public void showNoRouteFound(){
        // Hides the location box, resets the note text and shows a ten-second message. The message
        // is kept in the snackbar field so that the next long press can close it.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout_box);
        if (layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.INVISIBLE);
        }
        ProgressBar pb = (ProgressBar)findViewById(R.id.progressbarPathFinding);
        pb.setVisibility(View.INVISIBLE);
        TextView tv = (TextView)findViewById(R.id.textviewnote_locationbox);
        tv.setText("Long press on the map for start location and end location.");
        tv.setTextColor(Color.parseColor("#808080"));
        snackbar = Snackbar.make(findViewById(android.R.id.content), "Oops! No routes found. This happens when no routes are available nearby or you tried to navigate from outside of your map. Try again.", 10000);
        snackbar.setAction("Close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setSingleLine(false);
        snackbar.show();
        // Removes the path and all markers; startPoint and endPoint are left as they were.
        mapView.map().layers().remove(routeLayer);
        markerLayer.removeAllItems();
    }
    public void saveMapState(){
        try {
            // Writes three lines with the same prefixes that loadMap and test look for: latitude,
            // longitude, then zoom level. For example, zoom 12 is written as 12 and later restored
            // as scale 1 << 12 = 4096.
            String fileContents = "lae#-#"+mapView.map().getMapPosition().getLatitude()+"\nloe/-/"+mapView.map().getMapPosition().getLongitude()+"\nm*-*"+mapView.map().getMapPosition().getZoomLevel();
            File mapLocationFile = new File(mapFileDirectory + File.separator + encryptedMapFileName);
            // The file is overwritten on each save, and write errors are only printed.
            FileWriter fw = new FileWriter(mapLocationFile);
            fw.write(fileContents);
            fw.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void navigationFromButton(View view){
        try {
            // Closes the menu and shows the location box. In Map View Only mode,
            // showNavigationPanel only shows a notice.
            closeFabMenu();
            showNavigationPanel();
        }catch (Exception e){

        }
    }
    private void requestLocation() {
        // From Android 6.0 location is a runtime permission, so the request goes to the system and
        // continues in onRequestPermissionsResult with code 1. Older versions grant it at install,
        // so the tracker is created and used at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            locationTracker = new GpsTracker(this);
            locateUser();
        }
    }
    public void GPSFromButton(View view){
        try {
            // Exceptions raised while requesting location are caught and dropped here.
            requestLocation();
        }catch (Exception e){

        }
    }

    public void locateUser(){

        // Needs both the GPS and network providers enabled and a tracker that can read a location;
        // otherwise the tracker's settings prompt is shown.
        LocationManager locm = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
        Boolean gpsEnabled = locm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean networkEnabled = locm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(gpsEnabled && networkEnabled && locationTracker.canGetLocation()){
            double latitude = locationTracker.getLatitude();
            double longitude = locationTracker.getLongitude();
            // A zero in either coordinate is taken to mean there is no fix yet.
            if(latitude != 0 && longitude != 0) {
                Toast.makeText(getApplicationContext(), "Your Location is - \nLat: " + latitude + "\nLong: " + longitude, Toast.LENGTH_LONG).show();
                // GPS use stops once a fix is found, and the map is then centred there.
                locationTracker.stopUsingGps();
                moveToLocation(latitude,longitude);
            }else{
                // Tries again a second later, up to 20 times. After that the counter is reset so the
                // next button press starts a fresh run.
                if(locateRetryCount < 20) {
                    Toast.makeText(getApplicationContext(), "Locating...", Toast.LENGTH_LONG).show();
                    locateRetryCount++;
                    // Each retry is a new delayed call on a Handler bound to the calling thread's
                    // looper, so about 20 seconds pass before the search gives up.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            locateUser();
                        }
                    }, 1000);
                }else{
                    locateRetryCount = 0;
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Cannot locate your location. After multiple retries the request timed out. Make sure your settings are correctly configured. Try again in a while or report to the developer.", 3000);
                    snackbar.setAction("Close", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {}
                    });
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setSingleLine(false);
                    snackbar.show();
                }
            }
        }else{
            locationTracker.showSettingsAlert();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in layers: an open menu closes first, then an active route ends, and
        // only after that does the screen exit.
        if(fabMenuOpen){
            closeFabMenu();
        }else{
                if(navigationActive){
                    showRouteDetailsEnd();
                }else{
                    // When an ad is ready it is shown, and onAdClosed saves the position and
                    // finishes. Otherwise the position is saved here and the default back action
                    // runs.
                    if(interstitialAd.isLoaded()){
                        interstitialAd.show();
                    }else {
                        saveMapState();
                        super.onBackPressed();
                    }
                }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_nav_view_mode);
        appContext = getApplicationContext();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // The ad is requested up front so that isLoaded can already be true when back is pressed.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                super.onAdClosed();
                // When an ad was shown, closing it is the exit path: save the position, release
                // the map view and finish. A new ad request follows.
                saveMapState();
                mapView.onDestroy();
                finish();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });


        // Values come from the starting intent's extras; the second one names the state file.
        countryName = getIntent().getExtras().getString("mapcountrynamenormal");
        encryptedMapFileName = getIntent().getExtras().getString("mapcountrynameencrypted");
        mapFileDirectory = getIntent().getExtras().getString("mapfilelocationdirectory");
        mapFilePath = getIntent().getExtras().getString("mapfileonlylocationfullpath");

        // False means Map View Only mode, where long presses and the navigation panel only show
        // notices.
        navViewMode = getIntent().getExtras().getBoolean("navviewmode");

        // A stored value of 1 or 2 picks the weighting; 0, the default when nothing is stored,
        // keeps the initial shortest.
        int routingType = getSharedPreferences("rtps",Context.MODE_PRIVATE).getInt("rtps",0);
        if (routingType == 1) {
            routeWeighting = "shortest";
        }else if (routingType == 2){
            routeWeighting = "fastest";
        }

        // Values 1 to 3 pick foot, bike or car; any other value keeps foot.
        int vehicleType = getSharedPreferences("vesp",Context.MODE_PRIVATE).getInt("vesp",0);
        if (vehicleType == 1) {
            routeVehicle = "foot";
        }else if (vehicleType == 2){
            routeVehicle = "bike";
        }else if(vehicleType == 3){
            routeVehicle = "car";
        }

        // Only the values 0 and 1 are mapped here; loadMap reads the result to pick the theme.
        int mapRender = getSharedPreferences("mvth",Context.MODE_PRIVATE).getInt("mvth",0);
        if (mapRender == 0) {
            tronRenderEnabled = false;
        }else if (mapRender == 1){
            tronRenderEnabled = true;
        }
        try {
            // The map view is created before loadMap, which adds it to the container. Any failure
            // shows an error dialog whose Ok button closes the screen.
            mapView = new MapView(this);
            mapViewContainer = (RelativeLayout)findViewById(R.id.mapViewContent);
            loadMap();
        } catch (Exception e) {
            Toast.makeText(this, "There was an error please restart the app and try again.", Toast.LENGTH_SHORT).show();
            // The dialog may not exist yet if the failure happened before loadMap created it.
            if (!(loadingDialog == null) && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Error on Reading Map. Restart the application and try again. If the same problem persists your map file may be corrupted; please redownload the map.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        //Initialize and link the variables
        try {
            // Among the menu views, only the main button and the background get click listeners in
            // this method.
            fabLayout1 = (LinearLayout)findViewById(R.id.fabLayout1);
            fabLayout2 = (LinearLayout)findViewById(R.id.fabLayout2);
            fabLayout3 = (LinearLayout)findViewById(R.id.fabLayout3);
            fabLayout4 = (LinearLayout)findViewById(R.id.fabLayout4);
            fabLayout5 = (LinearLayout)findViewById(R.id.fabLayout5);
            fabLayout6 = (LinearLayout)findViewById(R.id.fabLayout6);
            fabLayout7 = (LinearLayout)findViewById(R.id.fabLayout7);
            fabLayout8 = (LinearLayout)findViewById(R.id.fabLayout8);
            fabMain = (FloatingActionButton)findViewById(R.id.fab);
            fabButton1 = (FloatingActionButton)findViewById(R.id.fab1);
            fabButton2 = (FloatingActionButton)findViewById(R.id.fab2);
            fabButton3 = (FloatingActionButton)findViewById(R.id.fab3);
            fabButton4 = (FloatingActionButton)findViewById(R.id.fab4);
            fabButton5 = (FloatingActionButton)findViewById(R.id.fab5);
            fabButton6 = (FloatingActionButton)findViewById(R.id.fab6);
            fabButton7 = (FloatingActionButton)findViewById(R.id.fab7);
            fabButton8 = (FloatingActionButton)findViewById(R.id.fab8);
            fabBackground = findViewById(R.id.fabBGLayout);

            fabMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The main button toggles the menu according to fabMenuOpen.
                    if(!fabMenuOpen){
                        openFabMenu();
                    }else{
                        closeFabMenu();
                    }
                }
            });
            fabBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFabMenu();
                }
            });
        }catch (Exception e){
            Toast.makeText(this, "There was an error loading the features please restart the app and try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
        public void onDestroy() {
            super.onDestroy();
            // Releases the map view's resources when the activity is destroyed.
            mapView.onDestroy();
            finish();
        }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request made by requestLocation.
            case 1: {
                // An empty result array, as happens when the request is interrupted, is treated
                // like a denial.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // The tracker is created only after permission is granted, and locateUser then
                    // reads from it.
                    locationTracker = new GpsTracker(this);
                    locateUser();
                    return;
                }
                else {
                    new AlertDialog.Builder(this).setTitle("Permission Denied").setMessage("Permission to use GPS is required to get your current location. Without these permissions the application cannot continue.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).create().show();
                }
                return;
            }

        }
    }
        public void showNavigationPanel(){
            // Shows the location box once; a call while it is already visible returns at once.
            if(navViewMode){
                try{
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout_box);
                    try {
                        if (layout.getVisibility() == View.VISIBLE) {
                            return;
                        }
                        layout.setVisibility(View.VISIBLE);
                    }catch (Exception e){

                    }
                }catch (Exception e){
                    Toast.makeText(this, "There was an error loading map data please restart the app and try again.", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(appContext, "You are using Map View Only mode. The functionality is limited to only viewing the map. To use all functionality use Nav View Mode map.", Toast.LENGTH_LONG).show();
            }
        }

        //Displays the route details panel with the list of steps
        public void showRouteDetails() {

            // Called by showRoute after a successful search. It marks navigation active, splits
            // the screen into the map on top and the step panel below, fills the summary lines and
            // builds one list row per instruction. Any exception stops it silently, leaving the
            // screen in whatever state it had reached.
            try {
                navigationActive = true;
                routeDismissed = false;
                closeFabMenu();

                // Both halves use half the display height; for example, 1920 px gives a 960 px map
                // and a 960 px panel placed 960 px from the top.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                mapViewContainer.setGravity(Gravity.CENTER);
                mapViewContainer.getLayoutParams().height = height / 2;

                RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout_box);
                if (layout.getVisibility() == View.VISIBLE) {
                    layout.setVisibility(View.INVISIBLE);
                }
                ProgressBar pb = (ProgressBar) findViewById(R.id.progressbarPathFinding);
                pb.setVisibility(View.INVISIBLE);
                TextView tv = (TextView) findViewById(R.id.textviewnote_locationbox);
                tv.setText("Long press on the map for start location and end location.");
                tv.setTextColor(Color.parseColor("#808080"));

                RelativeLayout rl = ((RelativeLayout) findViewById(R.id.relativelayout_secondhalfNavigate));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                params.height = height / 2;
                params.setMargins(0, height/2, 0, 0);
                RelativeLayout rlm = (RelativeLayout) findViewById(R.id.navigateContent);
                rlm.setVisibility(View.VISIBLE);
                fabMain.setVisibility(View.INVISIBLE);

                ((TextView) findViewById(R.id.textview_fromNavigate)).setText("From : "+startLocationText+" |");
                ((TextView) findViewById(R.id.textview_toNavigate)).setText("To : "+endLocationText+" |");
                ((TextView) findViewById(R.id.textview_onNavigate)).setText("On : "+ routeVehicle.substring(0, 1).toUpperCase() + routeVehicle.substring(1));
                ((TextView) findViewById(R.id.textview_routeNavigate)).setText("Route : "+ routeWeighting.substring(0, 1).toUpperCase() + routeWeighting.substring(1));
                ((TextView) findViewById(R.id.textview_DistanceNavigate)).setText("Distance : " + distanceText);
                ((TextView) findViewById(R.id.textview_TimeNavigate)).setText("Time : ~" + timeText);

                // Rows for SimpleAdapter. The img value is a drawable id stored as text, which
                // SimpleAdapter sets as the image resource of the row's ImageView.
                List<HashMap<String, String>> aList = new ArrayList<>();
                for (int i = 0; i < instructionJson.size(); i++) {
                    HashMap<String, String> hm = new HashMap<>();

                    try {
                        // Step distance is in meters and step time in milliseconds. If a cast
                        // fails, the text from the previous step is reused.
                        stepDistance = (Double) instructionJson.get(i).get("distance");
                        stepDistanceText = formatDistance(stepDistance);
                        stepTime = (Long) instructionJson.get(i).get("time");
                        stepTimeText = formatDuration(stepTime);
                    }catch (Exception e){

                    }

                    // The first row is the start, the last row is the destination, and every other
                    // row is a turn built from its sign. With a single instruction, only the start
                    // row is produced.
                    if(i == 0) {
                        if ("".equals(instructionJson.get(i).get("street_name"))) {
                            hm.put("description", "Starting from '"+startLocationText+"'. Follow the same path for  '" + stepDistanceText + " ("+stepTimeText+").");
                            hm.put("title", "Start");
                            // These resets clear the scratch values after this row has used them;
                            // the next row reads fresh ones.
                            stepDistance = null;
                            stepDistanceText = "";
                            stepTime = null;
                            stepTimeText = "";
                            hm.put("img", Integer.toString(R.drawable.nav_start));
                        } else {
                            hm.put("description", "Starting from '" + instructionJson.get(i).get("street_name") + "'. Follow the same path for  '" + stepDistanceText + " ("+stepTimeText+").");
                            hm.put("title", "Starting from "+instructionJson.get(i).get("street_name"));
                            hm.put("img", Integer.toString(R.drawable.nav_start));
                        }
                    }else if(i == instructionJson.size() - 1){
                        if ("".equals(instructionJson.get(i).get("street_name"))) {
                            hm.put("description", "Arrived at '"+endLocationText+"'. Destination Reached. :) ");
                            hm.put("title", "Destination Reached");
                            hm.put("img", Integer.toString(R.drawable.nav_finish));
                        } else {
                            hm.put("description", "Arrived at '" + instructionJson.get(i).get("street_name") + "'. Destination Reached. :) ");
                            hm.put("title", "Destination Reached");
                            hm.put("img", Integer.toString(R.drawable.nav_finish));
                        }
                    }else {
                        // The same sign goes to both lookups, so the text and the icon of a row
                        // come from matching cases.
                        turnSign = (Integer) instructionJson.get(i).get("sign");
                        if ("".equals(instructionJson.get(i).get("street_name"))) {
                            hm.put("description", getTurnText(turnSign)+" and follow the path for  "+stepDistanceText+" ("+stepTimeText+").");
                            hm.put("title", getTurnText(turnSign));
                            hm.put("img", Integer.toString(getTurnIconResource(turnSign)));
                        } else {
                            hm.put("description", getTurnText(turnSign)+" onto "+instructionJson.get(i).get("street_name")+" and follow the path for  "+stepDistanceText+" ("+stepTimeText+").");
                            hm.put("title", getTurnText(turnSign));
                            hm.put("img", Integer.toString(getTurnIconResource(turnSign)));
                        }
                    }
                    aList.add(hm);
                }
                //Zoom out one level to show the route
                org.oscim.core.MapPosition mapPosition = mapView.map().getMapPosition();
                // This MapPosition object is also captured and changed later by the row click
                // handler.
                mapPosition.setZoomLevel(mapPosition.getZoomLevel() - 1);
                mapPosition.setScale(mapPosition.getScale() * 1.1);
                mapView.map().animator().animateTo(300L, mapPosition);

                // The keys map, in order, to the image, title and description views of each row.
                String[] from = {"img", "title", "description"};
                // Ids of views in the list item layout
                int[] to = {R.id.listview_item_image, R.id.listview_item_title, R.id.listview_item_description};
                // Instantiating an adapter to store each items
                // R.layout.listviewnavigate defines the layout of each item
                final SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.listviewnavigate, from, to);
                // Getting a reference to the list of steps
                final ListView listView = (ListView) findViewById(R.id.recyclerViewNavigate);

                // Setting the adapter to the listView
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                        if(routeDismissed){
                            Toast.makeText(appContext,
                                    "Sorry, you already dismissed this navigation.", Toast.LENGTH_SHORT).show();
                        }else {
                            // For SimpleAdapter the item id equals the position, so selectedItem
                            // is the row index and also the index into instructionJson.
                            Integer selectedItem = (int) listView.getItemIdAtPosition(position);
                            // A clicked row zooms to two levels below the maximum with full tilt.
                            // The first and last rows move to the start and end points, while
                            // middle rows keep the current centre and change only zoom, tilt and
                            // bearing.
                            mapPosition.setZoomLevel(mapView.map().viewport().getMaxZoomLevel() - 2);
                            if (selectedItem == 0) {
                                mapPosition.setPosition(startPoint);
                            } else if (selectedItem == adapter.getCount() - 1) {
                                mapPosition.setPosition(endPoint);
                            }
                            mapPosition.setTilt(mapView.map().viewport().getMaxTilt());
                            // A heading, when present, becomes the map bearing, so the view faces
                            // along that step.
                            if (instructionJson.get(selectedItem).get("heading") != null) {
                                mapPosition.setBearing((Float) instructionJson.get(selectedItem).get("heading"));
                            }
                            mapView.map().animator().animateTo(600L, mapPosition);
                        }
                    }
                });
            }catch (Exception e){

            }
        }

    public void showRouteDetailsEnd(){
        // Ends navigation: the map takes the full height again, the path and markers are removed,
        // the step panel hides and the main button returns. startPoint and endPoint are kept, so
        // the next long press begins a new start.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        mapViewContainer.getLayoutParams().height = height;

        mapView.map().layers().remove(routeLayer);
        markerLayer.removeAllItems();
        RelativeLayout rlm = (RelativeLayout) findViewById(R.id.navigateContent);
        rlm.setVisibility(View.INVISIBLE);
        fabMain.setVisibility(View.VISIBLE);

        org.oscim.core.MapPosition mapPosition = mapView.map().getMapPosition();
        mapPosition.setZoomLevel(mapPosition.getZoomLevel() + 1);
        // The minimum tilt flattens the view again after any tilted step views.
        mapPosition.setTilt(mapView.map().viewport().getMinTilt());
        mapPosition.setScale(mapPosition.getScale() * 1.1);
        mapView.map().animator().animateTo(300L, mapPosition);
        navigationActive = false;
    }

    public void test(View view){
        // Closes the menu and rereads the saved position file into savedLatitude, savedLongitude
        // and savedZoom, using the same prefixes as loadMap. The map itself does not move, and
        // read errors are dropped.
        try {
            closeFabMenu();
            File mapLocationFile = new File(mapFileDirectory + File.separator + encryptedMapFileName);
            if (mapLocationFile.exists()) {
                Scanner scanner = new Scanner(mapLocationFile);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    if (line.contains("lae#-#")) {
                        savedLatitude = line.replace("lae#-#", "");
                    } else if (line.contains("loe/-/")) {
                        savedLongitude = line.replace("loe/-/", "");
                    } else if (line.contains("m*-*")) {
                        savedZoom = line.replace("m*-*", "");
                    }
                }
                scanner.close();
            }
        }catch (Exception e){
        }
    }

    public void zoomInFromButton(View view){
        try {
            // Zooms one level in over 300 ms, with the same 1.1 scale factor used elsewhere.
            org.oscim.core.MapPosition mapPosition = mapView.map().getMapPosition();
            mapPosition.setZoomLevel(mapPosition.getZoomLevel() + 1);
            mapPosition.setScale(mapPosition.getScale() * 1.1);
            mapView.map().animator().animateTo(300L, mapPosition);
        }catch (Exception e){

        }
    }
    public void zoomOutFromButton(View view){
        try{
            // Zooms one level out over 300 ms, mirroring zoomInFromButton.
            org.oscim.core.MapPosition mapPosition = mapView.map().getMapPosition();
            mapPosition.setZoomLevel(mapPosition.getZoomLevel() - 1);
            mapPosition.setScale(mapPosition.getScale() * 1.1);
            mapView.map().animator().animateTo(300L, mapPosition);
        }catch (Exception e){

        }
    }
}
