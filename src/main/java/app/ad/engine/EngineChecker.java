/*
 * Checks and deletes the engine's library and script files, which are kept in the tridadrra1127
 * folder under the app's files directory. One shared instance guards both operations with its own
 * lock, so a check cannot run while the folder is being deleted. Validation compares file sizes
 * with the table in EngineFile, and deletion goes through SettingsManager.deleteRecursively.
 */
package app.ad.engine;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

public final class EngineChecker {

    private static EngineChecker INSTANCE = new EngineChecker();
    public EngineCheckThread checkThread = null;

    public final class EngineCheckThread extends Thread {

    }

    public static EngineChecker getInstance() {
        return INSTANCE;
    }

    /**
     * Passes only when the folder holds at least five entries and every regular file named in
     * EngineFile has exactly the listed size. Files with other names and subfolders are ignored,
     * and a listed file that is absent does not fail the check. Example: four listed files plus
     * one unrelated file pass if the four sizes match.
     */
    private static boolean checkEngineFiles(File engineDir) {
        boolean validation = false;
        if (engineDir.exists()) {
            File[] files = engineDir.listFiles();
            if (files.length >= 5) {
                validation = true;
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isFile()) {
                        long fileSize = file.length();
                        String fileName = file.getName();
                        if (EngineFile.containsName(fileName)) {
                            if (fileSize != EngineFile.getSizeByName(fileName)) {
                                validation = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        Log.d("GAPPING", "Check Engine Files : " + validation);
        return validation;
    }

    public final synchronized boolean hasValidEngineFiles(Context context) {
        File workDir = new File(context.getFilesDir().getAbsolutePath() + "/tridadrra1127");
        if (workDir.exists() && workDir.isDirectory()) {
            return checkEngineFiles(workDir);
        }
        return false;
    }

    /**
     * The 64-bit ABI list is read only from API 21 on, where Build.SUPPORTED_64_BIT_ABIS exists.
     */
    public static boolean is64BitSupported() {
        return Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /**
     * A missing folder counts as deleted and returns true; a null context or any exception returns
     * false.
     */
    private static boolean deleteEngineFiles(Context context) {
        boolean success = false;
        if (context != null) {
            try {
                File engineDir = new File(context.getFilesDir().getAbsolutePath() + "/tridadrra1127");
                if (engineDir.exists() && engineDir.isDirectory()) {
                    success = SettingsManager.getInstance().deleteRecursively(engineDir);
                    Log.d("GAPPING", "Delete engine library files");
                } else {
                    success = true;
                    Log.d("GAPPING", "Not found engine library files ");
                }
            } catch (Exception e) {
                Log.d("GAPPING", "Unexpected exception - " + e.getMessage());
            }
        }
        return success;
    }

    public final synchronized boolean deleteEngine(Context context) {
        return deleteEngineFiles(context);
    }
}
