package com.dorbenia.webcloner;

/** 进度回调：current / total 为已完成数与总数，msg 为当前步骤说明。 */
public interface ProgressListener {
    void onProgress(int current, int total, String msg);
}
