/*
 * Turns a conversation into one OpenAI-style chat/completions POST and turns the reply back into a
 * Msg. sendWithRetry builds the endpoint from cfg.baseUrl and calls send in a loop. send
 * serializes every message with buildBody, attaches the ten tool schemas built by tools() and
 * tool(), and decodes choices[0].message with parseReply. cfg fields are read at request time and
 * the single OkHttpClient is reused for every attempt. Every failure surfaces as IOException,
 * which is what drives the retry loop.
 */
package com.dorbenia.webcloner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OpenAI 兼容的 chat/completions 客户端：把整段对话连同文件工具定义发给模型，取回一条回复
 * （文本或工具调用）。工具名与参数和 AiTuner 里的 switch 一一对应。
 */
public class AiClient {

    /** 一次请求最多尝试的次数 */
    private static final int MAX_TRIES = 3;
    /** 两次尝试之间的停顿 */
    private static final long RETRY_PAUSE_MS = 1500;
    /**
     * Used as the body type of every request; the charset parameter declares the JSON text as
     * UTF-8.
     */
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    /** One chat message. toolCallId is set on "tool" replies, toolCalls on assistant calls. */
    public static class Msg {
        public String role;
        public String content;
        public String toolCallId;
        /**
         * A null or empty list is left out of the request body entirely.
         */
        public List<ToolCall> toolCalls;

        public Msg(String role, String content, String toolCallId, List<ToolCall> toolCalls) {
            this.role = role;
            this.content = content;
            this.toolCallId = toolCallId;
            this.toolCalls = toolCalls;
        }
    }

    /** arguments is the JSON text the model sent for the function. */
    public static class ToolCall {
        public String id;
        public String name;
        /**
         * May be null when building a request; buildBody then sends "{}" in its place.
         */
        public String arguments;
    }

    /** 重试提示经这里报给界面，可为 null */
    public ProgressListener progressListener;

    /**
     * Held by reference, so baseUrl, apiKey and model changed after construction take effect on
     * the next request.
     */
    private final AiConfig cfg;
    private final OkHttpClient http;

    public AiClient(AiConfig cfg) {
        this.cfg = cfg;
        // 模型生成可能很慢，读超时放宽
        this.http = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Sends msgs to baseUrl + "/chat/completions" (trailing slashes of baseUrl dropped) and
     * returns the assistant reply. An unparseable address fails at once. Up to MAX_TRIES attempts;
     * every failed attempt but the last is reported through progressListener before a short
     * pause. When all fail, an IOException carrying the last error is thrown.
     */
    public Msg sendWithRetry(List<Msg> msgs) throws IOException {
        // 地址写错不必重试，直接报错
        String base = cfg.baseUrl;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        HttpUrl url = HttpUrl.parse(base + "/chat/completions");
        if (url == null) throw new IOException("AI 接口地址无效：" + cfg.baseUrl);
        IOException last = null;
        // A successful attempt returns at once, so no later attempt or pause runs.
        for (int attempt = 1; attempt <= MAX_TRIES; attempt++) {
            try {
                return send(url, msgs);
            } catch (IOException e) {
                last = e;
            }
            // There is no report or pause after the final attempt. With MAX_TRIES 3, attempts 1
            // and 2 report "重试 2/3" and "重试 3/3" and each sleeps 1500 ms before the next try.
            if (attempt < MAX_TRIES) {
                if (progressListener != null) {
                    progressListener.onProgress(attempt, MAX_TRIES,
                            "AI 请求失败，重试 " + (attempt + 1) + "/" + MAX_TRIES + "…");
                }
                try {
                    Thread.sleep(RETRY_PAUSE_MS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller and stops retrying; the throw
                    // below then reports the failure that came before the interrupt.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // last is non-null here, because the loop only continues or breaks after catching a
        // failure.
        throw new IOException("AI 请求失败：" + last.getMessage(), last);
    }

    /**
     * The body is rebuilt on every attempt, so the tool definitions are regenerated each time.
     */
    private Msg send(HttpUrl url, List<Msg> msgs) throws IOException {
        String body;
        try {
            body = buildBody(msgs).toString();
        } catch (JSONException e) {
            // Wrapped as IOException so that a build error takes the same retry path as a network
            // error.
            throw new IOException("请求构造失败：" + e.getMessage(), e);
        }
        // apiKey is sent unchanged as a Bearer token, including when it is empty.
        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + cfg.apiKey)
                .post(RequestBody.create(body, JSON_TYPE))
                .build();
        try (Response resp = http.newCall(req).execute()) {
            // The body is read before the status check so that error messages can show a preview
            // of the server's reply.
            String text = resp.body() != null ? resp.body().string() : "";
            // Any non-2xx status, such as 401 or 429, becomes an IOException and is retried like a
            // network error.
            if (!resp.isSuccessful()) {
                throw new IOException("HTTP " + resp.code() + "：" + FileTools.preview(text));
            }
            try {
                // A 2xx reply whose JSON lacks the expected shape also fails this attempt and is
                // retried.
                return parseReply(new JSONObject(text));
            } catch (JSONException e) {
                throw new IOException("返回数据解析失败：" + FileTools.preview(text), e);
            }
        }
    }

    private JSONObject buildBody(List<Msg> msgs) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Msg m : msgs) {
            JSONObject o = new JSONObject();
            o.put("role", m.role);
            // 带工具调用的 assistant 消息 content 可能为 null，按 JSON null 发送
            o.put("content", m.content != null ? m.content : JSONObject.NULL);
            // Only tool-result messages carry this id, which ties them to the assistant call they
            // answer.
            if (m.toolCallId != null) o.put("tool_call_id", m.toolCallId);
            if (m.toolCalls != null && !m.toolCalls.isEmpty()) {
                JSONArray calls = new JSONArray();
                for (ToolCall tc : m.toolCalls) {
                    // Each earlier call is echoed back in function form so that the following tool
                    // reply can refer to its id.
                    calls.put(new JSONObject().put("id", tc.id).put("type", "function")
                            .put("function", new JSONObject().put("name", tc.name)
                                    .put("arguments", tc.arguments != null ? tc.arguments : "{}")));
                }
                o.put("tool_calls", calls);
            }
            arr.put(o);
        }
        // With tool_choice "auto", the model decides whether to answer with text, with tool calls,
        // or both.
        return new JSONObject().put("model", cfg.model).put("messages", arr)
                .put("tools", tools()).put("tool_choice", "auto");
    }

    /** Reads choices[0].message. A JSON null content stays null. */
    private static Msg parseReply(JSONObject root) throws JSONException {
        // A missing choices array, an empty one, or a missing message throws JSONException, which
        // send turns into a retried IOException.
        JSONObject m = root.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
        String content = m.isNull("content") ? null : m.getString("content");
        ArrayList<ToolCall> calls = null;
        // When tool_calls is absent, calls stays null rather than becoming an empty list.
        JSONArray tca = m.optJSONArray("tool_calls");
        if (tca != null) {
            calls = new ArrayList<>();
            for (int i = 0; i < tca.length(); i++) {
                JSONObject t = tca.getJSONObject(i);
                JSONObject f = t.getJSONObject("function");
                ToolCall tc = new ToolCall();
                // A missing id or name becomes an empty string and missing arguments become "{}",
                // so no ToolCall field is left null.
                tc.id = t.optString("id", "");
                tc.name = f.optString("name", "");
                tc.arguments = f.optString("arguments", "{}");
                calls.add(tc);
            }
        }
        return new Msg("assistant", content, null, calls);
    }

    /** 十个文件工具的定义，名称与参数须与 AiTuner.tuneSite 的 switch 保持一致。 */
    private static JSONArray tools() throws JSONException {
        // The tools are listed to the model in this order. list_files takes no parameters, so its
        // required array is empty.
        return new JSONArray()
                .put(tool("list_files", "列出站点全部文件（路径、大小、文本/二进制）"))
                .put(tool("read_file", "读取一个文本文件的内容",
                        "*path", "string", "相对站点根目录的文件路径"))
                .put(tool("write_file", "覆盖写入整个文件（不存在则新建）",
                        "*path", "string", "文件路径",
                        "*content", "string", "完整的新文件内容"))
                .put(tool("delete_file", "删除确实无用的文件",
                        "*path", "string", "文件路径"))
                .put(tool("replace_in_file", "精确替换文件中的一段原文",
                        "*path", "string", "文件路径",
                        "*old_text", "string", "要替换的原文，须与文件内容完全一致",
                        "*new_text", "string", "替换后的文本",
                        "replace_all", "boolean", "是否替换全部出现处，默认只替换第一处"))
                .put(tool("regex_replace", "用正则表达式批量替换文件内容",
                        "*path", "string", "文件路径",
                        "*regex", "string", "Java 正则表达式",
                        "*replacement", "string", "替换文本，可用 $1 引用分组",
                        "replace_all", "boolean", "是否替换全部匹配，默认 true",
                        "flags", "string", "可选标志：i 忽略大小写，m 多行，s 点号匹配换行"))
                .put(tool("decode_text", "解码 Base64 / URL / Hex 编码的字符串",
                        "*text", "string", "要解码的字符串",
                        "kind", "string", "编码方式：auto、base64、base64url、hex、url，默认 auto"))
                .put(tool("list_dir", "列出一个目录下的文件和子目录",
                        "path", "string", "目录路径，留空为站点根目录"))
                .put(tool("search_files", "在文本文件中搜索关键字或正则",
                        "*query", "string", "关键字或正则表达式",
                        "glob", "string", "按路径通配过滤，如 *.js",
                        "regex", "boolean", "query 是否为正则，默认 false",
                        "max_hits", "integer", "最多返回多少条结果，默认 60"))
                .put(tool("create_file", "新建文件（文件已存在时报错）",
                        "*path", "string", "新文件路径",
                        "*content", "string", "文件内容"));
    }

    /** p holds (name, type, description) triples; a name starting with "*" is required. */
    private static JSONObject tool(String name, String desc, String... p) throws JSONException {
        // Example: ("read_file", desc, "*path", "string", "…") yields properties {path: {type:
        // string, description: …}} and required ["path"].
        JSONObject props = new JSONObject();
        JSONArray required = new JSONArray();
        // The i + 2 < p.length test drops a trailing incomplete triple instead of throwing.
        for (int i = 0; i + 2 < p.length; i += 3) {
            String n = p[i];
            if (n.startsWith("*")) {
                n = n.substring(1);
                required.put(n);
            }
            // The leading star is stripped before the name becomes a property key, so the model
            // never sees it.
            props.put(n, new JSONObject().put("type", p[i + 1]).put("description", p[i + 2]));
        }
        JSONObject params = new JSONObject().put("type", "object").put("properties", props)
                .put("required", required);
        // Wrapped as {type: function, function: {name, description, parameters}}, the shape
        // chat/completions expects for each tool.
        return new JSONObject().put("type", "function").put("function", new JSONObject()
                .put("name", name).put("description", desc).put("parameters", params));
    }
}
