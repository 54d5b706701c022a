/*
 * Queues a map file with the system DownloadManager and, once that download succeeds, hands the
 * file to MapInstaller under an encrypted folder name. startDownload keeps the request details in
 * fields and registers a completion receiver on the application context. The receiver reads
 * downloadId and fileName from those fields, so one instance follows one download at a time. On
 * the first broadcast whose id matches, the receiver unregisters itself, whether the download
 * succeeded or not.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class MapDownloader {
    private Context context;
    private String storageRoot = Environment.getExternalStorageDirectory().toString();

    private DownloadManager.Request request;
    private DownloadManager downloadManager;

    private Uri uri;

    /**
     * Set by enqueue in startDownload; the receiver ignores completion broadcasts that carry any
     * other id.
     */
    long downloadId;

    private String mapName;
    private String fileName;
    private String subFolder;
    private String mapTitle;

    public MapDownloader(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    // Initiate download process
    public void startDownload(String link, String mapName, String fileName, String subFolder, String title) {
        this.uri = Uri.parse(link);
        this.mapName = mapName;
        this.fileName = fileName;
        this.subFolder = subFolder;
        this.mapTitle = title;

        this.request = new DownloadManager.Request(this.uri);
        this.request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        this.request.setAllowedOverRoaming(false);

        this.request.setTitle(title);

        this.request.setVisibleInDownloadsUi(true);

        // Android 10 and later take only the standard folders as public download folders, so the
        // maps folder is given as a file in external storage.
        this.request.setDestinationUri(Uri.fromFile(new File(storageRoot + File.separator + this.subFolder + this.fileName)));

        // The receiver is registered after enqueue, so downloadId already holds the id it will
        // compare against.
        downloadId = this.downloadManager.enqueue(this.request);
        Toast.makeText(this.context, "Downloading. The map will be downloaded and installed in background, you can use the Offline Maps until then. You will be notified when we are ready with your offline location.", Toast.LENGTH_SHORT).show();
        this.context.getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    // Installs the downloaded map once its download has completed, and only when it succeeded
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == receivedId) {
                MapDownloader.this.context.getApplicationContext().unregisterReceiver(this);
                // Completion broadcasts also arrive for failed downloads, so the status column is
                // checked here; an empty cursor counts as a failure.
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                boolean successful = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                cursor.close();
                if (!successful) {
                    Toast.makeText(context, "Download failed. Please download the map again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(context, "Download Completed", Toast.LENGTH_SHORT).show();

                final MapInstaller installer = new MapInstaller(context);
                // The archive is looked up in this fixed folder, not in subFolder, so it is found
                // only when subFolder names this same folder. The File path drops its trailing
                // separator, so fileName must begin with "/" for the two parts to join.
                final File mapsFolder = new File(Environment.getExternalStorageDirectory().toString() + File.separator +
                        "Offline Maps/Maps" + File.separator);
                final File archive = new File(mapsFolder + fileName);
                // For example, "/india_kerala.ghz" becomes "india - kerala", and capitalising each
                // space-separated word gives "India - Kerala". Every word must be non-empty
                // because charAt(0) is read.
                String mapTitle = fileName.replace("/", "").replace(".ghz", "").replace("_", " - ");
                String[] words = mapTitle.split(" ");
                String short_map_name = "";
                for (String w : words) {
                    w = Character.toUpperCase(w.charAt(0)) + w.substring(1);
                    short_map_name += w + " ";
                }
                short_map_name = short_map_name.trim();
                // The hex ciphertext of the title becomes the destination folder name. If
                // encryption fails it is an empty string, and dest then resolves to the maps
                // folder itself.
                String final_map_name = new CryptoUtil().encryptSafely(short_map_name);
                final File dest = new File(mapsFolder + File.separator + final_map_name);
                installer.install(mapsFolder, archive, fileName, dest, final_map_name);
            }
        }
    };
}
