/*
 * Lazily created singleton that manages cleanup of locally stored engine and resource files.
 * initFlag reads the boolean key "5.005" from the private "gappingPref" preferences. While that
 * flag is not true, each call runs EngineChecker's deleteEngine and stores its result, so deletion
 * repeats on later calls until it succeeds once. deleteRecursively removes a file tree, and
 * clearResourceCache applies it to resource/tridcontents under the app's files directory.
 */
package app.ad.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentanix.adnext.download.AdLogger;

import java.io.File;

public final class SettingsManager {
  private static SettingsManager Instance;

  /**
   * Being synchronized, two threads racing on the first call cannot each create an instance.
   */
  public static synchronized final SettingsManager getInstance() {
    if (Instance == null) {
      Instance = new SettingsManager();
    }
    return Instance;
  }


  /**
   * commit writes synchronously; any failure is logged and swallowed, leaving the flag unsaved.
   */
  private final void SavePref(final Context context, final String psKey, final boolean pbValue) {
    if (context == null) {
      return;
    }
    try {
      SharedPreferences loPref = context.getSharedPreferences("gappingPref", Context.MODE_PRIVATE);
      SharedPreferences.Editor loEditor = loPref.edit();
      loEditor.putBoolean(psKey, pbValue);
      loEditor.commit();
    } catch (final Exception e) {
      AdLogger.getInstance().logException(SettingsManager.class, e);
    }
  }


  /**
   * A null context, a missing key and an exception all yield false, so initFlag retries deletion
   * in each case.
   */
  private final synchronized boolean sbReadPref(final Context context, final String psKey) {
    if (context == null) {
      return false;
    }
    try {
      SharedPreferences loPref = context.getSharedPreferences("gappingPref", Context.MODE_PRIVATE);
      return loPref.getBoolean(psKey, false);
    } catch (final Exception e) {
      AdLogger.getInstance().logException(getClass(), e);
      return false;
    }
  }


  public final void initFlag(final Context context) {
    if (!sbReadPref(context, "5.005")) {
      boolean lbResult = EngineChecker.getInstance().deleteEngine(context);
      SavePref(context, "5.005", lbResult);
    }
  }


  /**
   * Returns false for null, otherwise whether the path is gone afterwards; a path that never
   * existed returns true.
   */
  public final boolean deleteRecursively(final File file) {
    boolean isSuccess = false;
    if (file == null) {
      return isSuccess;
    }

    if (file.exists()) {
      if (file.isDirectory() && file.listFiles().length != 0) {
        for (File f : file.listFiles()) {
          deleteRecursively(f);

          // This runs after each child, but it can only remove the directory once the last child
          // is gone.
          file.delete();
        }
      } else {
        file.delete();
      }
    }

    isSuccess = !file.exists();

    return isSuccess;
  }


  /**
   * A null context throws inside the try and is caught and printed here.
   */
  public final void clearResourceCache(final Context context) {
    try {
      final File contentsDir =
          new File(context.getFilesDir().getPath()
              + "/resource/tridcontents");
      if (contentsDir.exists()) {
        deleteRecursively(contentsDir);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
