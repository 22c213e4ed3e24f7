package com.dorbenia.webcloner;

import android.content.Context;
import android.content.SharedPreferences;

/** AI 调整模式的接口配置（OpenAI 兼容接口地址、密钥、模型），存在应用私有的 SharedPreferences 里。 */
public class AiConfig {

    private static final String PREFS   = "ai_config";
    private static final String K_BASE  = "base_url";
    private static final String K_KEY   = "api_key";
    private static final String K_MODEL = "model";

    public String baseUrl = "";
    public String apiKey = "";
    public String model = "";

    public AiConfig() {
    }

    /** 读取已保存的配置；未保存过的项为空字符串，不会是 null。 */
    public static AiConfig load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AiConfig c = new AiConfig();
        c.baseUrl = sp.getString(K_BASE, "");
        c.apiKey = sp.getString(K_KEY, "");
        c.model = sp.getString(K_MODEL, "");
        return c;
    }

    /** Stores the three fields as they are now. A null field removes its key, so it loads as "". */
    public void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(K_BASE, baseUrl)
                .putString(K_KEY, apiKey)
                .putString(K_MODEL, model)
                .apply();
    }

    /** null → ""，其余去掉首尾空白。 */
    public static String normalizeText(String s) {
        return s == null ? "" : s.trim();
    }
}
