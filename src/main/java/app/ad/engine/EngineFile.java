/*
 * Holds the engine's expected files with their exact byte sizes, which EngineChecker uses to
 * reject any listed file whose size differs.
 */
package app.ad.engine;

public enum EngineFile {
    SO_1127_32("libtridadrra1127.so", 3105660L),
    SO_1127_64("libtridadrra1127_64.so", 5776040L),
    LUA_COMMON("_TriDCommon.lua", 357013L),
    LUA_DYNAMIC("_TriDDynamicData.lua", 2201L),
    LUA_STARTUP("_TriDStartup.lua", 555L),
    LUA_JSON("json.lua", 18296L);

    private final String fileName;
    private final long fileSize;

    EngineFile(String fileName, long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    /**
     * Scans all constants in turn; names match only exactly, with case counted.
     */
    public static boolean containsName(String name) {
        boolean b = false;
        for (EngineFile ef : EngineFile.values()) {
            if (ef.getFileName().equals(name)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Returns 0 for a name that is not in the table, so callers check containsName first, as
     * EngineChecker does.
     */
    public static long getSizeByName(String fileName) {
        long fileSize = 0;
        for (EngineFile ef : EngineFile.values()) {
            if (ef.getFileName().equals(fileName)) {
                fileSize = ef.getFileSize();
            }
        }
        return fileSize;
    }

    public final String getFileName() {
        return fileName;
    }

    public final long getFileSize() {
        return fileSize;
    }


}
