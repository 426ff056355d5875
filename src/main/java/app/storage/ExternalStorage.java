package app.storage;

import android.os.Environment;

/**
 * The external storage root that the app keeps its HummingGo folder under.
 */
public class ExternalStorage {
    public static String getBaseDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
