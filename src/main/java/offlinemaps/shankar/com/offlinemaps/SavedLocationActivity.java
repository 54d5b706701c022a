/*
 * Lists the maps stored under the external storage's Offline Maps folder and hosts a navigation
 * drawer of helper actions. refreshMapList scans mapsDir in two passes: directories with encrypted
 * names are decrypted through CryptoUtil and shown with a " [Nav View Mode available]" suffix,
 * while loose .map files are shown capitalized; openMap and the long-press delete dialog turn
 * those display names back into paths. Fields such as selectedMapFile, screenshotFile and
 * shareText carry state between list handlers, dialogs and delayed callbacks. Screenshots are
 * written only once the drawer has finished closing, so takeScreenshot and reportBug wait 500 ms
 * before reading screenshotFile. onResume recomputes the storage title and the list and clears
 * shareText.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.io.File.separator;

/**
 * Drawer item clicks arrive at onNavigationItemSelected because onCreate registers this activity
 * as the NavigationView's listener.
 */
public class SavedLocationActivity extends android.support.v7.app.AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * openMap fills this field and the next four just before it launches the map screen, so they
     * hold only the most recent selection.
     */
    String mapFilePath;
    /**
     * The share dialog's OK handler appends each checked name followed by ", "; onResume resets it
     * so a return from the share chooser starts an empty list.
     */
    String shareText="";
    /**
     * Set when back moves the task to the background; onResume reads it to play the loading dialog
     * once and then clears it.
     */
    Boolean exitRequested =false;
    String countryName;
    String encryptedCountryName;
    String mapDirectory;
    Boolean navViewMode;
    /**
     * Whole megabytes of the long-pressed map, or null when its path does not exist.
     */
    Long selectedMapSizeMb;
    ProgressDialog pd;
    /**
     * The path the delete dialog's Yes button removes; each long press overwrites it.
     */
    File selectedMapFile;
    /**
     * Holds both kinds of saved map: encrypted-name folders and plain .map files.
     */
    File mapsDir = new File(Environment.getExternalStorageDirectory().toString() + "/Offline Maps/Maps/");
    List<String> mapList = new ArrayList<String>();
    /**
     * Parent of both mapsDir and screenshotsDir, so the storage figures include screenshots as
     * well as maps.
     */
    File mapsRootDir = new File(Environment.getExternalStorageDirectory().toString() + separator + "Offline Maps" + separator);
    File screenshotsDir = new File(Environment.getExternalStorageDirectory().toString() + "/Offline Maps/Offline Maps Screenshots/");
    /**
     * Assigned inside the drawer-closed listener and read by the delayed runnables; until a
     * capture has started it is null, or it still names the previous shot.
     */
    File screenshotFile;
    /**
     * The application context, set in onCreate; openMap builds its intent with it and the delete
     * toast uses it.
     */
    private Context context;

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the null check makes it false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
    /**
     * Sums file sizes under dir, descending into subfolders. A dir that is missing or can't be
     * read, where listFiles returns null, counts as 0.
     */
    public static long computeFolderSize(File dir) {
        long length = 0;
        File[] files = dir.listFiles();
        if (files == null)
            return 0;
        // Files add their byte length and anything else is recursed into; a folder holding a 2 MB
        // file and a subfolder with a 1 MB file totals 3 MB in bytes.
        for (File file : files) {
            if (file.isFile())
                length += file.length();
            else
                length += computeFolderSize(file);
        }
        return length;
    }
    /**
     * Children are deleted before their parent because File.delete cannot remove a non-empty
     * directory. Each recursive call has its own try, so an exception is caught in the call where
     * it occurs, which shows the toast and returns while its caller goes on with the remaining
     * siblings.
     */
    private void deleteRecursively(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursively(child);
                }
            }
            fileOrDirectory.delete();
            // Rescans after every single deletion, so the list reflects whatever has been removed
            // so far.
            refreshMapList();
        }
        catch (Exception e){
            Toast.makeText(SavedLocationActivity.this,"There was an error removing the map files please restart the app and try again.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email clients, with subject and
     * template body prefilled.
     */
    public void sendLocationRequest(){
        final Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@mail.example", null));
        i.putExtra(Intent.EXTRA_SUBJECT, "Request for Location from Offline Maps user");
        i.putExtra(Intent.EXTRA_TEXT, buildLocationRequestBody().toString());
        startActivity(Intent.createChooser(i, "Choose an Email client :"));
    }
    /**
     * Leaves three numbered blank lines for the user to fill in.
     */
    public StringBuilder buildLocationRequestBody(){
        return new StringBuilder()
                .append("Add the following new location in the app: ")
                .append('\n')
                .append ("1. \n")
                .append("2. \n")
                .append("3. \n")
                .append('\n')
                .append("'Please also include latitude and longitude if possible.'");
    }
    /**
     * Shown for 3000 ms; the Close action's handler is empty, so tapping it only dismisses the
     * snackbar.
     */
    public void showErrorSnackbar(){
        Snackbar snackbar = Snackbar
                .make(this.findViewById(android.R.id.content), "We are sorry you had to experience problems. Please report to the developer so that such problems don't occur in future.", 3000);

        snackbar.setAction("Close", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        // Lets the long message wrap across lines instead of being cut to one.
        textView.setSingleLine(false);
        snackbar.show();
    }
    /**
     * shareText is expected to end with the ", " separator added by the share dialog.
     */
    public void shareMapList(String shareText){
        String sAux = "Hi, I am using this Offline Maps (market://details?id=" + this.getPackageName() + "). Download these locations - " + shareText;
        // Drops the last two characters and closes with a period, so "... locations - France,
        // Spain, " becomes "... locations - France, Spain.".
        sAux=sAux.substring(0,sAux.length()-2)+".";
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "Offline Maps");
        i.putExtra(Intent.EXTRA_TEXT, sAux);
        startActivity(Intent.createChooser(i, "Share via"));
    }
    /**
     * Each drawer id maps to one action; unknown ids do nothing, but the drawer still closes and
     * true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_settings) {
            openSettings();
        }
        else if(id == R.id.nav_reportabug){
            reportBug();
        }
        else if(id == R.id.nav_feedback){
            sendFeedback();
        }
        else if(id == R.id.nav_about){
            openAbout();
        }
        else if(id == R.id.nav_exit){
            exitApp();

        }
        else if(id == R.id.nav_requestlocation){
            sendLocationRequest();
        }
        else if(id == R.id.nav_takeascreenshot){
            takeScreenshot();
        }
        else if(id == R.id.nav_sharelocation){
            shareLocations();
        }
        else if(id == R.id.nav_storageoccupied){
            showStorageHelper();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }
    /**
     * Reverses the naming used by refreshMapList: with the suffix, the name is stripped, encrypted
     * and resolved to mapsDir/E/E.map, where E is the encrypted name; without it, a plain file
     * directly in mapsDir is used. Both cases open MapActivityNavViewMode, which receives the
     * navviewmode flag to tell them apart.
     */
    public void openMap(String selectedMap){
        Intent openMapActivity= new Intent(context, MapActivityNavViewMode.class);
        CryptoUtil cryptoUtil=new CryptoUtil();
        if(selectedMap.contains (" [Nav View Mode available]")){
            navViewMode=true;
            // For "Spain [Nav View Mode available]" this gives "Spain", which is then encrypted to
            // name both the folder and the file inside it.
            countryName=selectedMap.replace(" [Nav View Mode available]","");
            encryptedCountryName=cryptoUtil.encryptSafely(countryName);
            mapDirectory=mapsDir.getPath()+separator+encryptedCountryName+separator;
            mapFilePath=mapDirectory+encryptedCountryName+".map";
        }
        else if(!selectedMap.contains(" [Nav View Mode available]")) {
            navViewMode=false;
            // The suffix is absent here, so the replace leaves the displayed name unchanged.
            countryName=selectedMap.replace(" [Nav View Mode available]","");
            encryptedCountryName="";
            // Unlike the encrypted branch this path has no trailing separator, so the next line
            // adds one.
            mapDirectory=mapsDir.getAbsolutePath();
            // Plain entries use the lower-cased displayed name, as the list and the delete path
            // do, so "France" resolves to mapsDir/france.map.
            mapFilePath=mapDirectory+separator+selectedMap.toLowerCase()+".map";
        }
        // encryptedCountryName is the empty string for plain files, so the receiver sees which
        // kind of path it was given.
        openMapActivity.putExtra("mapcountrynamenormal",countryName);
        openMapActivity.putExtra("mapcountrynameencrypted",encryptedCountryName);
        openMapActivity.putExtra("mapfilelocationdirectory",mapDirectory);
        openMapActivity.putExtra("mapfileonlylocationfullpath",mapFilePath);
        openMapActivity.putExtra("navviewmode",navViewMode);

        startActivity(openMapActivity);

    }
    /**
     * The MenuItem parameter gives the handler signature a menu click needs and is not read.
     */
    public void guideSavedLocation(MenuItem item){
        Dialog guideDialog = new Dialog(this);
        // No title and a transparent background leave only the guide image visible.
        guideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        ImageView img = new ImageView(this);
        img.setBackgroundResource(R.drawable.guide_savedlocation);

        guideDialog.addContentView(img, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Entry and exit animations come from the guideDialog style.
        guideDialog.getWindow().getAttributes().windowAnimations = R.style.guideDialog;
        guideDialog.show();
    }
    /**
     * mkdirs also creates missing parents such as the Offline Maps root, and it reports failure by
     * returning false rather than throwing, so the toast shows only when an exception such as a
     * SecurityException is raised.
     */
    public void createDirectories(){
        try {
            if (!screenshotsDir.exists()) {
                screenshotsDir.mkdirs();
            }
            if (!mapsDir.exists()) {
                mapsDir.mkdirs();
            }
        }
        catch (Exception e){
            Toast.makeText(this,"Cannot create directory. Probably no permission granted!!! Application productivity minimized!!!",Toast.LENGTH_LONG).show();

        }
    }
    /**
     * Only onCreate calls this, so the header shows the connection state as it was when the
     * activity was created.
     */
    public void updateConnectionStatus(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View hView =  navigationView.getHeaderView(0);
        TextView textView = (TextView) hView.findViewById(R.id.connectiontextView);
        // A null tint list keeps the drawer icons in their own colours.
        navigationView.setItemIconTintList(null);
        ImageView imageView = (ImageView) hView.findViewById(R.id.connectionimageView);
        if (isNetworkConnected()==true){
            textView.setText("Online");
            imageView.setImageResource(R.drawable.connection);
        }
        else if(!(isNetworkConnected()==true)){
            textView.setText("Offline");
            imageView.setImageResource(R.drawable.no_connection);
        }

    }
    /**
     * The int stored under "semvobs" picks the download screen: 0, also the default when nothing
     * is stored, opens the nav-view screen, 1 opens the map-only screen, and any other value
     * returns without opening anything.
     */
    public void locationdownloadactivityopener(MenuItem item){
        try {
            SharedPreferences settings = getSharedPreferences("semvobs", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            int mapDownloadViewSelected = settings.getInt("semvobs",0);
            Intent downloadactivityopener = null;
            if (mapDownloadViewSelected == 0) {
                downloadactivityopener = new Intent(this, DownloadLocationActivityNavViewMode.class);
            } else if (mapDownloadViewSelected == 1) {
                downloadactivityopener = new Intent(this, DownloadLocationActivityMapOnlyView.class);
            } else {
                return;
            }
            // With CLEAR_TOP, an instance of the target already in the task is reused and the
            // activities above it are closed, instead of stacking another copy.
            downloadactivityopener.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(downloadactivityopener);
        }
        catch (Exception e){
            Toast.makeText(SavedLocationActivity.this,"There was an error please restart the app and try again.",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Recomputed on every resume, so the drawer title follows downloads and deletions.
     */
    public void updateStorageMenuTitle(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        MenuItem storageItem = nav_Menu.findItem(R.id.nav_storageoccupied);
        // 1048576 bytes make one MB and integer division truncates: 1,572,864 bytes (1.5 MB) shows
        // as 1 MB, and anything under 1 MB shows as 0.
        long used = (computeFolderSize(mapsRootDir)/1048576);
        storageItem.setTitle("Storage Occupied : "+Long.toString(used)+" MB");
    }
    /**
     * Computes the size again when opened, so it can differ from the drawer title computed at the
     * last resume.
     */
    public void showStorageHelper(){
        AlertDialog.Builder storageHelper = new AlertDialog.Builder(this);
        storageHelper.setTitle("Storage Helper");
        String sb= Long.toString(computeFolderSize(mapsRootDir)/1048576)+" MB is currently used to storage map files and databases. Application cache and virtual memory are cleaned on every startup and exit and don't occupy much. Your map files are heavy and take much storage. It's better to delete them when not required and install them later as per the requirement. To clear the storage, tap the map you want to remove for a while and the map clean-up dialog pops up.";
        storageHelper.setMessage(sb);
        storageHelper.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        storageHelper.create().show();
    }
    /**
     * The 500 ms delay gives the drawer time to close and the listener time to write the PNG
     * before offering to open it; a slower write leaves screenshotFile naming the previous shot or
     * null.
     */
    public void takeScreenshot(){
        captureScreenshot();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar
                        .make(findViewById(android.R.id.content), "Screenshot has been saved. Do you want to open it?", 3000);

                snackbar.setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(
                                    Uri.parse("file://" + screenshotFile),
                                    "image/*");
                            startActivity(intent);
                        }
                        catch (Exception e){
                            Toast.makeText(SavedLocationActivity.this,"Error occurred while opening the screenshot. Please contact developer.",Toast.LENGTH_SHORT).show();

                        }
                    }
                });
                snackbar.show();
            }
        }, 500);

    }
    /**
     * The first back press closes an open drawer. Otherwise the activity is not finished: the task
     * moves to the background and exitRequested makes the next onResume play the loading dialog.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            exitRequested = true;
            moveTaskToBack(true);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById in this method.
        setContentView(R.layout.activity_savedlocation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Saved Locations");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Set before refreshMapList so the list's open and delete handlers have a context.
        context=getApplicationContext();
        // Runs before the first scan so that mapsDir exists to be listed.
        createDirectories();
        updateConnectionStatus();
        updateStorageMenuTitle();
        refreshMapList();
        // The launching intent must carry an extras bundle, because getExtras returns null
        // otherwise; a missing "firstrun" key in a bundle reads as false.
        boolean firstrun = this.getIntent().getExtras().getBoolean("firstrun");
        if(firstrun){
            AlertDialog.Builder adb=new AlertDialog.Builder(this);
            adb.setTitle("Hello Stranger");
            adb.setMessage("Lets get you set.\nUse settings to set your suitable preferences to get best outcomes from the app. Don't worry that will come later. Lets start by downloading your first map...");
            // Not cancelable, so only "Let's start" closes it, and that button opens the nav-view
            // download screen whatever the stored preference is.
            adb.setCancelable(false);
            adb.setPositiveButton("Let's start", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Intent locationdownloaderopener = new Intent(SavedLocationActivity.this,DownloadLocationActivityNavViewMode.class);
                    locationdownloaderopener.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(locationdownloaderopener);
                }
            });
            adb.create().show();

        }
        // Lookup the swipe container view
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        // The scan is synchronous, so the spinner is stopped right after it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                Toast.makeText(SavedLocationActivity.this, "Refreshed.", Toast.LENGTH_SHORT).show();
                refreshMapList();
                refreshLayout.setRefreshing(false);
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.saved_location, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        // Runs after onCreate and on every return, so maps downloaded or deleted on other screens
        // appear in the list.
        super.onResume();
        if (exitRequested){
            showLoadingDialog();
            exitRequested=false;
        }
        updateStorageMenuTitle();
        refreshMapList();
        shareText="";
    }
    /**
     * Same mailto pattern as sendLocationRequest, with a feedback template as the body.
     */
    public void sendFeedback(){
        final Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@mail.example", null));
        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback from Offline Maps user");
        i.putExtra(Intent.EXTRA_TEXT, buildFeedbackBody().toString());
        startActivity(Intent.createChooser(i, "Choose an Email client :"));
    }
    /**
     * A fill-in template: a star rating and two numbered lists for wanted features and broken
     * features.
     */
    public StringBuilder buildFeedbackBody(){
        return new StringBuilder()
                .append("On the basis of 5 stars, I would rate the app 'Offline Maps' (...) stars.")
                .append('\n')
                .append('\n')
                .append("I want to see the following new features in the app: ")
                .append('\n')
                .append("1. \n")
                .append("2. \n")
                .append("3. \n")
                .append('\n')
                .append("Features that are not working correctly in my device(s) are: ")
                .append('\n')
                .append("1. \n")
                .append("2. \n")
                .append("3. \n")
                .append('\n')
                .append("(Your optional queries here.)");
    }
    /**
     * Captures the screen first, then waits the same 500 ms as takeScreenshot before attaching
     * screenshotFile to the email.
     */
    public void reportBug(){
        captureScreenshot();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@mail.example", null));
                i.putExtra(Intent.EXTRA_SUBJECT, "BUG REPORT for Offline Maps");
                i.putExtra(Intent.EXTRA_TEXT, buildBugReportBody().toString());
                // Attaches the screenshot as a file URI in EXTRA_STREAM.
                i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ screenshotFile));
                startActivity(Intent.createChooser(i, "Choose an Email client :"));
            }
        }, 500);
    }
    public StringBuilder buildBugReportBody(){
        return new StringBuilder()
                .append("BUG REPORT. Screenshot has been included.")
                .append('\n');
    }
    /**
     * Both callers run from drawer item clicks while the drawer is open, so the close requested
     * here ends in onDrawerClosed, where the capture happens after the drawer has left the screen.
     */
    public void captureScreenshot(){

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.LEFT);
        if (drawer != null)
        {
            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    // One screenshot per request: later closes of the drawer take none.
                    drawer.removeDrawerListener(this);
                    // take bitmap
                    View v = getWindow().getDecorView().getRootView();
                    v.setDrawingCacheEnabled(true);
                    Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
                    v.setDrawingCacheEnabled(false);
                    // store
                    FileOutputStream out = null;
                    try {
                        // A millisecond timestamp gives each shot its own name. The field is
                        // assigned before writing, so after a failed write it still names that
                        // file, and write errors are ignored.
                        screenshotFile = new File(screenshotsDir, "shot"+System.currentTimeMillis()+".png");
                        out = new FileOutputStream(screenshotFile);
                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // output.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                    } finally {
                        try {
                            // The stream is closed in finally whether or not compress or flush
                            // threw.
                            if (out != null) out.close();
                        } catch (Exception e) {
                        }
                    }
                }
                @Override
                public void onDrawerOpened(View drawerView) {
                }
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }
                @Override
                public void onDrawerStateChanged(int newState) {
                }

            });
        }
    }
    public void openAbout(){
        Intent openAbout = new Intent(this, about_activity.class);
        startActivity(openAbout);
    }
    /**
     * System.exit ends the process at once, without running activity lifecycle callbacks.
     */
    public void exitApp(){
        System.exit(0);
    }
    public void openSettings(){
        Intent openSettings= new Intent (this,activity_settings.class);
        startActivity(openSettings);
    }
    /**
     * Cycles through dialogText every 80 ms and then dismisses: the first step runs immediately
     * and five delayed steps follow, so the spinner shows for about 400 ms and cannot be cancelled
     * in the meantime.
     */
    public void showLoadingDialog(){
        try {
            pd = new ProgressDialog(this);
            pd.setMessage("Retrieving list. Please wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            // This starts the dialog and displays it
            pd.show();

            String[] dialogText = new String[6];
            dialogText[0]="Reviving application...";
            dialogText[1]="Reading logs...";
            dialogText[2]="Retrieving previous list...";
            dialogText[3]="Applying changes...";
            dialogText[4]="Initializing application...";
            // The last entry is empty, so the final step blanks the message right before
            // dismissal.
            dialogText[dialogText.length-1]="";

            final Handler handler = new Handler();
            handler.post(new Runnable() {
                // The counter belongs to this one runnable, which reposts itself until i reaches
                // dialogText's length of 6.
                int i = 0; //< this is the counter for the cycling of the dialogText

                public void run() {
                    pd.setMessage(dialogText[i]);
                    i = i + 1;
                    if (i == dialogText.length) {
                        handler.removeCallbacks(this); //< kill the delayer when we're done

                        if (pd.isShowing())
                        {
                            pd.dismiss();
                        }
                    } else {
                        handler.postDelayed(this, 80);
                    }
                }
            });
        }
        catch (Exception e){

        }
    }
    /**
     * Rebuilds both the adapter and mapList from disk. mapList keeps the adapter's order, and
     * shareLocations relies on that. If mapsDir is missing, listFiles returns null, the loop
     * throws, and the catch shows a toast while the old list stays on screen.
     */
    public void refreshMapList() {
        try {
            final ListView listView = (ListView) findViewById(R.id.listView);
            File maps = new File(mapsDir.toString() + "/");
            List<String> saved_locations = new ArrayList<String>();
            for (File f : maps.listFiles()) {
                if (f.isDirectory()) {
                    // Only folders whose names are letters and digits with a length that is a
                    // multiple of 16 count as encrypted names: a 32-character alphanumeric name
                    // qualifies, while a 20-character name or one with a space does not.
                    if ((f.getName().length() % 16 == 0) && (f.getName().matches("[a-zA-Z0-9]*"))) {
                        String s = f.getName();
                        String decrypted=new CryptoUtil().decryptSafely(s);
                        // decryptSafely returns "notdecrypted" on failure; such folders are
                        // skipped and each one shows a toast.
                        if(decrypted.equals("notdecrypted")){
                            Toast.makeText(SavedLocationActivity.this,"There was an error reading one or more map data. Make sure the data file was not edited. If the problem continues download map data again.",Toast.LENGTH_LONG).show();
                        }
                        else {
                            saved_locations.add(decrypted+ " [Nav View Mode available]");
                        }
                    }
                }
            }
            // Second pass: loose .map files directly in mapsDir, listed after the encrypted
            // entries.
            File[] files = maps.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    //return true to list the file, return false to ignore it
                    return filename.endsWith(".map");
                }
            });

            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                // Capitalizes the first letter and cuts at the last dot, so "france.map" becomes
                // "France".
                name = name.substring(0, 1).toUpperCase() + name.substring(1, name.lastIndexOf('.'));
                saved_locations.add(name);
            }
            mapList = saved_locations;
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, saved_locations);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // The item text is the display name, suffix included, which openMap parses.
                    String sItem = listView.getItemAtPosition(position).toString();
                    openMap(sItem);

                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Toast.makeText(SavedLocationActivity.this,"Nav View Mode has the capabilities to search, navigation and others.\nMap View Only Mode is limited to only viewing the map.",Toast.LENGTH_LONG).show();
                    String selectedMap = listView.getItemAtPosition(i).toString();
                    CryptoUtil cryptoUtil=new CryptoUtil();
                    selectedMapSizeMb = null;
                    if(selectedMap.contains(" [Nav View Mode available]")) {
                        String selectedCountry = selectedMap.replace(" [Nav View Mode available]", "");
                        String encryptedCountry = cryptoUtil.encryptSafely(selectedCountry);
                        // Rebuilds the folder path as openMap does, and sizes the whole folder
                        // recursively.
                        String mapDirectory = mapsDir.getPath() + separator + encryptedCountry + separator;
                        selectedMapFile = new File(mapDirectory);
                        if (selectedMapFile.exists()) {
                            selectedMapSizeMb = computeFolderSize(selectedMapFile) / 1048576;
                        }
                    }
                    else if(!selectedMap.contains(" [Nav View Mode available]")) {
                        // Plain maps resolve through the lower-cased display name, matching
                        // openMap and the file pass above.
                        String directory = mapsDir.getPath() + separator + selectedMap.toLowerCase() + ".map";
                        selectedMapFile = new File(directory);
                        if (selectedMapFile.exists()) {
                            selectedMapSizeMb = selectedMapFile.length() / 1048576;
                        }
                    }
                    AlertDialog.Builder ad=new AlertDialog.Builder(SavedLocationActivity.this);
                    ad.setTitle("Do you want to delete this location?");
                    StringBuilder sb = new StringBuilder();
                    // This field stays null when the selected path does not exist.
                    if (selectedMapSizeMb==null){
                        sb = new StringBuilder().append("Do you want to delete map file of '").append(selectedMap)
                                .append(". It is always good to delete map unless required. You can always download the map whenever required. Do you want to delete?");
                    }
                    else {
                        // Adds 3 to the measured size, so a 120 MB map reports about 123 MB freed.
                        Long mapReleaseSize=selectedMapSizeMb+3;
                        sb = new StringBuilder().append("The location '").append(selectedMap).append("'  is '").append(selectedMapSizeMb)
                                .append("' MB. If you delete this location about '").append(mapReleaseSize)
                                .append("' MB will be freed. It is always good to delete map unless required. You can always download the map whenever required. Do you want to delete?");
                    }
                    ad.setMessage(sb.toString());
                    ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // deleteRecursively also rescans, so the removed entry disappears from
                            // the list.
                            deleteRecursively(selectedMapFile);
                            Toast.makeText(context,"The map of the location will be uninstalled in the background.",Toast.LENGTH_SHORT).show();
                        }
                    });
                    ad.setNegativeButton("No", null);
                    ad.create().show();
                    return true;
                }
            });
        }
        catch (Exception e){
            Toast.makeText(SavedLocationActivity.this,"There was an error please restart the app and try again.",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds a multi-choice dialog of the saved names with every entry initially checked, and
     * passes the checked names to shareMapList.
     */
    public void shareLocations(){
        ListView listView = (ListView) findViewById(R.id.listView);
        try {
            final String[] items = mapList.toArray(new String[mapList.size()]);
            // Strips the nav suffix from the dialog's copy of the names; the adapter's list keeps it.
            for (int i=0;i<items.length; i++ ) {
                if( items[i].contains(" [Nav View Mode available]")){
                    items[i] = items[i].replace(" [Nav View Mode available]","");
                }
            }
            // Arrays.asList gives a fixed-size view backed by items, so it returns the suffix-free
            // names.
            final List<String> selectedItems =  Arrays.asList(items);
            // With no saved maps no dialog is shown.
            if (listView.getAdapter().getCount() > 0) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setTitle("Choose location(s) to share");
                // Sized from the adapter, which holds the same list as mapList, so it lines up
                // with items index by index. AlertDialog writes each toggle into this array, which
                // is why the click listener can stay empty.
                final boolean checked[] = new boolean[listView.getAdapter().getCount()];
                Arrays.fill(checked, Boolean.TRUE);
                dialogBuilder.setMultiChoiceItems(items, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {

                            }

                        });

                // add OK button
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // If no item is checked, the dialog is rebuilt instead of sharing.
                        // Otherwise every checked name is appended followed by ", ", the separator
                        // that shareMapList trims.
                        boolean anyChecked = false;
                        for (boolean c : checked) anyChecked |= c;
                        if (!anyChecked){
                            // Rebuilding the dialog resets every entry to checked.
                            shareLocations();
                        }
                        else {
                            for (int j = 0; j < checked.length; j++) {
                                if (checked[j]) {
                                    shareText=shareText+selectedItems.get(j)+", ";
                                }
                            }
                            shareMapList(shareText);
                        }
                    }
                });

                // add Cancel button
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                dialogBuilder.create().show();
            }
        }
        catch (Exception e){
            Toast.makeText(SavedLocationActivity.this,"There was an error please restart the app and try again.",Toast.LENGTH_SHORT).show();
        }
    }
}
