/*
 * Lists downloadable maps fetched as JSON from a remote index, lets the user filter them by
 * typing, and starts a download of the tapped entry. onCreate starts MapListTask, which fills
 * mapList on a worker thread. Back on the UI thread it sorts the list, binds it to a SimpleAdapter
 * and installs the tap listeners through setupListListeners. A tap rebuilds a file name and URL
 * from the row's displayed name and time and hands them to downloadMap, which asks before
 * replacing a map already stored under its CryptoUtil-derived name. A 20-second timer offers a
 * restart if no adapter exists yet, and back navigation shows an interstitial ad when one is
 * loaded.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadLocationActivityNavViewMode extends AppCompatActivity {

    /**
     * Filled by loadMapList on the worker thread, then sorted and bound on the UI thread. Each
     * entry holds the keys location_name, location_size and location_time, which must match the
     * adapter's from-keys.
     */
    ArrayList<HashMap<String, String>> mapList;
    private static String mapListUrl = "http://maps.example/maps/map_url_json";
    /**
     * Prefix of every download URL; the tap handler appends the row's time text and then
     * "/name.ghz".
     */
    static String mapBaseUrl = "http://maps.example/maps/maps/";
    private ListView listView;
    private SimpleAdapter adapter;
    /**
     * Created in onPreExecute and then shared: loadMapList advances it from the worker thread, and
     * showMapList and the 20-second timeout dismiss it.
     */
    private ProgressDialog progressDialog;
    private EditText searchEditText;
    private MapDownloader mapDownloader;
    /**
     * Loaded in onCreate and reloaded after each close; onBackPressed shows it instead of leaving
     * when it is ready.
     */
    private InterstitialAd interstitialAd;

    /**
     * onPreExecute and onPostExecute (showMapList) run on the UI thread, and doInBackground
     * (loadMapList) runs on a worker thread, in that order.
     */
    private class MapListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The result is always null; this hook exists only to run the fetch off the main
            // thread.
            return loadMapList(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showMapList(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DownloadLocationActivityNavViewMode.this);
            progressDialog.setMessage("Retrieving list. Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            // The dialog is not cancelable by touch, but the key listener below lets Back dismiss
            // it and close the whole screen.
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    if (i == KeyEvent.KEYCODE_BACK) {
                        Toast.makeText(DownloadLocationActivityNavViewMode.this, "Cancelling...", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        finish();
                    }
                    // Returning true consumes every key while the dialog is up, not just Back.
                    return true;
                }
            });
        }

        protected void showMapList(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Sorts by display name with case-sensitive String.compareTo, so "Asia: ..." entries
            // come before "Europe: ...". When the left entry's name is null, it compares as
            // smaller.
            Collections.sort(mapList, new Comparator<Map<String, String>>() {
                public int compare(Map<String, String> a, Map<String, String> b) {
                    String aa = a.get("location_name");
                    String bb = b.get("location_name");
                    if (aa == null)
                        return -1;
                    else return aa.compareTo(bb);
                }
            });
            // Binds the three keys positionally to the three TextViews of list_item_navviewmode.
            adapter = new SimpleAdapter(
                    DownloadLocationActivityNavViewMode.this,
                    mapList,
                    R.layout.list_item_navviewmode,
                    new String[]{"location_name", "location_size", "location_time"},
                    new int[]{R.id.textview_locationame_listviewnavviewmode,
                            R.id.textview_locationsize_listviewnavviewmode,
                            R.id.textview_locationtime_listviewnavviewmode});
            listView.setAdapter(adapter);
            searchEditText = (EditText) findViewById(R.id.edittext_downloadlocationnavviewmodesearch);
            // The search box is made visible only now, once the adapter it filters exists.
            searchEditText.setVisibility(View.VISIBLE);
            setupListListeners();
        }

        /**
         * Runs on the worker thread and returns null on every path. On a fetch or parse failure it
         * posts a message to the UI thread, so showMapList still runs with whatever entries were
         * added before the failure, possibly none.
         */
        protected Void loadMapList(Void... voids) {
            HttpFetcher httpFetcher = new HttpFetcher();
            String jsonData = httpFetcher.fetchUrl(mapListUrl);
            // Progress rises by 10 after the fetch and by 10 after the array is read. Inside the
            // loop it is set to 100 after the first entry, so it only shows coarse steps.
            progressDialog.setProgress(progressDialog.getProgress() + 10);
            if (jsonData != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonData);
                    JSONArray mapJsonArray = jsonObj.getJSONArray("maps-0.9.0_1");
                    progressDialog.setProgress(progressDialog.getProgress() + 10);
                    for (int i = 0; i < mapJsonArray.length(); i++) {
                        JSONObject objectJson = mapJsonArray.getJSONObject(i);
                        String locationName = objectJson.getString("name");
                        // Worked example: "north-america_canada" becomes "north-america canada",
                        // splits on "-" into "north" and "america canada", and is rejoined as
                        // "North-America canada". Each part is assumed non-empty because its first
                        // character is taken.
                        locationName = locationName.replace("_", " ");
                        String[] split = locationName.split("-");
                        String cap = "";
                        // j only separates the first hyphen part from later ones, so "-" is
                        // inserted between parts but not before the first.
                        int j = 0;
                        for (String locationNamePart : split) {
                            String locationNamePartcap = locationNamePart.substring(0, 1).toUpperCase()
                                    + locationNamePart.substring(1);
                            if (j == 0) {
                                cap = cap + locationNamePartcap;
                                j++;
                            } else if (j > 0) {
                                cap = cap + "-" + locationNamePartcap;
                                j++;
                            }
                        }
                        // A second pass capitalises each space-separated word, so "North-America
                        // canada" becomes "North-America Canada".
                        String[] split2 = cap.split(" ");
                        StringBuffer cap2 = new StringBuffer();
                        for (int k = 0; k < split2.length; k++) {
                            cap2.append(Character.toUpperCase(split2[k].charAt(0))).append(split2[k].substring(1)).
                                    append(" ");
                        }
                        String locationNameOverallLong = cap2.toString().trim();
                        // Adds ": " after continent prefixes for display, giving "North-America:
                        // Canada" with two spaces. The tap handler undoes exactly this list of
                        // replacements, so the two lists must stay in step or the rebuilt file
                        // name will not match.
                        String locationNameOverall = locationNameOverallLong
                                .replace("Asia", "Asia: ")
                                .replace("Australia-Oceania", "Australia-Oceania: ")
                                .replace("Central-America", "Central-America: ")
                                .replace("Europe", "Europe: ")
                                .replace("North-America", "North-America: ")
                                .replace("South-America", "South-America: ");

                        String locationSize = objectJson.getString("size");
                        // The time text is shown as-is and later becomes the directory segment of
                        // the download URL.
                        String locationTime = objectJson.getString("time");

                        HashMap<String, String> mapListItem = new HashMap<>();
                        mapListItem.put("location_name", locationNameOverall);
                        mapListItem.put("location_size", locationSize);
                        mapListItem.put("location_time", locationTime);
                        mapList.add(mapListItem);
                        progressDialog.setProgress(progressDialog.getProgress() + 25);

                        progressDialog.setProgress(100);
                    }

                } catch (JSONException e) {
                    // Toasts must be posted to the UI thread because this code runs on the worker
                    // thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(getApplicationContext(),
                                    "Error reading the list. Make sure the app is updated to the latest version or" +
                                            " try again later. If you experience the same issue numerous time, " +
                                            "please report to developer and change the map" +
                                            " viewing mode until the problem is fixed. '" + e.getMessage() + "'",
                                    Toast.LENGTH_LONG).show();

                        }
                    });
                }

            } else {

                // A null fetch result shows a multi-line snackbar; both the Close action and any
                // dismissal, including timing out after 3000 ms, finish the activity.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                "Error getting the list. Make sure the internet works or" +
                                        " try again later. If you experience the same issue numerous time, " +
                                        "please report to developer and change the map" +
                                        " viewing mode until the problem is fixed.",
                                3000);
                        snackbar.setAction("Close", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        View snackbarView = snackbar.getView();
                        // snackbar_text is the design library's message view; disabling
                        // single-line mode lets the long message wrap.
                        TextView snackbarText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        snackbarText.setSingleLine(false);
                        snackbar.show();
                        snackbar.addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {

                                finish();
                            }
                        });
                    }
                });
            }
            // Because showMapList still runs after a failure, the adapter becomes non-null and the
            // 20-second retry dialog in onCreate does not appear.
            return null;
        }

    }

    /**
     * Installed only after the adapter is bound. Taps read the name and time from the row's own
     * TextViews rather than from mapList, so they stay correct while the list is filtered.
     */
    public void setupListListeners() {
        try {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    TextView mapNameHidden = (TextView) view.findViewById(R.id.textview_locationame_listviewnavviewmode);
                    TextView mapTimeHidden = (TextView) view.findViewById(R.id.textview_locationtime_listviewnavviewmode);
                    String fileNameReplaced;
                    // Reverses the display formatting. "North-America:  Canada" becomes
                    // "North-America Canada", then "North-America_Canada", and after lowercasing
                    // the file name is "/north-america_canada.ghz".
                    fileNameReplaced = mapNameHidden.getText().toString()
                            .replace("Asia: ", "Asia")
                            .replace("Australia-Oceania: ", "Australia-Oceania")
                            .replace("Central-America: ", "Central-America")
                            .replace("Europe: ", "Europe")
                            .replace("North-America: ", "North-America")
                            .replace("South-America: ", "South-America")
                            .replace(" ", "_");
                    String filename = "/" + fileNameReplaced.toLowerCase() + ".ghz";
                    try {
                        // The URL is mapBaseUrl + time text + "/name.ghz"; a failure to parse it
                        // shows a server-error toast instead of downloading.
                        URL downloadUrl = new URL(mapBaseUrl + mapTimeHidden.getText() + filename);
                        mapDownloader = new MapDownloader(DownloadLocationActivityNavViewMode.this);
                        String downloadURL = downloadUrl.toString();
                        String notificationTitle = "Offline Maps | Downloading Map | " + fileNameReplaced;
                        String folderName = "Offline Maps/Maps/";
                        downloadMap(downloadURL, fileNameReplaced, filename, folderName, notificationTitle);
                    } catch (MalformedURLException e) {
                        Toast.makeText(DownloadLocationActivityNavViewMode.this, "There seems to be an error with the server." +
                                        " Server may be down. Try again later or choose another download server",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                               long id) {
                    // A long press only hints at tapping and consumes the event.
                    Toast.makeText(DownloadLocationActivityNavViewMode.this, "Tap to download", Toast.LENGTH_SHORT).show();

                    return true;
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "There was an error please restart the app and try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar up arrow through onBackPressed so the interstitial rule applies there
        // too.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // If the ad is shown, the activity is finished by the ad's onAdClosed listener rather than
        // here.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else
            super.onBackPressed();
    }

    /**
     * Derives a display title from the file name and turns it into the stored name with
     * CryptoUtil. If a map already exists under that name, it asks before replacing it; otherwise
     * it starts the download. In either case it then removes any raw .ghz archive at the download
     * path.
     */
    public void downloadMap(String downloadURL, String downloadedMapName, String fileName,
                            String folderName, String notificationTitle) {
        mapDownloader = new MapDownloader(this);
        // Name under which the map is stored once installed.
        String mapTitle = fileName
                .replace("/", "")
                .replace(".ghz", "")
                .replace("_", " - ");
        // Continuing the example, "/north-america_canada.ghz" becomes "north-america - canada" and
        // then "North-america - Canada". Only the first letter of each space-separated word is
        // raised, so "america" stays lowercase.
        String[] finSplit = mapTitle.split(" ");
        String finStart = "";
        for (String element : finSplit) {
            finStart = finStart + Character.toUpperCase(element.charAt(0)) + element.substring(1) + " ";
        }
        String shortMapName = finStart.trim();
        CryptoUtil cryptoUtil = new CryptoUtil();
        // The encrypted title, not the .ghz name, is what the existence check below looks for.
        String encryptedFileName = cryptoUtil.encryptSafely(shortMapName);
        File f2 = new File(Environment.getExternalStorageDirectory().toString() + "/" + folderName + fileName);
        final File f3 = new File(Environment.getExternalStorageDirectory().toString() + "/"
                + folderName + File.separator + encryptedFileName);
        // On Yes, the existing map is deleted and downloadMap runs again; this time the check
        // fails, so the download starts.
        if (mapFileExists(f3)) {
            new AlertDialog.Builder(this).setTitle("Save").
                    setMessage("Map for '" + downloadedMapName + "' already exists. If you are having problems with the map"
                            + ", re-downloading the map might help. Do you want to download the map?").
                    setNegativeButton("No", null).
                    setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Depth-first: children are deleted before their directory, since a
                        // non-empty directory cannot be removed.
                        void deleteRecursive(File fileOrDirectory) {
                            if (fileOrDirectory.isDirectory())
                                for (File child : fileOrDirectory.listFiles())
                                    deleteRecursive(child);

                            fileOrDirectory.delete();
                        }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRecursive(f3);
                            downloadMap(downloadURL, downloadedMapName,
                                    fileName, folderName, notificationTitle);
                        }
                    }).create().show();
        } else if (!mapFileExists(f3)) {
            mapDownloader.startDownload(downloadURL, downloadedMapName,
                    fileName, folderName, notificationTitle);
        }
        // Runs straight after the branch above, whether the dialog is still waiting or a download
        // has just been started.
        if (f2.exists()) {
            f2.delete();
        }
    }

    /**
     * Equivalent to returning f3.exists().
     */
    public boolean mapFileExists(File f3) {
        if (f3.exists()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloadlocation_navviewmode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Download Location || Nav View Mode");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The Mobile Ads SDK is initialised before the interstitial is built and loaded.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // Closing the ad ends the screen, which completes the back press it replaced, and queues
        // another ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                finish();
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });
        // Must exist before the task starts, because loadMapList appends to it.
        mapList = new ArrayList<>();
        listView = (ListView) findViewById(R.id.listview_downloadlocationnavviewmode);
        searchEditText = (EditText) findViewById(R.id.edittext_downloadlocationnavviewmodesearch);
        final MapListTask mapListTask = new MapListTask();
        mapListTask.execute();
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {
                    // Before the list loads the adapter is null; the empty catch drops the
                    // resulting exception.
                    adapter.getFilter().filter(s);
                } catch (Exception e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        try {
            // Offer a retry when the list has not loaded after 20 seconds.
            Handler loadTimeCount = new Handler();
            loadTimeCount.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null adapter means showMapList has not yet run. Any fetch outcome, success
                    // or failure, sets the adapter and skips this dialog.
                    if (adapter == null) {
                        try {
                            mapListTask.cancel(true);
                            progressDialog.dismiss();
                            new AlertDialog.Builder(DownloadLocationActivityNavViewMode.this).
                                    setTitle("Problem retrieving the list").
                                    setMessage("After multiple retries, the map list could not be obtained. Make sure the internet connection works. Would you like to retry?").
                                    setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                            // Finishing and restarting with the same intent
                                            // re-runs onCreate, which starts a new fetch and a new
                                            // 20-second timer.
                                            startActivity(getIntent());
                                        }
                                    }).
                                    setNegativeButton("No", (new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })).
                                    setOnKeyListener(new DialogInterface.OnKeyListener() {
                                        @Override
                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                finish();
                                            }
                                            // Consumes every key, so Back finishes the screen and
                                            // no other key reaches the dialog.
                                            return true;
                                        }
                                    }).
                                    create().show();
                        } catch (Exception e) {
                        }
                    }
                }
            }, 20000L);
        } catch (Exception e) {
        }
    }
}
