/*
 * Installs a downloaded map archive. install derives a display name from the file name, unzips on
 * an AsyncTask background thread and deletes the archive only when unzipping succeeded. It then
 * reports the outcome with a toast on the main thread. install returns at once, so callers learn
 * the result only from that toast.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MapInstaller {
    private Context context;

    public MapInstaller(Context context) {
        this.context = context;
    }

    // Unzips the downloaded archive (graph files and one .map file) into dest in the background,
    // names the map file after installedName and deletes the archive
    public void install(File mapsFolder, final File archive, String fileName, final File dest, final String installedName) {
        // E.g. "/europe_france.ghz" becomes "europe_france", the name shown in both toasts.
        final String mapName = fileName.replace("/", "").replace(".ghz", "");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    unzip(archive, dest, installedName);
                    // Skipped when unzip throws, so a failed install leaves the archive where it
                    // was.
                    archive.delete();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean installed) {
                if (installed) {
                    Toast.makeText(context, "The map of '" + mapName + "' is ready.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Installing the map of '" + mapName + "' failed. Please download it again.", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void unzip(File archive, File dest, String installedName) throws IOException {
        // Opened first, so a download that left no archive leaves no folder either
        ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
        dest.mkdirs();
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Folder parts of an entry name are dropped, so every file lands flat in dest, and
                // two entries with the same base name overwrite each other.
                String name = new File(entry.getName()).getName();
                // Any entry ending in .map is renamed, so the map file takes the installed name
                // whatever it was called inside the archive.
                if (name.endsWith(".map")) {
                    name = installedName + ".map";
                }
                OutputStream out = new FileOutputStream(new File(dest, name));
                int read;
                while ((read = zip.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
            }
        } finally {
            zip.close();
        }
    }
}
