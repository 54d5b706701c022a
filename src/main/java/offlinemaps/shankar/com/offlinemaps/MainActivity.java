/*
 * Splash screen that tints its spinner, obtains storage write permission, runs first-run setup and
 * then opens SavedLocationActivity after a short random delay. On API 23 and above the flow
 * continues in onRequestPermissionsResult; on older versions it continues directly.
 * showSplashThenNavigate is called before checkFirstRunAndClearCache, but navigation is posted at
 * least 600 ms later on the same thread, so firstRun is already set when the "firstrun" extra is
 * read.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Set to true only when no stored version marker is found; read later by the delayed
     * navigation runnable.
     */
    Boolean firstRun = false;

    /**
     * Reads a marker stored in "rfr" under the key given by the appversion string. -1 means
     * nothing was saved: six preference files are seeded with defaults and firstRun is set. The
     * value 3 only resets "semvobs" to 0. Any other value skips both branches. Example: first
     * launch gives -1 and defaults; the next launch reads 3.
     */
    private void checkFirstRunAndClearCache() {
        Resources res = getResources();
        String appversion = res.getString(R.string.appversion);
        SharedPreferences prefs = getSharedPreferences("rfr", MODE_PRIVATE);
        int savedAppVer = prefs.getInt(appversion, -1);
        if (3 == savedAppVer) {
            SharedPreferences.Editor settingsEditor = getSharedPreferences("semvobs", MODE_PRIVATE).edit();
            settingsEditor.clear();
            settingsEditor.putInt("semvobs", 0);
            settingsEditor.apply();
            String toastMsg = "Howdy User! Whats up?";
            Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
        } else if (savedAppVer == -1) {
            SharedPreferences.Editor settingsEditor = getSharedPreferences("rbs", MODE_PRIVATE).edit();
            settingsEditor.clear();
            // The saved selection is stored as a view resource id.
            settingsEditor.putInt("rbs", R.id.radio_server_1);
            settingsEditor.apply();
            settingsEditor = getSharedPreferences("cbs", MODE_PRIVATE).edit();
            settingsEditor.clear();
            settingsEditor.putInt("cbs", R.id.split_action_bar);
            settingsEditor.apply();
            settingsEditor = getSharedPreferences("semvobs", MODE_PRIVATE).edit();
            settingsEditor.clear();
            settingsEditor.putInt("semvobs", 0);
            settingsEditor.apply();
            settingsEditor = getSharedPreferences("rtps", MODE_PRIVATE).edit();
            settingsEditor.clear();
            settingsEditor.putInt("rtps", 1);
            settingsEditor.apply();
            settingsEditor = getSharedPreferences("vesp", MODE_PRIVATE).edit();
            settingsEditor.clear();
            settingsEditor.putInt("vesp", 1);
            settingsEditor.apply();
            settingsEditor = getSharedPreferences("mvth", MODE_PRIVATE).edit();
            settingsEditor.clear();
            settingsEditor.putInt("mvth", 0);
            settingsEditor.apply();
            firstRun = true;
            String toastMsg = "Hello there. First Run huh? Welcome :). Let's get you set.";
            Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
        }
        // Written after either branch so the next launch reads 3.
        prefs.edit().putInt(appversion, 3).apply();
        // Remove leftover downloaded map archives.
        File f = new File(Environment.getExternalStorageDirectory().toString() + "/Offline Maps/Maps/");
        if (f.exists()) {
            File file = new File(f.toString() + "/");
            // Only top-level files ending in ".ghz" are deleted; other files and subdirectories
            // stay.
            File list[] = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".ghz");
                }
            });
            for( File f2 : list ) {
                f2.delete();
            }
        }
    }

    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 must match the case handled in onRequestPermissionsResult, which
            // continues the startup flow.
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            showSplashThenNavigate();
            checkFirstRunAndClearCache();
        }
    }

    public void launchSavedLocationsDelayed(int splashScreenDuration) {
        Handler handler = new Handler();
        // finish() removes the splash from the back stack, so Back from the next screen does not
        // return here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, SavedLocationActivity.class);
                intent.putExtra("firstrun", firstRun);
                startActivity(intent);
                finish();
            }
        }, splashScreenDuration);
    }

    public void tintSplashProgress() {
        ProgressBar splashProgress = (ProgressBar) findViewById(R.id.progressBarloadcomponents_splashscreen);
        // SRC_IN replaces the spinner's colour while keeping its shape.
        splashProgress.getIndeterminateDrawable().setColorFilter(
                Color.parseColor("#C70039"), PorterDuff.Mode.SRC_IN);
    }

    public void showSplashThenNavigate() {
        // nextInt(401) yields 0 to 400, so the delay is 600 to 1000 ms.
        launchSavedLocationsDelayed(new Random().nextInt(401) + 600);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tintSplashProgress();
        checkStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showSplashThenNavigate();
                    checkFirstRunAndClearCache();
                } else {

                    new AlertDialog.Builder(this)
                            .setTitle("Permission Denied")
                            .setMessage("Permission to read and write on " +
                                    "External Storage are required to install and view maps. " +
                                    "Without these permissions the application " +
                                    "cannot continue.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Ok asks again, so the dialog repeats until the user grants
                                    // the permission or taps Exit.
                                    checkStoragePermission();
                                }
                            })
                            .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }
                break;
            }
        }
    }
}
