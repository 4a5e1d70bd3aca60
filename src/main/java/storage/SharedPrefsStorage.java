/*
 * Implements Storage on one Android SharedPreferences file whose name is chosen once, at
 * construction, by scanning the app's shared_prefs directory. Writes use apply, so they update
 * memory at once and reach disk asynchronously.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.component.AbxLog;

import java.io.File;

public class SharedPrefsStorage implements Storage {
    public SharedPreferences prefs;
    public Context context;

    public SharedPrefsStorage(Context context) {
        // context must be set first because findPrefsName reads it.
        this.context = context;
        prefs = context.getSharedPreferences(findPrefsName(), Context.MODE_PRIVATE);
    }

    @Override
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    @Override
    public String getString(String key) {
        // Returns null for an absent key, which DataRegistry treats as a first run.
        return prefs.getString(key, null);
    }

    @Override
    public void clear() {
        prefs.edit().clear().apply();
    }

    public final String findPrefsName() {
        String filename = "shared_prefs:io.selvedex";
        String dataDir = context.getApplicationInfo().dataDir + "/shared_prefs/";

        AbxLog.d("SharedPreference Path: " + dataDir, true);

        File sharedPref = new File(dataDir);
        File[] listFile = sharedPref.listFiles();

        // listFiles returns null if the directory does not exist yet, and then the default name is
        // used.
        if (listFile != null && listFile.length > 0) {
            AbxLog.d("SharedPreference Size: " + listFile.length, true);

            // Find default prefs name to use that.
            for (File file : listFile) {
                // The default file wins over any other candidate, whatever the listing order.
                if (file.getName().equals("shared_prefs:io.selvedex.xml")) {
                    AbxLog.d("Selected fileName: " + file.getName(), true);
                    return filename;
                }
            }

            // Find previously saved prefs name.
            for (File file : listFile) {
                if (file.getName().contains("shared_prefs:")) {
                    AbxLog.d("FileName: " + file.getName(), true);

                    String filenameWithoutExtension = file.getName().replace(".xml", "");
                    SharedPreferences prefs = context.getSharedPreferences(filenameWithoutExtension, Context.MODE_PRIVATE);
                    // Only a file already holding the registry key is adopted, and the first match
                    // in listing order is used. For example, shared_prefs:other.xml holding that
                    // key gives the name shared_prefs:other.
                    if (prefs != null && !(prefs.getString("abx_data_registry_v1", null) == null)) {
                        filename = filenameWithoutExtension;
                        AbxLog.d("Selected fileName: " + filename, true);
                        return filename;
                    }
                }
            }
        }

        return filename;
    }
}
