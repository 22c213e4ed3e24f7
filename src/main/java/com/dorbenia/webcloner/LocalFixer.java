/*
 * Rewrites the files of a cloned site folder so that references to other files in the same folder
 * become relative paths and the pages can run offline. fixLocalSite drives one pass: profileSite
 * tags the site, UrlMatcher.load builds the URL map, and each text file is routed by extension to
 * fixHtml, fixCss, fixJs or fixJson, after which encoded parameters are re-encoded. Every single
 * URL goes through rewriteUrl, which resolves it against the page's own URL, asks the matcher for
 * a local file, and returns a path relative to the current file or null to leave it alone.
 * Afterwards the runtime script and mock files are written under _webclone, each HTML file gets a
 * shim tag, selfCheckAndRefix runs a second pass and counts leftovers, and a JSON report is
 * written last. One Result object is passed through all of these steps and updated by each.
 */
package com.dorbenia.webcloner;

import app.io.CloneEventForwarder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Universal, site-agnostic local fixer.
 *
 * After a site is cloned, this engine opens the saved files and relativizes every URL
 * that the UrlMatcher maps to another file inside the same bundle, without any
 * per-site hard-coding.
 *
 *   - URLs that resolve to files that exist locally are rewritten to relative paths.
 *   - URLs without a local match are left untouched by the static rewrite.
 *   - A runtime shim (_webclone/wc-shim.js) hooks fetch/XHR/WebSocket/EventSource and
 *     element URL attributes.
 *   - Encoded (base64/hex/url) parameters whose decoded value is a bundle file get
 *     re-encoded to the relativized path.
 */
public abstract class LocalFixer {

    // ===================== 输入：CSS / 页面脚本等中可能出现“脚本注册 ServiceWorker”的写法 =====================
    public static final Pattern serviceWorkerPattern = Pattern.compile(
            "navigator\\s*\\.\\s*serviceWorker\\s*\\.\\s*register\\s*\\([^;]*\\)\\s*;?",
            Pattern.CASE_INSENSITIVE
    );

    // ===================== 输入：CSS 中 url(...) 那一串通常用于背景图/字体等资源定位 =====================
    public static final Pattern cssUrlPattern = Pattern.compile(
            "url\\(\\s*['\"]?([^'\")]+)['\"]?\\s*\\)",
            Pattern.CASE_INSENSITIVE
    );

    // ===================== 输入：CSS 中 @import "..." 那一串用于引入样式文件 =====================
    public static final Pattern cssImportPattern = Pattern.compile(
            "@import\\s+(?:url\\()?\\s*['\"]([^'\"]+)['\"]",
            Pattern.CASE_INSENSITIVE
    );

    // ===================== 输入：CSS/JS 中 source map 那一串用于调试映射定位 =====================
    public static final Pattern sourceMapPattern = Pattern.compile(
            "/\\*#\\s*sourceMappingURL\\s*=[^*]*\\*/",
            Pattern.CASE_INSENSITIVE
    );

    static {
        // image-set(...) 表达式（编译后未单独使用）。
        Pattern.compile(
                "image-set\\([^;)]*\\)",
                Pattern.CASE_INSENSITIVE
        );
    }

    // ===================== 输入：JS 字符串里出现的绝对 URL 与站内绝对路径 =====================
    // 说明：这类值可能被代码拿去 fetch / assign 脚本 / 拼接为资源路径，因此需要在运行前换成本地路径。
    public static final Pattern jsUrlPattern = Pattern.compile(
            "(['\"])((?:https?:)?//[^'\"]+|/(?!/)[^'\"]+)\\1"
    );

    // ===================== 输入：模板字符串里用于拼接字符串的反引号表达式（不带 ${ 插值） =====================
    public static final Pattern templateLiteralPattern = Pattern.compile(
            "(`)((?:https?:)?//[^`$]+|/(?!/)[^`$]+)\\1"
    );

    // srcset 里的一个候选：URL（不以逗号结尾的非空白串）与其后到下一个逗号为止的描述符。
    public static final Pattern srcsetCandidatePattern = Pattern.compile(
            "[\\s,]*(\\S*[^\\s,])(\\s+[^,]*)?"
    );

    // 用于在 JSON 文本中定位双引号字符串，供后续按“内容是否像路径”来决定是否需要替换。
    // JSON 常见于接口返回、配置文件、静态数据资源，其内部字段值可能包含资源路径。
    public static final Pattern jsonStringPattern = Pattern.compile(
            "\"((?:\\\\.|[^\"\\\\])*)\""
    );

    // ===================== 输入：SVG 属性值中出现的 href="..." 或 xlink:href="..." =====================
    // 说明：这类属性通常直接指向相对或绝对资源路径，需要有机会完成本地化改写。
    public static final Pattern srcAttributePattern = Pattern.compile(
            "(\\b(?:xlink:)?href\\s*=\\s*)([\"'])([^\"']*)\\2",
            Pattern.CASE_INSENSITIVE
    );

    // ===================== 输入：<meta http-equiv="refresh" content="...url=..."> 那一串 =====================
    // 说明：用于识别常见的 refresh 跳转，捕获其中的目标 URL，供本地化改写。
    public static final Pattern metaRefreshPattern = Pattern.compile(
            "url\\s*=\\s*['\"]?([^'\";]+)",
            Pattern.CASE_INSENSITIVE
    );

    // ===================== 输入：通用 http/https 或协议无关的绝对 URL =====================
    // 说明：用于自检阶段查找并再修复残留外链，并统计修不掉的残留。
    public static final Pattern absoluteUrlPattern = Pattern.compile(
            "(?:(?:https?:)?//)[^\\s'\"()<>\\\\]+"
    );

    /** 本地修复的统计结果与操作记录。 */
    public static class Result {
        /**
         * Set to the size of the full file list, so binaries, generated files and unreadable files
         * are all counted, not only the ones actually rewritten.
         */
        public int filesScanned;
        /**
         * Raised only in the main loop, and only when the rewritten text differs and the write
         * succeeds; writes made later by the shim injection and the self-check do not change it.
         */
        public int filesChanged;
        /**
         * Each addAction call adds one, so an entry such as "JS URL 本地化 ×3" counts as a single
         * fix; the self-check also adds its per-file count directly before logging its own entry.
         */
        public int totalFixes;
        /**
         * Copied from matcher.fileCount right after the matcher is loaded.
         */
        public int mappingEntries;
        /**
         * Raised by rewriteUrl for each match with a score below 100, and by the self-check once
         * for every URL it repairs there.
         */
        public int matchedFuzzy;
        /**
         * Only a default label; profileSite replaces it with profile.describe() before any file is
         * fixed.
         */
        public String siteName = "通用站点";
        /**
         * One entry per addAction call, in call order; loops that call addAction per element, such
         * as the integrity removal, add one identical entry for each element.
         */
        public final ArrayList<String> actions = new ArrayList<>();

        /**
         * Builds one status line from the counters; the fuzzy and leftover parts are appended only
         * when those counters are above zero. For example, 10 mappings, 20 scanned, 3 changed and
         * 7 fixes give "…智能映射 10 条，扫描 20 文件，修复 3 文件，共 7 处。".
         */
        public final String toSummary() {
            StringBuilder sb = new StringBuilder();
            sb.append("本地智慧：识别[").append(siteName).append("]");
            sb.append("，智能映射 ").append(mappingEntries).append(" 条，");
            sb.append("扫描 ").append(filesScanned).append(" 文件，");
            sb.append("修复 ").append(filesChanged).append(" 文件，共 ").append(totalFixes).append(" 处");
            if (matchedFuzzy > 0) sb.append("，模糊命中 ").append(matchedFuzzy);
            if (leftoverAbsolute > 0) sb.append("，残留外链 ").append(leftoverAbsolute);
            return sb.append("。").toString();
        }
        /**
         * Written once, at the end of selfCheckAndRefix; before that it stays zero, so toSummary
         * called earlier omits it.
         */
        public int leftoverAbsolute;   // self-check: absolute URLs still present after fixing
        /**
         * Also written only at the end of selfCheckAndRefix; these references are counted but
         * never rewritten.
         */
        public int brokenLocalRefs;    // self-check: local relative refs whose target file is missing
    }

    /** 记录一条修复动作并累计修复数。 */
    public static void addAction(Result result, String name) {
        // Counting and logging happen together, so totalFixes equals the number of action entries
        // plus whatever the self-check adds directly.
        result.totalFixes++;
        result.actions.add(name);
    }


    /**
     * 对已下载至本地目录的整站进行通用修复，使其离线可用。
     *
     * 主要工作包括：扫描本地文件以识别站点特征并建立 URL 到本地文件的映射；对 HTML/CSS/JS/JSON 等文件中的外链与路径引用进行本地化改写为相对路径；
     * 对常见的属性与编码参数进行处理；生成运行时辅助资源并为 HTML 注入引导脚本；记录所有操作日志便于追踪；最后自检并写出修复报告。
     *
     * @param siteDir    本地站点根目录
     * @param forwarder  事件转发器
     * @return 修复结果
     */
    public static Result fixLocalSite(File siteDir, final CloneEventForwarder forwarder) {
        // A fresh Result per run; every helper below receives this same object and adds to it.
        Result result = new Result();
        // 进度回调：各阶段开始时及每修复 5 个文件发布一次进度。
        reportProgress(forwarder, "本地智慧：正在识别站点特征…");

        // 1) 第一遍轻量扫描：给本地整站“画像”，让用户知道它像什么站（不写死任何具体站点）。
        SiteAnalyzer.Profile profile = profileSite(result, siteDir);

        // 2) 建立智能 URL 映射。
        reportProgress(forwarder, "本地智慧：正在建立智能 URL 映射…");
        // This single matcher is the lookup used for every rewrite in the loop, for the map
        // embedded in the shim and for the self-check.
        UrlMatcher matcher = UrlMatcher.load(siteDir);
        result.mappingEntries = matcher.fileCount;

        // The list is taken once, before anything is written, and is reused later by
        // injectShimIntoAllHtml, so only HTML files present at this point get a shim tag.
        ArrayList<File> files = new ArrayList<>();
        collectFiles(siteDir, files);
        // Every file counts here, so the progress total below matches the number of loop
        // iterations.
        result.filesScanned = files.size();

        // Advanced for every file, including skipped and unreadable ones, so that it can reach
        // filesScanned.
        int done = 0;
        for (File file : files) {
            // Lower-casing makes the name and extension tests case-insensitive, so "PAGE.HTML" is
            // treated as HTML.
            String name = file.getName().toLowerCase(Locale.ROOT);
            // Generated files are skipped: the manifest, the report and wc-shim.js; site assets
            // whose names merely start with "wc-" are fixed. Skipped and unreadable files still
            // advance done.
            if (name.equals("webclone_manifest.json") || name.equals("wc-shim.js")
                    || name.equals("local_report.json")) {
                done++;
                continue;
            }
            // A name is tested against the types in this order, and the first that matches picks
            // the fixer below.
            boolean isHtml = name.endsWith(".html") || name.endsWith(".htm");
            boolean isCss = name.endsWith(".css");
            boolean isJs = name.endsWith(".js") || name.endsWith(".mjs");
            boolean isJson = name.endsWith(".json") || name.endsWith(".webmanifest");
            boolean isSvg = name.endsWith(".svg");
            boolean isText = name.endsWith(".xml") || name.endsWith(".txt");
            // Files with any other extension, such as images and fonts, are left as they are.
            if (!isHtml && !isCss && !isJs && !isJson && !isSvg && !isText) { done++; continue; }

            String content;
            try {
                Path path = file.toPath();
                // Always decoded as UTF-8; fixHtml later rewrites the charset declarations to
                // UTF-8 so that the page is read back the same way it is written.
                content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // 读不出的文件跳过，不发进度。
                done++;
                continue;
            }
            // The root-relative path with "/" separators is both the key into pathToUrl and the
            // selfPath that rewritten links are made relative to.
            String relPath = relativePathOf(siteDir, file);
            // The URL the file was saved from serves as the base for resolving its relative
            // references.
            String pageUrl = matcher.pathToUrl.get(relPath);
            // 页面自身 URL 优先取映射表；取不到用入口 URL 作为相对解析基准。
            if (pageUrl == null || pageUrl.isEmpty()) pageUrl = matcher.entry;
            // Holds the rewritten text; every branch below assigns it, and it is compared with
            // content before any write.
            String fixed;
            if (isHtml) {
                parentPrefix(relPath);
                // Top-level pages pass true so that the bootstrap script and a missing charset
                // declaration are added; nested HTML inside them passes false.
                fixed = fixHtml(content, matcher, result, true, relPath, pageUrl);
            }
            else if (isCss) fixed = fixCss(content, matcher, result, relPath, pageUrl);
            else if (isJs) fixed = fixJs(content, matcher, result, relPath, pageUrl);
            else if (isJson) fixed = fixJson(content, matcher, result, relPath, pageUrl);
            else if (isSvg) {
                // SVG：先按 CSS 规则改写 url(...)，再改写 href / xlink:href 属性值。
                String svgFixed = fixCss(content, matcher, result, relPath, pageUrl);
                // Group 1 keeps the attribute name and "=" as written, group 2 is the quote, and
                // the back-reference makes the closing quote match the opening one.
                Matcher sm = srcAttributePattern.matcher(svgFixed);
                // Collects the SVG text with each href value replaced; unmatched stretches are
                // added by appendReplacement and appendTail.
                StringBuffer sb = new StringBuffer();
                // Counts only the values that were actually rewritten, so the logged action
                // reports real changes.
                int svgCount = 0;
                while (sm.find()) {
                    // A null result keeps the whole match unchanged.
                    String target = rewriteUrl(sm.group(3), matcher, result, relPath, pageUrl);
                    String replacement = target == null
                            ? sm.group(0)
                            : sm.group(1) + sm.group(2) + target + sm.group(2);
                    // quoteReplacement stops "$" or "\" in a path from being read as group
                    // references.
                    sm.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                    if (target != null) svgCount++;
                }
                sm.appendTail(sb);
                // One action entry per file, carrying the number of href values changed.
                if (svgCount > 0) addAction(result, "SVG href 本地化 ×" + svgCount);
                fixed = sb.toString();
            } else {
                // .xml / .txt：按 JS 字符串规则处理。
                fixed = fixJs(content, matcher, result, relPath, pageUrl);
            }

            // Spans of encoded text found in the already-rewritten content; each records its
            // offsets in that text plus its decoded value and kind.
            ArrayList<CodecUtils.Span> spans = new ArrayList<>();
            // Shorter texts are not searched for encoded spans at all.
            if (fixed != null && fixed.length() >= 4) {
                // All three searches add to one list, so spans of different encodings can overlap
                // and are sorted and trimmed next.
                CodecUtils.findEncodedSpans(spans, fixed,
                        CodecUtils.Encoding.BASE64, 8);
                CodecUtils.findEncodedSpans(spans, fixed,
                        CodecUtils.Encoding.HEX, 16);
                CodecUtils.findEncodedSpans(spans, fixed,
                        CodecUtils.Encoding.URLENC, 3);
                // 按起点排序并去重叠；之后从前往后替换，累计偏移。
                spans.sort((p, q) -> Integer.compare(p.start, q.start));
                // Keeps a span only if it starts at or after the end of the last kept one.
                // Example: [0,10), [5,12), [10,20) keep [0,10) and [10,20). The sort is stable, so
                // for equal starts the span found first wins (base64, then hex, then URL).
                ArrayList<CodecUtils.Span> kept = new ArrayList<>();
                // End offset of the last kept span; -1 lets the first span through.
                int last = -1;
                for (CodecUtils.Span s : spans) {
                    // Because kept spans never overlap, replacing them left to right with a
                    // running shift stays correct.
                    if (s.start >= last) { kept.add(s); last = s.end; }
                }
                spans = kept;
            }
            // With no spans the text goes on unchanged to the write step.
            if (!spans.isEmpty()) {
                StringBuilder sb = new StringBuilder(fixed);
                // Span offsets refer to the text before any replacement, so shift holds the total
                // length change so far. Example: [4,12) replaced by 12 characters makes shift +4,
                // so a later [20,28) is applied at [24,32).
                int shift = 0, encHits = 0;
                for (CodecUtils.Span s : spans) {
                    // The decoded value is handled like any other URL; null means no local file
                    // matched and the span stays.
                    String target = rewriteUrl(s.decoded.value, matcher, result, relPath, pageUrl);
                    if (target == null) continue;
                    // Skips values that already name the target, e.g. decoded "img/a.png" whose
                    // rewrite is "../img/a.png", so a parameter already pointing at the file is
                    // left alone.
                    if (target.equals(s.decoded.value) || target.endsWith(s.decoded.value)) continue;
                    // 按原编码回写，保持形态可被前端原解码链读回。
                    String reenc;
                    // The kind reported by the decoder picks the matching encoder, so the page's
                    // own decoding still reads the new value.
                    String kind = s.decoded.kind;
                    // URL-safe base64 is selected by passing true.
                    if ("base64url".equals(kind)) reenc = CodecUtils.encodeBase64(target.getBytes(StandardCharsets.UTF_8), true);
                    else if ("hex".equals(kind)) {
                        // Hex output is built by hand from the UTF-8 bytes, two digits per byte.
                        byte[] hb = target.getBytes(StandardCharsets.UTF_8);
                        StringBuilder hs = new StringBuilder(hb.length * 2);
                        // Each byte is split into its high and low four bits; the 0xF mask handles
                        // negative bytes. Example: '/' (0x2F) becomes "2f", since forDigit gives
                        // lower-case letters.
                        for (byte b : hb) { hs.append(Character.forDigit((b >> 4) & 0xF, 16)); hs.append(Character.forDigit(b & 0xF, 16)); }
                        // The hex form is complete once every byte has been turned into its two
                        // digits.
                        reenc = hs.toString();
                    } else if ("url".equals(kind)) {
                        // Form encoding turns spaces into "+" and "/" into "%2F"; UTF-8 is always
                        // available, so the catch only satisfies the checked exception.
                        try { reenc = java.net.URLEncoder.encode(target, "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { reenc = target; }
                    } else reenc = CodecUtils.encodeBase64(target.getBytes(StandardCharsets.UTF_8), false);
                    // An empty encoding or one identical to the original text would change
                    // nothing, so the span is skipped and shift is left as is.
                    if (reenc.isEmpty() || reenc.equals(s.text)) continue;
                    // Shifted span boundaries in the current buffer.
                    int a = s.start + shift, b = s.end + shift;
                    // Drops a span whose shifted range no longer fits the buffer instead of
                    // letting replace throw.
                    if (a < 0 || b > sb.length() || a > b) continue;
                    // Splices the re-encoded text into the current buffer at the shifted position.
                    sb.replace(a, b, reenc);
                    // Net length change of this replacement, applied to every later span.
                    shift += reenc.length() - (s.end - s.start);
                    // Counts only spans that were actually replaced.
                    encHits++;
                }
                // One action entry per file for all re-encoded spans.
                if (encHits > 0) addAction(result, "编码参数本地化 ×" + encHits);
                // The buffer becomes the final text compared against the original below.
                fixed = sb.toString();
            }


            // Unchanged files are never rewritten, which keeps their timestamps and keeps
            // filesChanged a count of real edits.
            if (!fixed.equals(content)) {
                try {
                    // Written back as UTF-8 to the same file; a failed write leaves the original
                    // file in place and is not counted.
                    Files.write(file.toPath(), fixed.getBytes(StandardCharsets.UTF_8));
                    // Raised only after a successful write.
                    result.filesChanged++;
                } catch (Exception ignored) {
                    // 单文件写入失败不影响整站修复。
                }
            }
            // Only files that get this far reach the progress check; a multiple of 5 reached on a
            // skipped file prints nothing.
            done++;
            // Reports every fifth file and the last one.
            if (done % 5 == 0 || done == result.filesScanned) {
                reportProgress(forwarder, "本地智慧：修复文件 " + done + "/" + result.filesScanned);
            }
        }

        // 3) 在整站根目录生成运行时引擎与 mock 资源，并向每个 HTML 注入引擎引用。
        reportProgress(forwarder, "本地智慧：注入离线运行引擎…");
        // Order matters here. The runtime files are written first. Then every HTML file in the
        // list collected before the loop is read back from disk to get the shim tag. Only then
        // does the self-check read the final files. Both the loop and the self-check skip
        // wc-shim.js, so the generated shim, which embeds the whole URL map, is never rewritten
        // or counted.
        injectIndexRuntime(siteDir, matcher, profile);
        // Reuses the list from before the loop, reading each HTML file as the loop left it on
        // disk.
        injectShimIntoAllHtml(siteDir, files);

        // 4) 自检与二次修复：再修一轮残留外链，并统计残留外链与失效本地引用。
        reportProgress(forwarder, "本地智慧：自检并二次修复…");
        // Re-lists the folder itself, so the files just written under _webclone are seen, and
        // overwrites the two leftover counters.
        selfCheckAndRefix(result, siteDir, matcher);

        // 5) 写修复报告（放在 _webclone 内部）。
        try {
            // The folder already exists after injectIndexRuntime; mkdirs here just returns false.
            File runtimeDir = new File(siteDir, "_webclone");
            runtimeDir.mkdirs();
            // The report carries the profile, every counter and the full action log.
            JSONObject report = new JSONObject();
            // The same description that profileSite stored in siteName.
            report.put("profile", profile.describe());
            // Labels of the rules that matched, in rule order.
            report.put("tags", new JSONArray(profile.frameworks));
            report.put("mappingEntries", result.mappingEntries);
            report.put("filesScanned", result.filesScanned);
            report.put("filesChanged", result.filesChanged);
            report.put("totalFixes", result.totalFixes);
            report.put("matchedFuzzy", result.matchedFuzzy);
            report.put("leftoverAbsolute", result.leftoverAbsolute);
            report.put("brokenLocalRefs", result.brokenLocalRefs);
            JSONArray actions = new JSONArray();
            // Actions are copied in the order they were logged.
            for (String action : result.actions) actions.put(action);
            report.put("actions", actions);
            // Indented by two spaces; its name is in the skip lists of the main loop and the
            // self-check, so a later run does not rewrite it.
            writeText(new File(runtimeDir, "local_report.json"), report.toString(2));
        } catch (Exception ignored) {}

        reportProgress(forwarder, "本地智慧优化完成");
        // Returned even when writing the report failed, since that failure is swallowed.
        return result;
    }

    /** 轻量轻扫：只读前 300000 字节做特征探测，避免对超大文件做重活。 */
    private static SiteAnalyzer.Profile profileSite(Result result, File siteDir) {
        // 调用说明：生成站点画像标签，用于报告与运行时标志。
        Object[] rules = SiteAnalyzer.FRAMEWORK_RULES;
        // Starts with no tags and all flags false; only rules that match set anything.
        SiteAnalyzer.Profile profile = new SiteAnalyzer.Profile();
        ArrayList<File> files = new ArrayList<>();
        // Uses SiteAnalyzer's own file walk rather than collectFiles in this class.
        SiteAnalyzer.collectFiles(siteDir, files);
        // Patterns and RULE_LABELS are parallel arrays: index i of each describes the same rule.
        Pattern[] patterns = SiteAnalyzer.RULE_PATTERNS;
        // Per-rule hit counts, capped at 2; only whether a count is above zero is used later.
        int[] seen = new int[patterns.length];
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            // Generated files are left out so that the map embedded in the shim cannot trigger
            // rules.
            if (name.equals("webclone_manifest.json") || name.equals("wc-shim.js")) continue;
            // Also reads ".map" files, which the fix loop does not handle.
            if (!(name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".css")
                    || name.endsWith(".js") || name.endsWith(".mjs") || name.endsWith(".json")
                    || name.endsWith(".svg") || name.endsWith(".xml") || name.endsWith(".txt")
                    || name.endsWith(".webmanifest") || name.endsWith(".map"))) continue;
            String content;
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                // Decodes at most the first 300000 bytes; a multi-byte character cut at that limit
                // decodes to a replacement character.
                content = new String(data, 0, Math.min(data.length, 300000), StandardCharsets.UTF_8);
            } catch (Exception e) { continue; }
            for (int i = 0; i < patterns.length; i++) {
                // A rule already seen in two files is not tested again, so large sites do not
                // rerun every pattern on every file.
                if (seen[i] >= 2) continue;
                // find() matches anywhere in the text, so one occurrence in one file is enough to
                // tag the site.
                if (patterns[i].matcher(content).find()) seen[i]++;
            }
        }
        for (int i = 0; i < patterns.length; i++) {
            // A rule that never matched adds neither a label nor a flag.
            if (seen[i] == 0) continue;
            // meta[0] is the key used in the switch; meta[1], when present, is the label shown to
            // the user.
            String[] meta = SiteAnalyzer.RULE_LABELS[i];
            String key = meta[0];
            // Falls back to the key when a rule has no separate label.
            profile.frameworks.add(meta.length > 1 ? meta[1] : key);
            // Only these six keys set profile flags; any other key just adds its label.
            switch (key) {
                case "spa": profile.isSpa = true; break;
                case "api": profile.usesApi = true; break;
                case "nextjs": profile.usesNextJs = true; break;
                case "vue": profile.usesVue = true; break;
                case "react": profile.usesReact = true; break;
                case "jquery": profile.usesJquery = true; break;
                default: break;
            }
        }
        // Summary and report show this description instead of the default name.
        result.siteName = profile.describe();
        return profile;
    }

    /** Recursively collect all files under root. */
    public static void collectFiles(File root, ArrayList<File> out) {
        // 调用说明：递归收集本地站点内的文件。
        File[] children = root.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and then nothing is
        // added.
        if (children == null) return;
        for (File child : children) {
            // Depth-first; order within a directory follows listFiles, which promises no
            // particular order.
            if (child.isDirectory()) {
                collectFiles(child, out);
            } else if (child.isFile()) {
                out.add(child);
            }
        }
    }

    // ======================= 修复核心 =======================

    /** 针对 HTML：改写属性 URL、脚本/样式内联资源、srcdoc/noscript/template、meta refresh，并注入运行时。 */
    public static String fixHtml(String html, UrlMatcher matcher, Result result, boolean injectRuntime, String selfPath, String pageUrl) {
        // Parses the whole page into a document; everything below edits this tree and serializes
        // it at the end.
        Document doc = Jsoup.parse(html);

        // integrity / crossorigin / nonce：本地改路径后可能对不上 → 一律移除。
        for (Element el : doc.select("[integrity], [crossorigin], [nonce]")) {
            el.removeAttr("integrity");
            el.removeAttr("crossorigin");
            el.removeAttr("nonce");
            // One action entry per element, so a page with many scripts logs many entries.
            addAction(result, "移除 integrity/crossorigin/nonce");
        }

        // 移除 <meta http-equiv="Content-Security-Policy"> 和普通 meta CSP，防脚本改写被拦。
        for (Element meta : doc.select("meta[http-equiv]")) {
            // Matching by substring also catches variants such as
            // "Content-Security-Policy-Report-Only".
            String httpEquiv = meta.attr("http-equiv").toLowerCase(Locale.ROOT);
            if (httpEquiv.contains("security-policy") || httpEquiv.contains("content-security")) {
                // Removing the policy lets the injected inline scripts and rewritten local URLs
                // load.
                meta.remove();
                addAction(result, "移除 CSP meta 声明");
            }
        }

        // 移除 module / text/javascript / application/javascript 这几种 script type 声明。
        for (Element script : doc.select("script[type]")) {
            // Trimmed and lower-cased, so " Module " counts as "module".
            String type = script.attr("type").trim().toLowerCase(Locale.ROOT);
            if (type.equals("module") || type.equals("text/javascript") || type.equals("application/javascript")) {
                script.removeAttr("type");
                addAction(result, "移除 script[type]");
            }
        }

        // 移除 base[href]，保持相对路径按文件自身位置解析。
        doc.select("base[href]").remove();

        // meta charset：统一改为 UTF-8。
        for (Element meta : doc.select("meta[charset]")) {
            // The file is written back as UTF-8, so every declared charset is set to match.
            meta.attr("charset", "UTF-8");
        }
        // meta http-equiv="content-type" charset：同样统一。
        for (Element meta : doc.select("meta[http-equiv=content-type]")) {
            // Reads the existing value so that any type and other parameters around the charset
            // are kept.
            String content = meta.attr("content");
            // Case-insensitive and dot-all. Example: "text/html; charset=gbk" becomes "text/html;
            // charset=UTF-8", while "text/html" becomes "text/html; charset=UTF-8" through the
            // else branch.
            if (content.matches("(?is).*charset\\s*=.*")) {
                content = content.replaceAll("(?is)charset\\s*=\\s*[^;\\s]+", "charset=UTF-8");
            } else {
                content = content + "; charset=UTF-8";
            }
            // The edited value replaces the attribute even when only a suffix was added.
            meta.attr("content", content);
        }
        // 若源站未声明 charset，补一个 <meta charset="UTF-8">（仅顶层页面；srcdoc / noscript / template 的递归不补）。
        if (injectRuntime && doc.select("meta[charset], meta[http-equiv=content-type]").isEmpty()) {
            // Jsoup.parse always creates a head, so the fallback below applies only to unusual
            // trees.
            Element head = doc.selectFirst("head");
            if (head != null) head.prepend("<meta charset=\"UTF-8\">");
            else doc.prepend("<meta charset=\"UTF-8\">");
            // Logged once per page that had no charset declaration.
            addAction(result, "补充 charset 声明");
        }

        // value 仅当值本身像 URL 或资源路径时才改写；
        // 普通文本框输入值不应被误判后改写。
        for (String attr : URL_ATTRIBUTES) {
            // Each attribute is selected on its own, so an element with both src and data-src is
            // handled twice, once per attribute.
            for (Element element : doc.select("[" + attr + "]")) {
                String value = element.attr(attr);
                // Empty values are skipped because there is nothing to resolve.
                if (value.isEmpty()) continue;
                // srcset-style lists are read as candidates: a URL runs up to whitespace (commas
                // inside it, as in a data URI, belong to it; trailing ones end the candidate), and
                // its descriptors run up to the next comma. Descriptors are kept and separators
                // come out as ", ". Example: "a.jpg 1x,b.jpg 2x" becomes "<a> 1x, <b> 2x", with
                // each URL rewritten only when it matches; with no match the value stays as it is.
                if (attr.equals("srcset") || attr.equals("data-srcset") || attr.equals("data-bgset")) {
                    StringBuilder sb = new StringBuilder();
                    boolean rewritten = false;
                    Matcher candidate = srcsetCandidatePattern.matcher(value);
                    while (candidate.find()) {
                        String url = candidate.group(1);
                        // Trimmed, so "  2x" is written back as " 2x" after the single space added
                        // below.
                        String descriptor = candidate.group(2) == null ? "" : candidate.group(2).trim();
                        String target = rewriteUrl(url, matcher, result, selfPath, pageUrl);
                        // One rewritten candidate is enough for the whole rebuilt list to replace
                        // the attribute.
                        if (target != null) rewritten = true;
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(target == null ? url : target);
                        if (!descriptor.isEmpty()) sb.append(' ').append(descriptor);
                    }
                    if (rewritten) element.attr(attr, sb.toString());
                } else if ((attr.equals("data-bg") || attr.equals("data-background")) && value.contains("url(")) {
                    // A value containing url(...) is handled with the CSS rules; the same
                    // attributes without it fall through to the single-URL rewrite below.
                    element.attr(attr, fixCss(value, matcher, result, selfPath, pageUrl));
                } else if (attr.equals("value")) {
                    // Form values are rewritten only when they look like a path or URL, so
                    // ordinary text such as "hello" stays.
                    if (looksLikeLocalPath(value)) {
                        fixHtmlAttribute(element, attr, value, matcher, result, selfPath, pageUrl);
                    }
                    // else keep original value untouched
                } else {
                    // Any other listed attribute is treated as one URL.
                    fixHtmlAttribute(element, attr, value, matcher, result, selfPath, pageUrl);
                }
            }
        }
        // on* 事件处理器里的 URL → JS 规则。
        for (Element element : doc.getAllElements()) {
            // Checks every attribute of every element, not only the URL_ATTRIBUTES list.
            for (Attribute attr : element.attributes()) {
                String key = attr.getKey();
                // Both JS patterns need a "/", so handler code without one cannot match and is
                // skipped.
                if (!key.startsWith("on") || !attr.getValue().contains("/")) continue;
                String original = attr.getValue();
                String fixed = fixJs(original, matcher, result, selfPath, pageUrl);
                // An action is logged for each handler that actually changed.
                if (!fixed.equals(original)) { attr.setValue(fixed); addAction(result, "on事件 URL 本地化"); }
            }
        }
        // style 属性 / <style> 块里的 url() / @import → fixCss。
        for (Element element : doc.select("[style]")) {
            // Inline style goes through the same CSS rules as style blocks and stylesheets.
            String fixed = fixCss(element.attr("style"), matcher, result, selfPath, pageUrl);
            // The attribute is set again only if the CSS pass changed it.
            if (!fixed.equals(element.attr("style"))) {
                element.attr("style", fixed);
            }
        }
        for (Element element : doc.select("style")) {
            // data() gives the raw text of the style block without entity decoding.
            String content = element.data();
            // Same CSS rules as a standalone stylesheet, with this page's path and URL as the
            // base.
            String fixed = fixCss(content, matcher, result, selfPath, pageUrl);
            if (!fixed.equals(content)) {
                // The old content is cleared and the new text appended in its place.
                element.empty().append(fixed);
            }
        }
        // script 内联块：textContent 里 URL → JS 规则；JSON / importmap 类型走 JSON 规则。
        for (Element element : doc.select("script")) {
            // Raw script text; external scripts with only a src have none and are skipped below.
            String content = element.data();
            // Only inline blocks carry text to rewrite.
            if (content == null || content.isEmpty()) continue;
            String type = element.attr("type").trim().toLowerCase(Locale.ROOT);
            String fixed;
            // Any type containing "json" (such as application/ld+json) or an import map uses the
            // JSON rules; classic and former module scripts use the JS rules.
            if (type.contains("json") || type.equals("importmap")) {
                fixed = fixJson(content, matcher, result, selfPath, pageUrl);
            } else {
                fixed = fixJs(content, matcher, result, selfPath, pageUrl);
            }
            // The block is replaced only when some URL was rewritten.
            if (!fixed.equals(content)) {
                element.empty().append(fixed);
            }
        }
        // iframe srcdoc：是一段完整 HTML 字符串，递归改写后回写。
        for (Element element : doc.select("iframe[srcdoc]")) {
            // The attribute holds a whole HTML document as text.
            String srcdoc = element.attr("srcdoc");
            if (!srcdoc.isEmpty()) {
                // Recurses with false so that the nested document gets neither a bootstrap nor a
                // charset meta; selfPath and pageUrl stay the parent's, so its links resolve like
                // the page's own.
                String fixed = fixHtml(srcdoc, matcher, result, false, selfPath, pageUrl);
                element.attr("srcdoc", fixed);
            }
        }
        // <noscript> 与 <template>：作为可渲染内容，递归改写其内部 HTML。
        for (Element element : doc.select("noscript, template")) {
            // Inner HTML of the element, re-parsed by the recursive call.
            String content = element.html();
            // Only content that contains a tag is re-parsed; plain text is left alone.
            if (!content.isEmpty() && content.contains("<")) {
                // Same nested rules as srcdoc: no runtime, no charset, and the parent page as the
                // base.
                String fixed = fixHtml(content, matcher, result, false, selfPath, pageUrl);
                element.html(fixed);
            }
        }
        // <meta http-equiv="refresh" content="5; url=...">
        for (Element element : doc.select("meta[http-equiv=refresh]")) {
            // The content attribute holds the delay and the target, e.g. "5; url=/next.html".
            String content = element.attr("content");
            // Group 1 runs from after "url=" and an optional quote up to a quote, ";" or the end.
            Matcher m = metaRefreshPattern.matcher(content);
            // Only the first url= in the value is considered.
            if (m.find()) {
                String target = rewriteUrl(m.group(1), matcher, result, selfPath, pageUrl);
                if (target != null) {
                    // Splices the new target in at the group's offsets, so the delay and
                    // everything around it stay. Example: "5; url=/next.html" becomes "5;
                    // url=next.html" for a root-level page that maps to next.html.
                    String fixed = content.substring(0, m.start(1)) + target + content.substring(m.end(1));
                    element.attr("content", fixed);
                    addAction(result, "meta refresh 本地化");
                }
            }
        }
        // Service Worker 注册 → 禁用。
        Matcher swMatcher = serviceWorkerPattern.matcher(doc.html());
        // The search runs over the serialized page, so a registration in a script, an attribute or
        // text all count.
        if (swMatcher.find()) {
            // Every registration call up to the first ";" is replaced by a comment.
            String disabled = swMatcher.replaceAll("/* service worker 已在本地克隆中禁用 */");
            // Re-parsing the edited text replaces the tree; all earlier edits survive because they
            // were already in the serialized HTML.
            doc = Jsoup.parse(disabled);
            // Logged once per page, however many calls were replaced.
            addAction(result, "禁用 Service Worker");
        }

        // Only top-level pages get the bootstrap; nested srcdoc, noscript and template content
        // does not.
        if (injectRuntime) {
            // Jsoup.parse always creates a head, so in practice the bootstrap is added to every
            // top-level page.
            Element head = doc.selectFirst("head");
            if (head != null) {
                // 运行时再屏蔽一道 SW 注册，并让 pushState / replaceState 抛错时静默。
                String bootstrap = "(function(){try{"
                        + "window.__WEBCLONE_LOCAL__=true;"
                        + "if(navigator.serviceWorker){Object.defineProperty(navigator,'serviceWorker',{value:{"
                        + "register:function(){return Promise.reject(new Error('local'))},"
                        + "getRegistration:function(){return Promise.resolve(null)},"
                        + "getRegistrations:function(){return Promise.resolve([])},"
                        + "addEventListener:function(){},removeEventListener:function(){}"
                        + "},configurable:true});}"
                        + "var ps=history.pushState,rs=history.replaceState;"
                        + "history.pushState=function(){try{return ps.apply(this,arguments)}catch(e){}};"
                        + "history.replaceState=function(){try{return rs.apply(this,arguments)}catch(e){}};"
                        + "}catch(e){}})();";
                // Prepended, so it runs before the page's own head scripts; injectShim later
                // prepends the shim tag before it.
                head.prepend("<script>" + bootstrap + "</script>");
                // One action entry per top-level page.
                addAction(result, "注入本地运行补丁");
            }
        }
        // Serializes the tree back to text; the caller compares this with the input to decide
        // whether to write.
        return doc.html();
    }

    /** URL-bearing HTML attributes to rewrite. */
    public static final String[] URL_ATTRIBUTES = {
            "href", "src", "data", "poster", "srcset", "action", "formaction",
            "background", "cite", "longdesc", "xlink:href", "ping", "manifest",
            "icon", "lowsrc", "dynsrc", "archive", "codebase", "classid", "profile",
            "usemap", "itemid", "value",
            "data-src", "data-href", "data-original", "data-lazy-src", "data-url",
            "data-echo", "data-actualsrc", "data-lazy", "data-source", "data-bg",
            "data-image", "data-srcset", "data-background", "data-thumb",
            "data-full", "data-original-src", "data-file", "data-link",
            "data-lazyload", "data-echo-src", "data-src-desktop", "data-src-mobile",
            "data-bgset", "data-hires", "data-retina", "data-fullsrc",
            "data-webp", "data-avif", "data-cdn", "data-preview", "data-video",
            "data-audio", "data-media", "data-remote-src",
    };

    /** 针对 JS 文件：改写字符串字面量里的 URL（引号、模板字符串等形式）。 */
    public static String fixJs(String js, UrlMatcher matcher, Result result, String selfPath, String pageUrl) {
        // 普通引号字符串。
        Matcher m = jsUrlPattern.matcher(js);
        // First pass: a quoted string that is an absolute, protocol-relative or root-relative URL.
        // The back-reference requires the closing quote to equal the opening one. "/(?!/)" leaves
        // "//host" to the first alternative, and a lone "/" (a separator, not a path) is not
        // matched. A rewritten value keeps its own quote character.
        StringBuffer w1 = new StringBuffer();
        // Counts the rewritten quoted strings for the one action entry of this pass.
        int count = 0;
        while (m.find()) {
            // Group 2 is the string body without its quotes.
            String target = rewriteUrl(m.group(2), matcher, result, selfPath, pageUrl);
            String replacement;
            if (target != null) {
                // Group 1 is the original quote character, put back on both sides.
                replacement = m.group(1) + target + m.group(1);
                count++;
            } else {
                // Unmatched strings are copied exactly, quotes included.
                replacement = m.group(0);
            }
            // quoteReplacement keeps "$" and "\" in a path literal.
            m.appendReplacement(w1, Matcher.quoteReplacement(replacement));
        }
        // Appends the text after the last quoted string.
        m.appendTail(w1);
        // One action entry per call, carrying the number of strings rewritten.
        if (count > 0) addAction(result, "JS URL 本地化 ×" + count);
        // The second pass works on the output of the first.
        String js2 = w1.toString();
        // 反引号字符串（无 ${ 插值）。
        Matcher t = templateLiteralPattern.matcher(js2);
        // Collects the text of the second pass.
        StringBuffer w2 = new StringBuffer();
        // Counts only the template literals that were rewritten.
        int tcount = 0;
        // The body class excludes both the backtick and "$", so any literal that contains "$"
        // never matches.
        while (t.find()) {
            String inner = t.group(2);
            if (inner.contains("${")) {
                t.appendReplacement(w2, Matcher.quoteReplacement(t.group(0)));
                continue;
            }
            // Same resolution as for quoted strings, with this file's path and URL.
            String target = rewriteUrl(inner, matcher, result, selfPath, pageUrl);
            String replacement;
            if (target != null) {
                // Rewritten literals always use backticks, as they did originally.
                replacement = "`" + target + "`";
                tcount++;
            } else {
                replacement = t.group(0);
            }
            t.appendReplacement(w2, Matcher.quoteReplacement(replacement));
        }
        // Adds the text after the last template literal.
        t.appendTail(w2);
        // Logged only when at least one literal changed.
        if (tcount > 0) addAction(result, "JS 模板字符串 URL 本地化 ×" + tcount);
        // Returns the text after both passes.
        return w2.toString();
    }

    /** 针对 JSON 文件：遍历字符串值，若像 URL 或路径则改写。 */
    public static String fixJson(String json, UrlMatcher matcher, Result result, String selfPath, String pageUrl) {
        // Matches every string token, object keys included; keys such as "name" fail
        // looksLikeLocalPath and stay.
        Matcher m = jsonStringPattern.matcher(json);
        // Collects the JSON text with only path-like strings replaced.
        StringBuffer sb = new StringBuffer();
        // Counts both root values cleared and paths rewritten.
        int count = 0;
        while (m.find()) {
            // Group 1 is the token body with its escapes still in place.
            String raw = m.group(1);
            // Escapes are decoded first, so "\/img\/a.png" is tested as "/img/a.png".
            String unescaped = raw != null ? unescapeJson(raw) : null;
            // Values that are not path-like are copied exactly, escapes included.
            if (!looksLikeLocalPath(unescaped)) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
                continue;
            }
            // 值（去掉结尾 /）正好是站点根（allowedBases 之一）时清空为空字符串。
            boolean atRoot;
            if (unescaped == null) {
                atRoot = false;
            } else {
                // Whitespace around the value is ignored for the root test.
                String base = unescaped.trim();
                // Removes one trailing "/", so a base and the same base followed by "/" both count
                // as the root.
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                // The root is compared by exact membership, not by prefix.
                atRoot = matcher.allowedBases.contains(base);
            }
            String replacement;
            if (atRoot) {
                // Replaces the whole quoted token with an empty JSON string.
                replacement = "\"\"";
            } else {
                String target = rewriteUrl(unescaped, matcher, result, selfPath, pageUrl);
                // No match, or a match that changes nothing, keeps the original token untouched.
                if (target == null || target.equals(unescaped)) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
                    continue;
                }
                // jsonEscape returns the value with its surrounding quotes, so it replaces the
                // whole token.
                replacement = jsonEscape(target);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            count++;
        }
        m.appendTail(sb);
        // One action entry per call, carrying the number of tokens changed.
        if (count > 0) addAction(result, "JSON URL 本地化 ×" + count);
        return sb.toString();
    }

    /** Decides whether an arbitrary string looks like a URL or a static-resource path. */
    public static boolean looksLikeLocalPath(String value) {
        // Null or empty text is never treated as a path.
        if (value == null || value.isEmpty()) return false;
        // The checks below use the trimmed value.
        String value2 = value.trim();
        // A lone "/" or a single character is too short to be a useful path.
        if (value2.equals("/") || value2.length() < 2) return false;
        // Lower-cased only for the prefix tests; the extension test below is already
        // case-insensitive.
        String lower = value2.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("//")
                || lower.startsWith("www.") || lower.startsWith("./") || lower.startsWith("../")) return true;
        // A leading "/" counts only without spaces: "/api/list" passes, "/a b" does not.
        if (lower.startsWith("/") && !lower.contains(" ")) return true;
        // Any other value containing a space is treated as prose.
        if (value2.contains(" ")) return false;
        // Whole-string match of a bare file name with a known extension, e.g. "logo.png";
        // otherwise text with a "/" after the first character, up to 300 characters, e.g. "img/a",
        // also counts.
        return value2.matches("(?i)^[\\w./-]+\\.(css|js|mjs|json|png|jpe?g|gif|webp|svg|bmp|ico|avif|woff2?|ttf|otf|eot|mp3|mp4|webm|html?)$")
                || (value2.indexOf('/') > 0 && value2.length() <= 300);
    }

    /** 改写 href/src 等单值属性 URL。 */
    public static void fixHtmlAttribute(Element element, String attr, String value, UrlMatcher matcher, Result result, String selfPath, String pageUrl) {
        // Returns null when nothing local matches, and then the attribute stays.
        String fixed = rewriteUrl(value, matcher, result, selfPath, pageUrl);
        // The attribute is set, and logged, only when the value really changes.
        if (fixed != null && !fixed.equals(value)) {
            element.attr(attr, fixed);
            // One action entry per changed attribute.
            addAction(result, "HTML " + attr + " 本地化");
        }
    }

    /**
     * 改写单个 URL。匹配引擎找到对应本地文件 → 返回相对当前文件的路径；否则返回 null（保持原样）。
     */
    public static String rewriteUrl(String url, UrlMatcher matcher, Result result, String selfPath, String pageUrl) {
        // Null input means nothing to rewrite.
        if (url == null) return null;
        // 先拆出 #fragment，改写后接回。
        int hashIdx = url.indexOf('#');
        String origFragment = (hashIdx >= 0 && hashIdx < url.length() - 1)
                ? url.substring(hashIdx) : "";
        // The trimmed value, fragment included, is what gets resolved and matched.
        String value = url.trim();
        // Null means "leave as is". It is returned for blank values, for schemes that
        // UrlMatcher.isIgnorableUrl reports, when resolution against pageUrl fails, and when no
        // local file matches.
        if (value.isEmpty() || UrlMatcher.isIgnorableUrl(value)) return null;
        // 用页面自身 URL 做相对解析基准，解出绝对 URL 再交匹配引擎。
        String resolved = UrlMatcher.resolveUrl(pageUrl, value);
        // A failed resolution counts as no match.
        if (resolved == null) return null;
        // selfPath lets the matcher take the referring file into account.
        UrlMatcher.Match match = matcher.match(resolved, selfPath);
        // No local file matches, so the caller keeps the original text.
        if (match == null) return null;
        // Scores below 100 are counted as fuzzy hits for the summary.
        if (match.score < 100) result.matchedFuzzy++;
        // Relative to the referring file. Example: selfPath "sub/page.html" and match "img/a.png"
        // give "../img/a.png", and with the fragment "../img/a.png#top".
        String relative = relativePath(selfPath, match.path);
        return relative + origFragment;
    }

    /** Relative path from {@code fromFile} to {@code toFile} (both relative to site root). */
    public static String relativePath(String fromFile, String toFile) {
        // Both inputs are root-relative paths with "/" separators.
        try {
            Path from = Paths.get(fromFile);
            // A file at the site root has no parent, so the empty path is used as its directory.
            Path fromDir = from.getParent();
            if (fromDir == null) fromDir = Paths.get("");
            Path to = Paths.get(toFile);
            // Separators are turned back into "/" so that the result is a URL path on every
            // platform. Example: from "a/b/c.html" to "a/d.css" gives "../d.css".
            String relative = fromDir.relativize(to).toString().replace(File.separatorChar, '/');
            // An empty result, when the target is the source's own directory, becomes "." so that
            // the link is not blank.
            return relative.isEmpty() ? "." : relative;
        } catch (Exception ignored) {
            // If the paths cannot be related, the root-relative target is returned unchanged.
            return toFile;
        }
    }

    /** 通用：对一段文本里匹配 pattern 的每个 url（捕获组 1）改写，命中数记入 tag 动作。 */
    public static String rewriteWithPattern(String content, Pattern pattern, UrlMatcher matcher, Result result, String selfPath, String pageUrl, String tag) {
        // The pattern must capture the URL in group 1.
        Matcher m = pattern.matcher(content);
        // Collects the content with each rewritten match spliced in.
        StringBuffer sb = new StringBuffer();
        // Counts matches that were rewritten, for the action entry.
        int count = 0;
        while (m.find()) {
            // Group 1 is trimmed before resolving; the trimmed text is also what is searched for
            // inside the match.
            String original = m.group(1).trim();
            String target = rewriteUrl(original, matcher, result, selfPath, pageUrl);
            String replacement;
            if (target != null) {
                // Replaces the URL inside the matched text, so url(, quotes and spacing stay as
                // written. Example: url( "/a.png" ) becomes url( "a.png" ) for a root-level file.
                replacement = m.group(0).replace(original, target);
                count++;
            } else {
                // Matches without a local file are copied unchanged.
                replacement = m.group(0);
            }
            // quoteReplacement keeps "$" and "\" in paths literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        String out = sb.toString();
        // The tag becomes the action text, followed by the count.
        if (count > 0) addAction(result, tag + " ×" + count);
        return out;
    }

    /** 针对 CSS：改写 url(...)、@import，并去除 source map。 */
    public static String fixCss(String css, UrlMatcher matcher, Result result, String selfPath, String pageUrl) {
        // url(...) references go first, which also covers @import url("..."), image-set and font
        // sources.
        String c = rewriteWithPattern(css, cssUrlPattern, matcher, result, selfPath, pageUrl, "CSS url() 本地化");
        // Then quoted @import forms; after this, only the block-comment form of source map is
        // removed, and a "//# sourceMappingURL=" line comment is not matched.
        c = rewriteWithPattern(c, cssImportPattern, matcher, result, selfPath, pageUrl, "CSS @import 本地化");
        // image-set 等表达式里的 url() 也由 cssUrlPattern 覆盖。
        // source map 注释 → 去除。
        c = sourceMapPattern.matcher(c).replaceAll("/* source map 已在本地克隆中移除 */");
        // Returns the CSS with both patterns applied and block source-map comments replaced.
        return c;
    }

    /** 给定内层页面路径（相对站点根，如 "sub/page2.html" 或 "index.html"），算出从该内层页面返回站点根的相对前缀。 */
    public static String parentPrefix(String entryRel) {
        // Works on "/" separators, as produced by relativePathOf.
        int slash = entryRel.lastIndexOf('/');
        // A root-level page needs no prefix.
        if (slash < 0) return "";                  // index.html 在根，已在根
        String dir = entryRel.substring(0, slash);
        // A leading "/" leaves an empty directory part, which also yields no prefix.
        if (dir.isEmpty()) return "";
        StringBuilder up = new StringBuilder();
        // One "../" per non-empty directory segment: "a/b/c.html" gives "../../", and empty
        // segments from "//" are ignored.
        for (String part : dir.split("/")) if (!part.isEmpty()) up.append("../");
        return up.toString();                      // "sub/page2.html" → "../"
    }

    // ======================= 运行时引擎 + 索引生成 =======================

    /**
     * 生成离线运行引擎：在整站根目录写出 _webclone/wc-shim.js（智能映射 + 站点前缀 + FLAGS），
     * 以及供运行时兜底用的 mock-object.json / mock-array.json。
     */
    private static void injectIndexRuntime(File siteDir, UrlMatcher matcher, SiteAnalyzer.Profile profile) {
        // Same runtime folder that the report is written into.
        File runtimeDir = new File(siteDir, "_webclone");
        runtimeDir.mkdirs();
        // The file name is on the skip lists of the fix loop and the self-check, so its embedded
        // map is never rewritten or counted.
        File shim = new File(runtimeDir, "wc-shim.js");
        // The page-side lookup tries several spellings of each URL against this map (raw, absolute
        // with and without "#", pathname with and without leading "/", decoded) and joins a hit to
        // the site root taken from data-wc-root.
        String lookup = matcher.lookupJson.toString();
        // The allowed site bases as a JSON array, placed in the shim's ORI variable.
        String allowed = new JSONArray(matcher.allowedBases).toString();
        // 向注入的运行时(SHIM_TEMPLATE)暴露本地画像标志，供运行期行为自适应。
        String flagsJs;
        // Profile flags as a JSON object, readable in the page through window.__WC_FLAGS__.
        try {
            flagsJs = new JSONObject()
                    .put("spa", profile.isSpa)
                    .put("api", profile.usesApi)
                    .put("jquery", profile.usesJquery)
                    .put("nextjs", profile.usesNextJs)
                    .put("vue", profile.usesVue)
                    .put("react", profile.usesReact)
                    .toString();
        } catch (Exception ignored) {
            // If building the object throws, the page gets an empty object, so every flag reads as
            // undefined.
            flagsJs = "{}";
        }
        // 只替换 var 声明行里的占位符；window.__WC_MAP__ / window.__WC_FLAGS__ 这些全局名保持原样。
        String shimContent = SHIM_TEMPLATE.replace(
                "var MAP=__WC_MAP__, ORI=__WC_ORIGINS__, FLAGS=__WC_FLAGS__;",
                "var MAP=" + lookup + ", ORI=" + allowed + ", FLAGS=" + flagsJs + ";");
        // Written as UTF-8, creating the folder if needed.
        writeText(shim, shimContent);
        // 预建数据 mock：运行时把无法映射到本地的远程请求落到这两个文件。
        writeText(new File(runtimeDir, "mock-object.json"), "{}");
        writeText(new File(runtimeDir, "mock-array.json"), "[]");
    }

    /** 把运行时引擎注入到给定文件列表中每一个 HTML 的 <head> 里。
     *  注入点叫 data-wc-root="相对前缀"：引擎取 document.baseURI 与该前缀结合算出站点根，
     *  从而不同层级的页面都能定位到 _webclone 下的资源。*/
    private static void injectShimIntoAllHtml(File siteDir, ArrayList<File> files) {
        // Only HTML files from the given list are handled; each is read back from disk after the
        // main loop has written it.
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            // Other file types are skipped without reading.
            if (!(name.endsWith(".html") || name.endsWith(".htm"))) continue;
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                String content = new String(data, StandardCharsets.UTF_8);
                // The page's own path decides how many "../" lead back to the site root.
                String selfPath = relativePathOf(siteDir, file);
                String updated = injectShim(content, selfPath);
                // Pages that already have the shim come back unchanged and are not written again.
                if (!updated.equals(content)) {
                    // Written back as UTF-8; failures for one page are swallowed and the rest
                    // continue.
                    Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {}
        }
    }

    /** 单个 HTML 注入：在其 <head> 注入 shim 引用（已注入则跳过）。*/
    public static String injectShim(String html, String selfPath) {
        // Parsed afresh from the text on disk.
        Document doc = Jsoup.parse(html);
        // 该页 html 根元素的站点根相对前缀（顶层页 "./"，内层页 "../" 等）。
        Element htmlEl = doc.selectFirst("html");
        // Jsoup.parse creates an html element, so this fallback only covers unusual trees.
        if (htmlEl == null) htmlEl = doc.appendElement("html");
        // Example: "sub/page.html" gives "../", so the root marker is "../" and the script src is
        // "../_webclone/wc-shim.js"; a root page gets "./" and "_webclone/wc-shim.js".
        String prefix = parentPrefix(selfPath);
        // The shim reads this marker and resolves it against document.baseURI to find the site
        // root.
        htmlEl.attr("data-wc-root", prefix.isEmpty() ? "./" : prefix);

        String shimRel = prefix.isEmpty() ? "_webclone/wc-shim.js" : prefix + "_webclone/wc-shim.js";
        // Detects an earlier injection by "wc-shim.js" in any script src; the original text is
        // returned, so the marker set above is dropped on a repeat run.
        if (!doc.select("script[src*='wc-shim.js']").isEmpty()) {
            return html;                 // 已注入过
        }
        Element head = doc.selectFirst("head");
        if (head == null) head = doc.appendElement("head");
        // Prepended, so the shim is the first script in the head and hooks the browser APIs before
        // any page script runs.
        head.prepend("<script src=\"" + shimRel + "\"></script>");
        // The serialized page, compared by the caller to decide whether to write.
        return doc.html();
    }

    /**
     * The runtime engine, emitted as JS. Prepended to each page's head.
     * It carries no site-specific rules — only the embedded relative-path map.
     * Side effect: hooks fetch / XHR / WebSocket / EventSource / element URL
     * attributes so loads resolving to local files are redirected to them.
     *
     * Filled in at write time: __WC_MAP__ (path/url → relative path map),
     * __WC_ORIGINS__ (allowed site prefixes), __WC_FLAGS__ (profile flags).
     */
    private static final String SHIM_TEMPLATE = "/* WebClone 本地智慧运行时引擎 */\n" +
            "(function(){\n" +
            "try{\n" +
            // 站点根：<html> 上的 data-wc-root 是相对前缀，与 document.baseURI 相结合。
            "var DE=document.documentElement||{},\n" +
            "    rootRel=(DE.getAttribute&&DE.getAttribute('data-wc-root'))||'./',\n" +
            "    ROOT=new URL(rootRel,document.baseURI).href;\n" +
            "if(ROOT.charAt(ROOT.length-1)!=='/') ROOT+='/';\n" +
            // MAP：URL/路径 → 站内相对路径。
            "var MAP=__WC_MAP__, ORI=__WC_ORIGINS__, FLAGS=__WC_FLAGS__;\n" +
            "window.__WC_ROOT__=ROOT; window.__WC_MAP__=MAP; window.__WC_FLAGS__=FLAGS;\n" +
            "function cf(u){var i=u.indexOf('#');return i<0?u:u.substring(0,i);}\n" +
            "function find(u){\n" +
            "  if(!u||typeof u!=='string') return null;\n" +
            "  try{\n" +
            "    var raw=cf(u).trim();\n" +
            "    if(!raw||raw.charAt(0)==='#') return null;\n" +
            "    var a=new URL(raw,document.baseURI);\n" +
            "    if(a.protocol==='file:'&&raw.charAt(0)!=='/') return null;\n" +  // file 下的相对路径先拒
            "    var bare=cf(a.href).split('?')[0];\n" +  // 去掉 # 与 ? 的绝对键
            // 原值、href、href去#、原值去query、basePath、pathname+search、pathname、去/起始、解码——全部候选。
            "    var keys=[raw, a.href, cf(a.href), raw.split('?')[0], bare,\n" +
            "              a.pathname+a.search, a.pathname, a.pathname.replace(/^\\//,''),\n" +
            "              decodeURIComponent(a.pathname.replace(/^\\//,''))];\n" +
            "    for(var i=0;i<keys.length;i++){var v=MAP[keys[i]];if(v) return ROOT+v;}\n" +
            "    /* 相对引用：以站点根为基准再解析一次 */\n" +
            "    if(a.protocol==='file:'){\n" +
            "      var b=new URL(raw,ROOT), rel=b.href.substring(ROOT.length),\n" +
            "          drel=decodeURIComponent(rel);\n" +
            "      var rk=[rel,'/'+rel,drel,'/'+drel];\n" +
            "      for(var j=0;j<rk.length;j++){var v2=MAP[rk[j]];if(v2) return ROOT+v2;}\n" +
            "    }\n" +
            "  }catch(e){}\n" +
            "  return null;\n" +
            "}\n" +
            // 远程地址判定：http/https/ws/wss 一律视为需要 mock。
            "function known(u){\n" +
            "  try{var a=new URL(u,document.baseURI);\n" +
            "    if(a.protocol!=='http:'&&a.protocol!=='https:'&&a.protocol!=='ws:'&&a.protocol!=='wss:') return false;\n" +
            "    return true; /* 离线环境：任何远程地址都无网络，统一 mock */\n" +
            "  }catch(e){return false;}\n" +
            "}\n" +
            // 离线魔术对象：数组上挂一套常见字段别名（data/items/list/result 等）。
            "function magic(){\n" +
            "  var a=[]; a.data=[]; a.items=[]; a.list=[]; a.rows=[]; a.result={}; a.item={}; a.obj={};\n" +
            "  a.code=0; a.success=true; a.ok=true; a.msg=''; a.message=''; a.total=0; a.count=0;\n" +
            "  return a;\n" +
            "}\n" +
            "function fakeResponse(url){\n" +
            "  var body=magic(), text='[]';\n" +
            "  return {\n" +
            "    ok:true, status:200, statusText:'OK', type:'basic', url:url, redirected:false,\n" +
            "    headers:{get:function(){return 'application/json'},has:function(){return true},forEach:function(){}},\n" +
            "    json:function(){return Promise.resolve(body)},\n" +
            "    text:function(){return Promise.resolve(text)},\n" +
            "    blob:function(){return Promise.resolve(new Blob([text],{type:'application/json'}))},\n" +
            "    arrayBuffer:function(){return Promise.resolve(new ArrayBuffer(0))},\n" +
            "    clone:function(){return fakeResponse(url)}\n" +
            "  };\n" +
            "}\n" +
            // 远程请求：有本地映射→真实文件；否则一律 mock。
            "function mockUrl(u){return ROOT+'_webclone/'+(/list|items|posts|comments|users|records|data|rows/i.test(String(u))?'mock-array.json':'mock-object.json');}\n" +
            "var of=window.fetch;\n" +
            "if(typeof of==='function') window.fetch=function(input,init){\n" +
            "  var u=(typeof input==='string')?input:((input&&input.url)||'');\n" +
            "  var l=find(u);\n" +
            "  if(l){ if(typeof input==='string') return of.call(this,l,init);\n" +
            "         try{return of.call(this,new Request(l,input),init);}catch(e){} }\n" +
            "  if(known(u)) return Promise.resolve(fakeResponse(u));\n" +
            "  return of.apply(this,arguments);\n" +
            "};\n" +
            "if(window.XMLHttpRequest){\n" +
            "  var oo=XMLHttpRequest.prototype.open;\n" +
            "  XMLHttpRequest.prototype.open=function(m,u){\n" +
            "    var l=find(u);\n" +
            "    if(l) u=l; else if(known(u)) u=mockUrl(u);\n" +
            "    var rest=Array.prototype.slice.call(arguments,2);\n" +
            "    return oo.apply(this,[m,u].concat(rest));\n" +
            "  };\n" +
            "}\n" +
            // setAttribute 改写：URL 类属性动态写入时换成本地路径。
            "var URLATTR=/^(src|href|data|poster|action|formaction|background|xlink:href|lowsrc|dynsrc|data-src|data-original|data-url|data-image|data-href|data-source|data-lazy-src)$/i;\n" +
            "var oa=Element.prototype.setAttribute;\n" +
            "Element.prototype.setAttribute=function(n,v){\n" +
            "  if(typeof v==='string'&&URLATTR.test(n)){var l=find(v);if(l)v=l;}\n" +
            "  return oa.call(this,n,v);\n" +
            "};\n" +
            // 直接属性赋值 img.src/script.src/iframe.src 等：复写 setter，属性动态写时也改写。
            "var protos=[window.HTMLImageElement,window.HTMLScriptElement,window.HTMLIFrameElement,\n" +
            "  window.HTMLSourceElement,window.HTMLVideoElement,window.HTMLAudioElement,\n" +
            "  window.HTMLLinkElement,window.HTMLAnchorElement,window.HTMLFormElement,\n" +
            "  window.HTMLInputElement,window.HTMLEmbedElement,window.HTMLObjectElement];\n" +
            "var props=['src','href','data','poster','action','formaction'];\n" +
            "protos.forEach(function(C){\n" +
            "  if(!C||!C.prototype) return;\n" +
            "  props.forEach(function(p){\n" +
            "    var d=Object.getOwnPropertyDescriptor(C.prototype,p);\n" +
            "    if(!d||!d.set) return;\n" +
            "    var orig=d.set;\n" +
            "    try{Object.defineProperty(C.prototype,p,{\n" +
            "      get:d.get,\n" +
            "      set:function(v){if(typeof v==='string'){var l=find(v);if(l)v=l;} return orig.call(this,v);},\n" +
            "      configurable:true, enumerable:d.enumerable\n" +
            "    });}catch(e){}\n" +
            "  });\n" +
            "});\n" +
            // jQuery 自动拦截：若页面用 jQuery，安装 ajaxPrefilter，统一解析→失败就 mock。
            "if(window.jQuery&&window.jQuery.ajaxPrefilter){\n" +
            "  window.jQuery.ajaxPrefilter(function(o){\n" +
            "    var l=find(o.url); if(l)o.url=l; else if(known(o.url))o.url=mockUrl(o.url);\n" +
            "  });\n" +
            "}\n" +
            // WebSocket/EventSource：能映射到本地则连本地，否则返回空桩。
            "function noop(){return {readyState:0,url:'',bufferedAmount:0,protocol:'',extensions:'',\n" +
            "  send:function(){},close:function(){},addEventListener:function(){},removeEventListener:function(){},\n" +
            "  onopen:null,onmessage:null,onerror:null,onclose:null};}\n" +
            "if(window.WebSocket){var OW=window.WebSocket;\n" +
            "  window.WebSocket=function(){try{var l=find(arguments[0]);return l?new OW(l):noop();}catch(e){return noop();}};}\n" +
            "if(window.EventSource){var OE=window.EventSource;\n" +
            "  window.EventSource=function(){try{var l=find(arguments[0]);return l?new OE(l):noop();}catch(e){return noop();}};}\n" +
            "}catch(e){}\n" +
            "})();\n";

    /**
     * Passes the message on through the forwarder's service; the forwarder must not be null, since
     * its field is read directly.
     */
    public static void reportProgress(CloneEventForwarder forwarder, String message) {
        // 调用说明：发布修复流程进度（供用户感知）。
        CloneService.reportStatus(forwarder.service, message);
    }

    /**
     * 自检并二次修复：
     * 1. 残留外链 — 用正则扫 http(s):// 与 // 开头的地址；落在 allowedBases 内（allowedBases 为空时全部）→再喂匹配引擎修一轮，
     *    仍修不掉的记进报告 leftoverAbsolute。
     * 2. 失效本地引用 — 相对 src/href/url() 指向本地不存在的文件 → 只统计，记进报告 brokenLocalRefs。
     * 只把引用改写到已下载的文件，不新增引用。
     */
    private static void selfCheckAndRefix(Result result, File siteDir, UrlMatcher matcher) {
        // A new listing, so files written by injectIndexRuntime are seen here too.
        ArrayList<File> files = new ArrayList<>();
        collectFiles(siteDir, files);
        // Both totals are summed over all files and stored in the result only at the end.
        int leftoverAbsolute = 0;
        int brokenRefs = 0;

        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            // Generated files are not checked, so the shim's embedded URLs are never counted as
            // leftovers.
            if (name.equals("webclone_manifest.json") || name.equals("wc-shim.js") || name.equals("local_report.json")) continue;
            // Narrower than the fix loop: ".mjs" and ".webmanifest" files are not rechecked.
            boolean isText = name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".css")
                    || name.endsWith(".js") || name.endsWith(".json") || name.endsWith(".svg")
                    || name.endsWith(".xml") || name.endsWith(".txt");
            // Non-text files are not read.
            if (!isText) continue;

            String content;
            try {
                // Read as UTF-8 after the main pass and the shim injection have written it.
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // An unreadable file is skipped without counting anything.
                continue;
            }
            // Same path and base URL lookup as in the main loop, so URLs resolve the same way.
            String selfPath = relativePathOf(siteDir, file);
            String pageUrl = matcher.pathToUrl.get(selfPath);
            // Falls back to the entry URL when this file has no recorded source URL.
            if (pageUrl == null || pageUrl.isEmpty()) pageUrl = matcher.entry;

            // 1 残留外链：用正则拿每个外链片段，喂给匹配引擎（可能命中本地）。
            Matcher m = absoluteUrlPattern.matcher(content);
            // Collects the file's text with repaired URLs spliced in.
            StringBuffer sb = new StringBuffer();
            // Counts URLs repaired in this file.
            int fixedLeftover = 0;
            while (m.find()) {
                // The whole match: an http, https or protocol-relative URL up to whitespace, a
                // quote, a bracket or a backslash.
                String abs = m.group();
                // 不在 allowedBases 内的外链原样保留。
                if (!matcher.allowedBases.isEmpty()) {
                    boolean inSite = false;
                    for (String base : matcher.allowedBases) {
                        // A plain prefix test against each base.
                        if (abs.startsWith(base)) { inSite = true; break; }
                    }
                    if (!inSite) {
                        // Off-site URLs are copied back unchanged.
                        m.appendReplacement(sb, Matcher.quoteReplacement(abs));
                        continue;
                    }
                }
                UrlMatcher.Match mm = null;
                if (abs != null) {
                    String trimmed = abs.trim();
                    // Blank and ignorable values fall through to be copied back unchanged.
                    if (!trimmed.isEmpty() && !UrlMatcher.isIgnorableUrl(trimmed)) {
                        // Resolved against the page's own URL, as in rewriteUrl.
                        String r = UrlMatcher.resolveUrl(pageUrl, trimmed);
                        if (r != null) {
                            // First tries the regular matcher.
                            mm = matcher.match(r, selfPath);
                            // 文件名兜底：直读 matcher.fileNameToPaths，命中即构造 Match；未命中则原样保留。
                            if (mm == null) {
                                String raw = UrlMatcher.rawPathOf(r);
                                if (raw != null) {
                                    // 文件名兜底：整名精确命中。
                                    int slash = raw.lastIndexOf('/');
                                    String fileName = raw.substring(slash + 1);
                                    java.util.Map<String, java.util.List<String>> nameMap = matcher.fileNameToPaths;
                                    // Paths of local files that have exactly this name.
                                    java.util.List<String> cand = nameMap.get(fileName);
                                    boolean nameHit = false;
                                    if (cand != null && !cand.isEmpty()) {
                                        for (String floc : cand) {
                                            // The file itself is never taken as its own target.
                                            if (floc.equals(selfPath)) continue;
                                            // The first other file with this name wins; its score
                                            // of 58 marks it as a fallback match.
                                            mm = new UrlMatcher.Match(floc, 58, "文件名兜底:" + fileName);
                                            nameHit = true;
                                            break;
                                        }
                                    }
                                    // 文件名解码兜底：解码后的文件名再查一次。
                                    if (!nameHit) {
                                        // Retried with the decoded name, so a name written with
                                        // percent escapes can still match.
                                        String decoded = UrlMatcher.decodeSafely(fileName);
                                        if (decoded != null) {
                                            java.util.List<String> cand2 = nameMap.get(decoded);
                                            if (cand2 != null && !cand2.isEmpty()) {
                                                for (String floc : cand2) {
                                                    if (floc.equals(selfPath)) continue;
                                                    // Same rule as above: the first file other than this
                                                    // one, with score 58.
                                                    mm = new UrlMatcher.Match(floc, 58, "文件名解码兜底:" + decoded);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A match is used only if it points at a different file.
                if (mm != null && !mm.path.equals(selfPath)) {
                    int hi = abs.indexOf('#');
                    // A non-empty fragment is carried over, as in rewriteUrl.
                    String frag = (hi >= 0 && hi < abs.length() - 1) ? abs.substring(hi) : "";
                    // Replaced by a path relative to this file.
                    m.appendReplacement(sb, Matcher.quoteReplacement(relativePath(selfPath, mm.path) + frag));
                    fixedLeftover++;
                    continue;
                }
                // No match: the URL stays and is counted as a leftover below if it belongs to the
                // site.
                m.appendReplacement(sb, Matcher.quoteReplacement(abs));
            }
            m.appendTail(sb);
            if (fixedLeftover > 0) {
                // Added directly, and addAction below adds one more for the entry itself.
                result.totalFixes += fixedLeftover;
                // All second-pass repairs count as fuzzy, whether they came from the matcher or
                // the file-name fallback.
                result.matchedFuzzy += fixedLeftover;
                addAction(result, "自检二次修复 ×" + fixedLeftover);
            }
            // 修完后再数一轮残留（即真正改不了的外链，记进报告）。
            String updated = sb.toString();
            int remaining = 0;
            // Counting runs on the repaired text, so only URLs that could not be fixed are
            // reported.
            Matcher check = absoluteUrlPattern.matcher(updated);
            while (check.find()) {
                String u = check.group();
                // With an empty base list every remaining absolute URL counts.
                boolean inSite = matcher.allowedBases.isEmpty();
                for (String base : matcher.allowedBases) if (u.startsWith(base)) { inSite = true; break; }
                if (inSite) remaining++;
            }
            // Summed over all checked files.
            leftoverAbsolute += remaining;

            // 2 失效本地引用：相对引用指向本地不存在的文件 → 计入 brokenRefs（只统计，不改写）。
            File dir = file.getParentFile();
            Pattern refPat = Pattern.compile(
                    "(?:src|href)\\s*=\\s*[\"']([^\"']+)[\"']|url\\(\\s*['\"]?([^'\")]+)", Pattern.CASE_INSENSITIVE);
            Matcher refMatcher = refPat.matcher(updated);
            int broken = 0;
            while (refMatcher.find()) {
                // Exactly one of the two groups participates in each match.
                String ref = refMatcher.group(1) != null ? refMatcher.group(1) : refMatcher.group(2);
                if (ref == null) continue;
                ref = ref.trim();
                // Fragments, data, javascript, mail, phone, about and any value starting with
                // "http" or "//" are not local files and are skipped.
                if (ref.isEmpty() || ref.startsWith("#") || ref.startsWith("data:")
                        || ref.startsWith("javascript:") || ref.startsWith("mailto:")
                        || ref.startsWith("tel:") || ref.startsWith("http") || ref.startsWith("//")
                        || ref.startsWith("about:")) continue;
                // The query and fragment are cut only when they are not at the start, so a value
                // like "a.png?v=2" is checked as "a.png".
                int q = ref.indexOf('?'); if (q > 0) ref = ref.substring(0, q);
                int h = ref.indexOf('#'); if (h > 0) ref = ref.substring(0, h);
                File target = new File(dir, ref);
                // A reference whose file does not exist is counted; it is never rewritten.
                if (!target.exists()) {
                    broken++;
                }
            }
            // Added to the running total for all files.
            brokenRefs += broken;

            // 仅在自检二次修复发生真实替换时写文件。
            if (!updated.equals(content)) {
                // A failed write is swallowed; the counters still reflect the repaired text.
                try { Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
            }
        }
        // Overwrites, rather than adds to, any earlier values.
        result.leftoverAbsolute = leftoverAbsolute;
        result.brokenLocalRefs = brokenRefs;
    }

    /** 写文本文件（自带父目录创建）。 */
    public static void writeText(File file, String text) {
        // Creates missing parent folders, then writes UTF-8 text; any failure is swallowed, so the
        // caller gets no signal.
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /** 计算 file 相对于 root 的相对路径（含子目录，/ 分隔）。 */
    public static String relativePathOf(File root, File file) {
        // Example: root "site" and file "site/sub/a.html" give "sub/a.html", with "/" on every
        // platform.
        try {
            return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        } catch (Exception e) {
            // If the paths cannot be related, only the bare file name is returned.
            return file.getName();
        }
    }

    /**
     * Decodes JSON escape sequences in a string body so that path checks see the real text, e.g.
     * "\/img\/a.png" becomes "/img/a.png".
     */
    static String unescapeJson(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch != '\\') {
                builder.append(ch);
                continue;
            }
            // A lone trailing backslash is dropped.
            if (i + 1 >= value.length()) {
                break;
            }
            char next = value.charAt(++i);
            switch (next) {
                case '"':
                    builder.append('"');
                    break;
                case '\\':
                    builder.append('\\');
                    break;
                case '/':
                    builder.append('/');
                    break;
                case 'b':
                    builder.append('\b');
                    break;
                case 'f':
                    builder.append('\f');
                    break;
                case 'n':
                    builder.append('\n');
                    break;
                case 'r':
                    builder.append('\r');
                    break;
                case 't':
                    builder.append('\t');
                    break;
                case 'u':
                    if (i + 4 < value.length()) {
                        try {
                            int code = Integer.parseInt(value.substring(i + 1, i + 5), 16);
                            builder.append((char) code);
                            i += 4;
                        } catch (Exception e) {
                            // Non-hex digits leave just "u", and the four characters that follow
                            // are copied as plain text.
                            builder.append(next);
                        }
                    } else {
                        builder.append(next);
                    }
                    break;
                default:
                    // Any other escaped character is kept without its backslash.
                    builder.append(next);
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Returns the value wrapped in double quotes with JSON escaping, ready to replace a whole
     * quoted token.
     */
    private static String jsonEscape(String value) {
        return JSONObject.quote(value);
    }

}
