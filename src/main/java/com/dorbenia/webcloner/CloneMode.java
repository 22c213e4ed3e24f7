package com.dorbenia.webcloner;

/**
 * 下载模式。label 为 intent 中 mode 的取值。
 */
public enum CloneMode {
    /**
     * label is matched case-insensitively against the intent's mode extra.
     */
    NORMAL("normal"),
    LOCAL_SMART("local"),
    AI_TUNE("ai");

    public final String label;
    CloneMode(String label){ this.label = label; }
}
