/*
 * Runs a bounded tool-calling conversation with a language model so that it can inspect and edit a
 * cloned site under root through FileTools. tuneSite first checks the config. It then sends a
 * system prompt and a first user message that holds the file list and, when webclone_manifest.json
 * parses, a map from URL to local path. Each round it appends the model's reply, runs every tool
 * call by name, and appends each text output as a "tool" message tied to the call id. The
 * conversation ends when a reply has no tool calls, or after MAX_ROUNDS, when one last request
 * asks for a summary.
 */
package com.dorbenia.webcloner;

import android.text.TextUtils;

import app.io.CloneEventForwarder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 修复引擎：让大模型通过一组「文件工具」自主检查/修改本地克隆站点的代码与资源，
 * 让站点在本地（file://）离线也能尽量正常地显示与运行。
 *
 * 设计要点：
 * - 模型不直接「联网修网页」，而是通过工具读写本地文件：整文件读写 + 精确替换 + 正则替换
 *   + 目录/文本搜索 + 编码串解码。
 * - regex_replace 允许用一个正则一次改掉文件内多处相似写法；编辑前可先 read_file 确认再用。
 * - 循环上限 48 轮；模型停止调用工具时循环结束。
 * - 首条消息附带文件清单与「原始网址 -> 本地文件」映射帮助定位。
 */
public abstract class AiTuner {

    /** 与 AI 对话的最大轮数 */
    private static final int MAX_ROUNDS = 48;

    /**
     * The tool names mentioned here must match the case labels in the switch inside tuneSite; a
     * name changed on one side only ends up in the unknown-tool branch.
     */
    private static final String SYSTEM_PROMPT =
        "你是一个网页修复专家。用户克隆了一个网站到本地目录，该目录将被打包成 zip 并在浏览器中通过 file:// 打开。"
      + "你的任务是检查并修复克隆下来的代码，让这个网站在本地尽可能正常显示和使用。\n\n"
      + "工作规则（必须严格遵守）：\n"
      + "1. 你会先收到一份「文件清单」。清单只告诉你有哪些文件，不含文件内容。\n"
      + "2. 想查看某文件内容时，必须调用 read_file 工具；严禁凭空猜测文件内容。\n"
      + "3. 修改文件时：只改一小处用 replace_in_file（old_text 必须是原文）；多处相似代码用 regex_replace 正则批量替换；要重写整个文件才用 write_file；需要新文件用 create_file。\n"
      + "4. 修改前一定先 read_file 读取原文，确保 old_text 与文件一致。用 search_files 搜索关键字/正则快速定位问题，用 list_dir 查看目录结构。\n"
      + "5. 你会收到一份「原始网址 -> 本地文件」映射表。修复远程资源引用时，务必用映射表里的本地路径替换，这样离线也能加载。\n"
      + "6. 常见的本地化修复：\n"
      + "   - 去掉 integrity / crossorigin / nonce 属性导致的加载失败；\n"
      + "   - 把 //cdn.xxx 协议相对地址补全为 https://cdn.xxx；\n"
      + "   - 去掉或降级 Service Worker 注册、会造成 file:// 报错的逻辑；\n"
      + "   - 修正明显指向本地但路径错误的资源引用（优先用映射表里的真实本地路径）；\n"
      + "   - 修复会导致脚本中断的语法/加载问题。\n"
      + "7. 编码参数：网站可能把参数用 Base64 / URL 编码 / Hex 混淆（如 ?url=aHR0cDovL...）。遇到看不懂的长编码串，用 decode_text 工具解码；若解码出的是映射表里出现的远程网址，应把它替换成对应本地路径（必要时重新用相应编码写回），让本地也能跳转/加载。\n"
      + "8. 不要改动二进制文件（图片/字体等）。delete_file 只用于删除确实无用的文件（如失效统计脚本），不能删映射清单。不要臆造不存在的本地文件名。\n"
      + "9. 保持克制：只修确实影响本地打开的问题，不要重写整个站点风格。\n"
      + "10. 当你认为修复完成时，不再调用任何工具，直接给出简短中文总结，说明改了哪些文件、修了什么。";

    public static class Result {
        /**
         * Counts every call attempted across all rounds, including calls that threw or named an
         * unknown tool.
         */
        public int toolCalls;    // 总共调用了多少次工具
        public String reply;     // AI 最终总结
    }

    /**
     * 对克隆到 root 目录的站点进行 AI 修复流程。
     *
     * 整体流程：
     *   1. 校验 AI 配置完整性；
     *   2. 收集本地文件清单与原始 URL->本地路径映射；
     *   3. 循环与 AI 多轮对话，AI 可调用工具读写本地文件；
     *   4. 循环结束后返回最终总结。
     */
    public static Result tuneSite(File root, AiConfig cfg, CloneEventForwarder evt) throws IOException {
        // Checked before any client is built, so a missing base URL, key or model fails at once
        // with IOException.
        if (TextUtils.isEmpty(cfg.baseUrl) || TextUtils.isEmpty(cfg.apiKey) || TextUtils.isEmpty(cfg.model)) {
            throw new IOException("AI 配置不完整：请填写 API 地址、密钥和模型");
        }
        AiClient ai = new AiClient(cfg);
        ai.progressListener = new AiStatusForwarder(6, evt);

        // Every path argument the model sends is passed to these tools as given, relative to root.
        FileTools tools = new FileTools(root);
        Result result = new Result();
        ArrayList<AiClient.Msg> msgs = new ArrayList<>();
        // The system message must come first; the whole msgs list is passed to every sendWithRetry
        // call, so earlier tool outputs stay in the conversation.
        msgs.add(new AiClient.Msg("system", SYSTEM_PROMPT, null, null));
        String firstPrompt = "这是克隆站点的文件清单，请开始检查与修复。记住：查看文件内容请用 read_file 工具。\n\n" + tools.listAllFiles();

        // 从同目录的 webclone_manifest.json 读取原始地址->本地路径映射，
        // 让 AI 能把失效的远程资源改成本地路径，离线也能加载
        StringBuilder mapInfo = new StringBuilder();
        File manifest = new File(root, "webclone_manifest.json");
        if (manifest.isFile()) {
            try {
                // Any read or JSON error falls to the catch, which clears whatever was appended,
                // so a half-built map is never sent.
                String mt = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
                JSONObject mj = new JSONObject(mt);
                JSONArray fa = mj.optJSONArray("files");
                if (fa != null) {
                    mapInfo.append("站点原始地址：").append(mj.optString("origin", "")).append('\n');
                    for (int i = 0; i < fa.length(); i++) {
                        JSONObject it = fa.getJSONObject(i);
                        mapInfo.append(it.optString("url", "")).append("  ->  ").append(it.optString("path", "")).append('\n');
                    }
                    // 映射可能很大，截断以免撑爆 token
                    String ms = mapInfo.toString();
                    // Caps the map at 60000 characters, counting the origin line; a
                    // 70000-character map keeps its first 60000 characters plus the truncation
                    // marker.
                    if (ms.length() > 60000) ms = ms.substring(0, 60000) + "\n...[映射过多已截断]";
                    mapInfo = new StringBuilder(ms);
                }
            } catch (Exception e) {
                // 解析失败时不附带任何映射
                mapInfo.setLength(0);
            }
        }
        // With no manifest, no "files" array or a parse failure, mapInfo is empty and the mapping
        // section is left out of the prompt.
        if (mapInfo.length() > 0) {
            firstPrompt += "\n\n===== 原始网址 -> 本地文件 映射（重要：修复远程引用时优先使用这里的本地路径）=====\n" + mapInfo;
        }
        msgs.add(new AiClient.Msg("user", firstPrompt, null, null));

        for (int round = 1; round <= MAX_ROUNDS; round++) {
            String roundText = "AI 调整中 · 第 " + round + " 轮";
            // Progress is reported as the current round out of MAX_ROUNDS.
            CloneService.reportPhase(evt.service, round, MAX_ROUNDS, roundText);
            // A failure thrown here is not caught in the loop and leaves tuneSite.
            AiClient.Msg reply = ai.sendWithRetry(msgs);
            // The reply is appended before its tool results so that each "tool" message follows
            // the assistant message carrying its call id.
            msgs.add(reply);

            // 没有工具调用 = 模型认为修复完成，给出最终总结
            if (reply.toolCalls == null || reply.toolCalls.isEmpty()) {
                // An empty tool list counts as finished, just like a null one; null content falls
                // back to a fixed completion text.
                result.reply = reply.content != null ? reply.content : "AI 调整完成";
                return result;
            }

            for (AiClient.ToolCall tc : reply.toolCalls) {
                result.toolCalls++;

                String out;
                try {
                    // Null arguments are treated as "{}", so each optString returns its default;
                    // malformed JSON throws and is turned into an error message below.
                    JSONObject args = new JSONObject(tc.arguments != null ? tc.arguments : "{}");
                    switch (tc.name) {
                        case "list_files":   out = tools.listAllFiles(); break;
                        case "read_file":    out = tools.readFile(args.optString("path")); break;
                        case "write_file":   out = tools.writeFile(args.optString("path"), args.optString("content")); break;
                        case "delete_file":  out = tools.deleteFile(args.optString("path")); break;
                        case "replace_in_file":
                            out = tools.replaceText(args.optString("path"), args.optString("old_text"),
                                    args.optString("new_text"), args.optBoolean("replace_all", false));
                            break;
                        case "regex_replace":
                            out = tools.regexReplace(args.optString("path"), args.optString("regex"),
                                    args.optString("replacement"), args.optBoolean("replace_all", true),
                                    args.optString("flags", ""));
                            break;
                        case "decode_text":  out = FileTools.decodeText(args.optString("text"), args.optString("kind", "auto")); break;
                        case "list_dir":     out = tools.listDirectory(args.optString("path", "")); break;
                        case "search_files":
                            // max_hits defaults to 60 when the model omits it.
                            out = tools.searchFiles(args.optInt("max_hits", 60), args.optString("query"),
                                    args.optString("glob", ""), args.optBoolean("regex", false));
                            break;
                        case "create_file": {
                            // create_file 只用于新建文件：已存在时报错，提示改用 write_file 覆盖
                            String cpath = args.optString("path");
                            File existing = tools.resolveFile(cpath);
                            // Only an existing regular file blocks creation; a missing path, or
                            // one that exists as a directory, goes on to writeFile.
                            if (existing.exists() && existing.isFile()) {
                                out = "错误：文件已存在，write_file 可覆盖 -> " + cpath;
                            } else {
                                out = tools.writeFile(cpath, args.optString("content"));
                            }
                            break;
                        }
                        // An unknown tool name is answered with an error string, and the loop
                        // carries on.
                        default:             out = "错误：未知工具 " + tc.name;
                    }
                } catch (Exception e) {
                    // Each call's exception becomes text for the model, so one failing call does
                    // not stop the other calls in the reply or the round.
                    out = "错误：工具调用失败 -> " + e.getMessage();
                }
                msgs.add(new AiClient.Msg("tool", out, tc.id, null));
            }
        }

        // 轮数耗尽：再给模型最后一次机会输出总结
        msgs.add(new AiClient.Msg("user", "已达到最大操作轮数，请立即停止调用工具，用简短中文总结你已经完成的修改。", null, null));
        // A failure of this final request is swallowed so that a result is still returned; tool
        // calls in this last reply are never run, and only its content is used.
        try {
            AiClient.Msg last = ai.sendWithRetry(msgs);
            result.reply = "AI 调整达到轮数上限。" + (last.content != null ? last.content : "");
        } catch (Exception e) {
            result.reply = "AI 调整达到轮数上限。";
        }
        return result;
    }
}
