package offlinemaps.shankar.com.offlinemaps;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

/**
 * The downloader of Map View Only mode: the same list as the Nav View Mode downloader, but a tap
 * downloads the location's plain ".map" file into the maps folder, from the download server chosen
 * in Settings, with no install step.
 */
public class DownloadLocationActivityMapOnlyView extends DownloadLocationActivityNavViewMode {
    private static String secondMapBaseUrl = "http://maps2.example/maps/maps/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Download Location || Map View Only");
    }

    @Override
    public void downloadMap(String downloadURL, String downloadedMapName, String fileName,
                            String folderName, String notificationTitle) {
        int server = getSharedPreferences("rbs", MODE_PRIVATE).getInt("rbs", R.id.radio_server_1);
        if (server == R.id.radio_server_2) {
            downloadURL = downloadURL.replace(mapBaseUrl, secondMapBaseUrl);
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadURL.replace(".ghz", ".map")));
        request.setTitle(notificationTitle);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), folderName + fileName.replace(".ghz", ".map"))));
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(this, "Downloading the map of '" + downloadedMapName + "'. It will be listed in Saved Locations once downloaded.", Toast.LENGTH_SHORT).show();
    }
}
