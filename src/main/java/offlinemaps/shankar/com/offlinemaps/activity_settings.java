/*
 * Runs the settings screen, where each choice (download server, route, vehicle, map theme,
 * map-view-only mode) lives in its own SharedPreferences file under a key equal to the file name.
 * onCreate reads each stored value, checks the matching control and copies the value into public
 * static fields such as serverChoice and routeType. It then attaches listeners that write new
 * choices back. Server controls are enabled only in map-view-only mode. A background task deletes
 * per-map saved files from the maps folder.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class activity_settings extends AppCompatActivity {

    RadioGroup serverGroup;
    RadioButton server1Button;
    RadioButton server2Button;
    static SharedPreferences serverPrefs;
    private int serverSelection;
    private SharedPreferences.Editor serverEditor;

    ProgressDialog progressDialog;

    CheckBox worldMapCheckBox;
    CheckBox offlineSearchCheckBox;
    CheckBox mapThemeCheckBox;
    static SharedPreferences worldMapPrefs;
    private int worldMapSelection;
    private SharedPreferences.Editor worldMapEditor;

    static SharedPreferences mapThemePrefs;
    private int mapThemeSelection;
    private SharedPreferences.Editor mapThemeEditor;

    static SharedPreferences mapViewOnlyPrefs;
    private int mapViewOnlySelection;
    private SharedPreferences.Editor mapViewOnlyEditor;


    RadioGroup routeGroup;
    RadioButton route1Button;
    RadioButton route2Button;
    static SharedPreferences routePrefs;
    private SharedPreferences.Editor routeEditor;
    private int routeSelection;

    RadioGroup vehicleGroup;
    RadioButton vehicleButton1;
    RadioButton vehicleButton2;
    RadioButton vehicleButton3;
    static SharedPreferences vehiclePrefs;
    private SharedPreferences.Editor vehicleEditor;
    private int vehicleSelection;

    Button clearPreferencesButton;

    /**
     * These defaults hold until onCreate reads a stored value, and a stored 0 leaves them
     * unchanged. Within this class they are set only while restoring, never by the listeners.
     */
    public static int routeType = 1;
    public static int vehicleType = 1;
    public static int mapTheme = 1;
    public static int serverChoice = 1;
    /**
     * Read by setServerOptionsEnabled; it is true only while the switch is on or the stored mode
     * is 1.
     */
    Boolean mapViewOnly = false;

    public void buttonReview(View v) {
        String url = "market://details?id=" + getPackageName();
        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(rateAppIntent);
    }

    /**
     * Reads the switch's current state rather than the clicked view. It stores 1 or 0 under
     * "semvobs" and sets mapViewOnly before calling setServerOptionsEnabled, which reads it.
     */
    public void enablemapviewonlyToggleClicked(View view) {
        Switch enableMapViewOnlySwitch = (Switch) findViewById(R.id.switch_enablemapviewonly);
        boolean on = enableMapViewOnlySwitch.isChecked();
        if (on) {
            mapViewOnly = true;
            setServerOptionsEnabled();
            // clear() empties the whole file before putInt, so the file only ever holds this one
            // key.
            mapViewOnlyEditor.clear();
            mapViewOnlyEditor.putInt("semvobs", 1);
            mapViewOnlyEditor.apply();
            // 3000 is passed as a duration in milliseconds. The text view is made multi-line and
            // shrunk to 11sp so the long notice fits.
            Snackbar snackbar = Snackbar
                    .make(findViewById(android.R.id.content), "Please be advised - Map View Only mode is not persistent. Upon restart of the app, Map View Only mode will be discarded and Nav Map services will be used. Only use this mode if you are experiencing problem with the Nav Map services. Else report to the developer.", 3000);
            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setSingleLine(false);
            textView.setTextSize(11);
            snackbar.show();
        } else {
            mapViewOnly = false;
            mapViewOnlyEditor.clear();
            mapViewOnlyEditor.putInt("semvobs", 0);
            mapViewOnlyEditor.apply();
            setServerOptionsEnabled();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Enables every child of the layout and both server radio buttons when mapViewOnly is true,
     * and disables them otherwise. The radio buttons are updated inside the loop, so they change
     * only if the layout has at least one child.
     */
    public void setServerOptionsEnabled() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativelayout_1_1);
        for (int i = 0; i < rl.getChildCount(); i++) {
            View child = rl.getChildAt(i);
            RadioButton srv1 = (RadioButton) findViewById(R.id.radio_server_1);
            RadioButton srv2 = (RadioButton) findViewById(R.id.radio_server_2);
            srv1.setEnabled(mapViewOnly);
            srv2.setEnabled(mapViewOnly);
            child.setEnabled(mapViewOnly);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle("Settings");
        setSupportActionBar(tb);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        serverGroup = (RadioGroup) findViewById(R.id.radiogroup_settings);
        server1Button = (RadioButton) findViewById(R.id.radio_server_1);
        server2Button = (RadioButton) findViewById(R.id.radio_server_2);

        serverPrefs = getSharedPreferences("rbs", MODE_PRIVATE);
        serverEditor = serverPrefs.edit();
        // The stored value is a view id, not 1 or 2, so it matches only while the R.id values stay
        // the same. The default 0 matches neither branch, leaving both buttons unchecked and
        // serverChoice unchanged.
        serverSelection = serverPrefs.getInt("rbs", 0);

        if (serverSelection == R.id.radio_server_1) {
            server1Button.setChecked(true);
            serverChoice = 1;
        } else if (serverSelection == R.id.radio_server_2) {
            server2Button.setChecked(true);
            serverChoice = 2;
        }

        // This listener is attached after the initial setChecked, so restoring the saved button
        // triggers no write and no toast. It stores only the id; serverChoice catches up when
        // onStop or the next onCreate rereads the preference.
        serverGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_server_1 || checkedId == R.id.radio_server_2) {
                    serverEditor.clear();
                    serverEditor.putInt("rbs", checkedId);
                    serverEditor.apply();
                    Toast.makeText(getApplicationContext(), "Download server has been successfully changed.", Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Nothing on this screen writes "cbs", and the default 0 matches neither branch below, so
        // the box keeps its layout state.
        worldMapCheckBox = (CheckBox) findViewById(R.id.checkBox_enableworldmap);
        worldMapPrefs = getSharedPreferences("cbs", MODE_PRIVATE);
        worldMapEditor = worldMapPrefs.edit();
        worldMapSelection = worldMapPrefs.getInt("cbs", 0);

        if (worldMapSelection == R.id.split_action_bar) {
            worldMapCheckBox.setChecked(false);
            worldMapCheckBox.setText(R.string.settings_worldmapdisabled);
        } else if (worldMapSelection == 1131296498) {
            worldMapCheckBox.setChecked(true);
            worldMapCheckBox.setText(R.string.settings_worldmapenabled);
        }

        worldMapCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Shows a beta notice and forces the box back off. Unchecking calls this listener
                // again with isChecked false, which shows the notice again and stops there, so the
                // box never stays checked.
                Snackbar snackbar = Snackbar
                        .make(findViewById(android.R.id.content), "Enable World Map is still is beta. The features will be unlocked in another stable update. Please check for updates.", 3000)
                        .setAction("Close", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setSingleLine(false);
                snackbar.show();
                if (buttonView.isChecked()) {
                    buttonView.setChecked(false);
                }
            }
        });

        offlineSearchCheckBox = (CheckBox) findViewById(R.id.checkBox_enableofflinesearch);
        // Follows the same pattern as the world map box: every check is undone and nothing is
        // stored.
        offlineSearchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Snackbar snackbar = Snackbar
                        .make(findViewById(android.R.id.content), "Enable Offline Search is still is beta. The features will be unlocked in another stable update. Please check for updates.", 3000)
                        .setAction("Close", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setSingleLine(false);
                snackbar.show();
                if (buttonView.isChecked()) {
                    buttonView.setChecked(false);
                }
            }
        });

        mapThemeCheckBox = (CheckBox) findViewById(R.id.checkBox_maptheme);
        mapThemePrefs = getSharedPreferences("mvth", MODE_PRIVATE);
        mapThemeEditor = mapThemePrefs.edit();
        mapThemeSelection = mapThemePrefs.getInt("mvth", 0);

        // The box is set before its listener is attached, so restoring writes nothing. Its label
        // text changes only inside the listener.
        if (mapThemeSelection == 1) {
            mapThemeCheckBox.setChecked(true);
            mapTheme = 1;
        } else if (mapThemeSelection == 0) {
            mapThemeCheckBox.setChecked(false);
            mapTheme = 0;
        }

        mapThemeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes 1 when checked and 0 when unchecked into "mvth", and apply() after either
                // branch saves it. The extra setChecked(false) in the else branch hits an already
                // unchecked box, so it fires no further callback.
                if (buttonView.isChecked()) {
                    mapThemeCheckBox.setText(R.string.settings_mapthemeenabled);
                    mapThemeEditor.clear();
                    mapThemeEditor.putInt("mvth", 1);
                } else {
                    mapThemeCheckBox.setText(R.string.settings_mapthemedisabled);
                    mapThemeCheckBox.setChecked(false);
                    mapThemeEditor.clear();
                    mapThemeEditor.putInt("mvth", 0);
                }
                mapThemeEditor.apply();
            }
        });

        Switch enableMapViewOnlySwitch = (Switch) findViewById(R.id.switch_enablemapviewonly);
        mapViewOnlyPrefs = getSharedPreferences("semvobs", MODE_PRIVATE);
        mapViewOnlyEditor = mapViewOnlyPrefs.edit();
        mapViewOnlySelection = mapViewOnlyPrefs.getInt("semvobs", 0);
        // A stored 1 turns the switch on and enables the server controls; 0 or any other value
        // leaves mapViewOnly false.
        if (mapViewOnlySelection == 0) {
            enableMapViewOnlySwitch.setChecked(false);
        } else if (mapViewOnlySelection == 1) {
            enableMapViewOnlySwitch.setChecked(true);
            mapViewOnly = true;
            setServerOptionsEnabled();
        }

        routeGroup = (RadioGroup) findViewById(R.id.radiogroup_settings_preferredroute);
        route1Button = (RadioButton) findViewById(R.id.radiogroup_settings_preferredroute_1);
        route2Button = (RadioButton) findViewById(R.id.radiogroup_settings_preferredroute_2);

        routePrefs = getSharedPreferences("rtps", MODE_PRIVATE);
        routeEditor = routePrefs.edit();
        // Route and vehicle store the plain choice number rather than a view id. The default 0
        // checks no button and keeps routeType at its previous static value.
        routeSelection = routePrefs.getInt("rtps", 0);

        if (routeSelection == 1) {
            route1Button.setChecked(true);
            routeType = 1;
        } else if (routeSelection == 2) {
            route2Button.setChecked(true);
            routeType = 2;
        }

        routeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id returns without touching the preference, for example the -1 a
                // RadioGroup reports when its check is cleared.
                if (checkedId == R.id.radiogroup_settings_preferredroute_1) {
                    routeEditor.clear();
                    routeEditor.putInt("rtps", 1);
                    routeEditor.apply();
                    Toast.makeText(getApplicationContext(), "Navigation route has been successfully changed.", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.radiogroup_settings_preferredroute_2) {
                    routeEditor.clear();
                    routeEditor.putInt("rtps", 2);
                    routeEditor.apply();
                    Toast.makeText(getApplicationContext(), "Navigation route has been successfully changed.", Toast.LENGTH_SHORT).show();
                } else {
                    return;
                }
            }
        });

        vehicleGroup = (RadioGroup) findViewById(R.id.radiogroup_settings_preferredvehicle);
        vehicleButton1 = (RadioButton) findViewById(R.id.radiogroup_settings_preferredvehicle_1);
        vehicleButton2 = (RadioButton) findViewById(R.id.radiogroup_settings_preferredvehicle_2);
        vehicleButton3 = (RadioButton) findViewById(R.id.radiogroup_settings_preferredvehicle_3);
        vehiclePrefs = getSharedPreferences("vesp", MODE_PRIVATE);
        vehicleEditor = vehiclePrefs.edit();
        vehicleSelection = vehiclePrefs.getInt("vesp", 0);

        // For example, a stored 3 checks the third vehicle button and sets vehicleType to 3, while
        // 0 checks none.
        if (vehicleSelection == 1) {
            vehicleButton1.setChecked(true);
            vehicleType = 1;
        } else if (vehicleSelection == 2) {
            vehicleButton2.setChecked(true);
            vehicleType = 2;
        } else if (vehicleSelection == 3) {
            vehicleButton3.setChecked(true);
            vehicleType = 3;
        }

        vehicleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radiogroup_settings_preferredvehicle_1) {
                    vehicleEditor.clear();
                    vehicleEditor.putInt("vesp", 1);
                    vehicleEditor.apply();
                    Toast.makeText(getApplicationContext(), "Navigation vehicle has been successfully changed.", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.radiogroup_settings_preferredvehicle_2) {
                    vehicleEditor.clear();
                    vehicleEditor.putInt("vesp", 2);
                    vehicleEditor.apply();
                    Toast.makeText(getApplicationContext(), "Navigation vehicle has been successfully changed.", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.radiogroup_settings_preferredvehicle_3) {
                    vehicleEditor.clear();
                    vehicleEditor.putInt("vesp", 3);
                    vehicleEditor.apply();
                    Toast.makeText(getApplicationContext(), "Navigation vehicle has been successfully changed.", Toast.LENGTH_SHORT).show();
                } else {
                    return;
                }
            }
        });

        clearPreferencesButton = (Button) findViewById(R.id.buttonClearPreference);
        clearPreferencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_settings.this);
                builder.setTitle("Do you want to clear preferences.");
                builder.setMessage("Restore default preferences of the map. This will clear all your saved navigation, last location, last map position, search history...");
                // On Yes, a progress dialog still showing from an earlier run is dismissed first,
                // because onPreExecute replaces the shared progressDialog field with a new one.
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        new ClearPreferencesTask().execute();
                    }
                });
                // A null listener simply closes the dialog when No is pressed.
                builder.setNegativeButton("No", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Returning true consumes the long press, so the normal click, and with it the
        // confirmation dialog, does not also fire.
        clearPreferencesButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Snackbar snackbar = Snackbar
                        .make(findViewById(android.R.id.content), "Restores the Map Preferences to default including latitude, longitude, navigation ...", 3000)
                        .setAction("Close", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setSingleLine(false);
                snackbar.show();
                return true;
            }
        });

        // Runs last so the server controls reflect mapViewOnly after all restoring is done; with
        // no stored mode they start disabled.
        setServerOptionsEnabled();
    }

    @Override
    protected void onStop() {
        // Rereads the stored server id so serverChoice catches up with any change the radio
        // listener made while the screen was open. For example, picking server 2 stores
        // R.id.radio_server_2, and this sets serverChoice to 2.
        super.onStop();

        serverPrefs = getSharedPreferences("rbs", MODE_PRIVATE);
        serverEditor = serverPrefs.edit();
        serverSelection = serverPrefs.getInt("rbs", 0);

        if (serverSelection == R.id.radio_server_1) {
            server1Button.setChecked(true);
            serverChoice = 1;
        } else if (serverSelection == R.id.radio_server_2) {
            server2Button.setChecked(true);
            serverChoice = 2;
        }
    }

    /**
     * AsyncTask runs onPreExecute first, which creates and shows a non-cancelable spinner.
     * doInBackground then runs on a worker thread, and onProgressUpdate and onPostExecute run back
     * on the UI thread. All of them share the activity's progressDialog field.
     */
    private class ClearPreferencesTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Only files in the maps folder are touched; the SharedPreferences written by this
            // screen are left as they are.
            File f = new File(Environment.getExternalStorageDirectory().toString() + "/Offline Maps/Maps/");
            publishProgress("Restoring Default. Please wait...");
            File[] files = f.listFiles();
            // listFiles() is null when the maps folder does not exist
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // For a map folder X, the file deleted is X/X, a file named after its own
                        // folder. Folders without that file are skipped, and the result of delete
                        // is not checked.
                        File savedPositionFile = new File(file + File.separator + file.getName());
                        if (savedPositionFile.exists()) {
                            savedPositionFile.delete();
                        }
                    }
                }
            }
            publishProgress("Applying Changes. Please wait...");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... message) {
            // Only the first string is shown, and each publishProgress call above passes exactly
            // one.
            progressDialog.setMessage(message[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showRestoredMessage(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity_settings.this);
            progressDialog.setMessage("Retrieving list. Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Calls AsyncTask's own onPostExecute, which does nothing by default, then sets
         * "Restored." just before dismissing the dialog, so that message shows at most briefly
         * before the toast appears.
         */
        protected void showRestoredMessage(Void result) {
            super.onPostExecute(result);
            progressDialog.setMessage("Restored.");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity_settings.this, "Preferences cleared", Toast.LENGTH_SHORT).show();
        }
    }
}
