/*
 * Tracks the device position for screens that need a fix. The constructor subscribes to updates
 * from whichever of the GPS and network providers are enabled at that moment, and
 * onLocationChanged stores each new fix. The latitude and longitude getters also pull each
 * provider's last known fix and keep whichever is newest. Callers check canGetLocation first and
 * call showSettingsAlert when it is false; stopUsingGps ends the subscription. With no fix at all,
 * both getters return 0.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

public class GpsTracker implements LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private Context context;
    private LocationManager locationManager;
    private Location location;

    public GpsTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Asks for an update at most once a second, and only after a move of at least
                    // 1 metre. A provider that was disabled at construction is never subscribed,
                    // even if it is turned on later.
                    locationManager.requestLocationUpdates(provider, 1000, 1, this);
                }
            } catch (SecurityException e) {
            }
        }
    }

    // True when the GPS or the network provider is enabled
    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // The newest fix of the two providers, null when there is none
    private Location getLocation() {
        for (String provider : PROVIDERS) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                // A cached fix replaces the field only when it is strictly newer, so a fix from
                // onLocationChanged wins over an older one; e.g. a GPS fix at time 1000 and a
                // network fix at 2000 leave the network fix.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            } catch (SecurityException e) {
            }
        }
        return location;
    }

    public double getLatitude() {
        // getLocation refreshes the field first, then it is read; with no fix this returns 0
        // rather than failing.
        return getLocation() == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return getLocation() == null ? 0 : location.getLongitude();
    }

    public void stopUsingGps() {
        locationManager.removeUpdates(this);
    }

    // Offers to open the location settings when no provider is enabled
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle("Location is off")
                .setMessage("Location services are not enabled. Do you want to open the location settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
    }
}
