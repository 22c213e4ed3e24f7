package com.dorbenia.webcloner;

import app.io.CloneEventForwarder;

/**
 * AiTuner 交给 AiClient 的进度监听器：把客户端的提示（如请求失败重试）原样作为阶段消息转给服务。
 * current / total are not used; only the message reaches the service.
 */
public final class AiStatusForwarder implements ProgressListener {
    public final int mode;
    public final CloneEventForwarder evt;

    public AiStatusForwarder(int mode, CloneEventForwarder evt) {
        this.mode = mode;
        this.evt = evt;
    }

    @Override
    public void onProgress(int current, int total, String msg) {
        CloneService.reportStatus(evt.service, msg);
    }
}
