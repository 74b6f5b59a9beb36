/*
 * Lists the ad engine's lifecycle, close-button, error and sensor events, each carrying a short
 * string code that callers read through getCode.
 */
package app.ad.engine;

public enum AdEvent {
    LOADING_REQUEST("1"), LOADING_COMPLETE("2"),
    PLAY_REQUEST("3"), PLAY_COMPLETE("4"),
    REPLAY("5"),

    FORCE_CLOSE_NO_ENGINE("6"),
    FORCE_CLOSE_CONTENTS_ERROR("7"), CONTENTS_CLOSE("8"),
    FORCE_CLOSE_ENGINE_ERROR("9"),
    CONTENTS_EXPAND_START("10"), CONTENTS_EXPAND_COMPLETE("11"),
    CONTENTS_ACTION(""),

    CLOSE_BUTTON("0"),

    ERROR_DLL_1("1"), ERROR_DLL_2("2"),
    ERROR_DLL_3("3"), ERROR_DLL_4("4"),
    ERROR_DLL_9("9"), ERROR_UNSUPPORTED_OPENGL("20"),

    GYRO_START("1"), GYRO_STOP("2"), MIC_START("3"),
    MIC_STOP("4"), GYRO_ERROR("5"), MIC_ERROR("6"),
    VR_START("7"), VR_STOP("8"), VR_ERROR("9");

    private int number;
    /**
     * Codes repeat across groups, for example "1" belongs to LOADING_REQUEST, ERROR_DLL_1 and
     * GYRO_START, so a code alone cannot be mapped back to one constant.
     */
    private String code;

    AdEvent(String code) {
        this.code = code;
    }

    public final int getNumber() {
        return number;
    }

    public final String getCode() {
        return code;
    }
}
