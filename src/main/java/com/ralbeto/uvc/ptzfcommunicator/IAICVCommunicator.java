package com.ralbeto.uvc.ptzfcommunicator;

/**
 * Interface fields are implicitly public static final, so these int codes are constants shared by
 * every implementer.
 */
public interface IAICVCommunicator {

    /**
     * 作用:檢查此儀器支援與否
     * 傳入值:無
     * 傳回值:true，有供此service使用; false，無供此service使用
     */
    boolean isFeatureAvailable();
    /**
     * 作用:設定AICV的執行模式
     * 傳入值:模式的類別
     * 傳回值:true 執行該mode成功，false 執行該mode失敗
     *
     */
    boolean setExecutionMode(ExecutionMode mode);

    /**
     * 作用:取得目前AICV的執行模式
     * 傳入值:無
     * 傳回值:模式的類別
     */
    ExecutionMode getExecutionMode();

    /**
     * 作用:   執行模式的類別，用來作為setExecutionMode 的參數
     */
    enum ExecutionMode {
        DISABLED,       ///< 即使有配置 AICV，也不會執行
        MANUAL,         ///< 執行人工模式
        RESTRICTED_AUTO,///< 執行全時制的自動模式
        ROOM_WATCH;     ///< 執行房間監看模式
    }

    /**
     * Each code equals the ordinal of the ExecutionMode constant of the same name.
     */
    final int DISABLED = 0;         ///< 即使有配置 AICV，也不會執行
    final int MANUAL = 1;           ///< 執行人工模式
    final int RESTRICTED_AUTO = 2;  ///< 執行全時制的自動模式
    final int ROOM_WATCH = 3;       ///< 執行房間監看模式
}
