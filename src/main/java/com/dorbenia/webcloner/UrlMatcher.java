/*
 * Maps remote URLs to files of a local mirror, using indexes built from the mirror's manifest.
 * load reads the manifest and readManifest passes each url/path pair to register, which fills
 * every index and the lookup dictionary; readManifest then collects allowed base addresses. match
 * tries the indexes from the most exact key to the loosest and returns the first hit that is not
 * the caller's own file. Its score falls from 100 to 70 as the key gets looser. In every map, the
 * first registration of a key wins.
 */
package com.dorbenia.webcloner;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多级回退的 URL→本地文件 匹配器，索引全部在内存里。
 * 即使克隆站子域名、编码残体、查询串都对不上，也尽量兜底回到一个本地文件。
 */
public final class UrlMatcher {

    /** 一次匹配的结果：命中的本地路径、命中得分、命中方式（便于调试与排序） */
    public static final class Match {
        public final String path;
        public final int score;
        public final String label;
        public Match(String path, int score, String label) {
            this.path = path; this.score = score; this.label = label;
        }
        @Override public final String toString() {
            return "Match{" + path + ", " + score + ", " + label + "}";
        }
    }

    /** 站点基信息 */
    public String origin = "";   // 原始站点根
    public String host = "";     // 站点 host
    public String entry = "";    // 入口 URL

    /* 多个索引：层级从“命中最多”到“兜底最宽” */
    public final LinkedHashMap<String, String> urlToPath = new LinkedHashMap<String, String>();           // 完整url
    public final LinkedHashMap<String, String> pathByUrlWithoutQuery = new LinkedHashMap<String, String>(); // url 去 ? 后
    public final LinkedHashMap<String, String> pathAndQueryToPath = new LinkedHashMap<String, String>();  // 路径+查询 → path（处理 ?v=xxx 差异）
    public final LinkedHashMap<String, String> pathToPath = new LinkedHashMap<String, String>();           // 仅路径（不区分域名）
    public final LinkedHashMap<String, String> decodedPathToPath = new LinkedHashMap<String, String>();    // URL 解码后路径
    public final LinkedHashMap<String, List<String>> fileNameToPaths = new LinkedHashMap<String, List<String>>(); // 仅文件名 → 多个 path
    public final LinkedHashMap<String, String> pathToUrl = new LinkedHashMap<String, String>();            // 反查
    public final JSONObject lookupJson = new JSONObject();                                                 // 快字典（URL/路径→本地相对路径）
    public final LinkedHashSet<String> allowedBases = new LinkedHashSet<String>();                        // 允许拼接的基地址表
    public final ArrayList<String[]> entries = new ArrayList<String[]>();                                 // [url, path]
    /**
     * Counts register calls, duplicates included, so it can exceed the number of distinct URLs.
     */
    public int fileCount = 0;

    private UrlMatcher() {}

    public static UrlMatcher load(File mirrorDir) {
        UrlMatcher m = new UrlMatcher();
        File manifestFile = new File(mirrorDir, "webclone_manifest.json");
        // Without a manifest the matcher is returned empty and every match yields null.
        if (!manifestFile.isFile()) return m;
        try {
            String json = new String(Files.readAllBytes(manifestFile.toPath()), StandardCharsets.UTF_8);
            m.readManifest(new JSONObject(json));
        } catch (Exception ignore) {}
        return m;
    }

    public static String rawPathOf(String url) {
        try {
            URI uri = URI.create(url);
            String p = uri.getRawPath();
            if (p != null && !p.isEmpty()) return decodeSafely(p);
        } catch (Exception ignore) {}
        return null;
    }

    /** 尽力 URL 解码（中文路径常见），失败返回原串 */
    public static String decodeSafely(String s) {
        if (s == null) return null;
        if (s.indexOf('%') < 0 && s.indexOf('+') < 0) return s;
        // URLDecoder also turns '+' into a space, and a malformed escape such as "%zz" throws,
        // which returns the input unchanged.
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * 把 refUrl 相对 baseUrl 解析成绝对地址（去掉 # 片段），失败返回 null。
     */
    public static String resolveUrl(String baseUrl, String refUrl) {
        try {
            if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://localhost/";
            if (refUrl.startsWith("//")) {
                // 协议相对
                URI b = URI.create(baseUrl);
                String scheme = b.getScheme() != null ? b.getScheme() : "https";
                return stripFragment(scheme + ":" + refUrl);
            }
            if (refUrl.startsWith("/")) {
                // 根相对：取 baseUrl 的 scheme://authority
                URI b = URI.create(baseUrl);
                String scheme = b.getScheme() != null ? b.getScheme() : "https";
                String auth = b.getAuthority() != null ? b.getAuthority() : "";
                return stripFragment(scheme + "://" + auth + refUrl);
            }
            URI b = URI.create(baseUrl);
            return stripFragment(b.resolve(refUrl).toString());
        } catch (Exception e) {
            // Illegal characters such as spaces make URI.create throw, and a null refUrl throws
            // too; both give null.
            return null;
        }
    }

    public static String stripFragment(String url) {
        if (url == null) return null;
        int h = url.indexOf('#');
        // Cuts at the first '#', so "a#b#c" becomes "a".
        return h >= 0 ? url.substring(0, h) : url;
    }

    /** data:、javascript:、mailto: 等无需本地化的地址 */
    public static boolean isIgnorableUrl(String url) {
        // The url must not be null; the comparison is case-insensitive, so "JavaScript:" is
        // ignored too.
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("data:") || lower.startsWith("javascript:") || lower.startsWith("mailto:")
                || lower.startsWith("tel:") || lower.startsWith("blob:") || lower.startsWith("about:")
                || lower.startsWith("ws:") || lower.startsWith("wss:") || lower.startsWith("#");
    }

    /* ================= 索引加载 ================= */

    public final void addBase(String b) {
        if (b == null || b.isEmpty()) return;
        // 统一去末尾 /
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        allowedBases.add(b);
    }

    /**
     * Expects a root object with origin, host, entry and a files array of {url, path} objects;
     * entries lacking either value, or that are not objects, are skipped.
     */
    public final void readManifest(JSONObject root) {
        origin = root.optString("origin", "");
        host = root.optString("host", "");
        entry = root.optString("entry", "");

        JSONArray files = root.optJSONArray("files");
        if (files == null) return;
        for (int i = 0; i < files.length(); i++) {
            try {
                JSONObject e = files.getJSONObject(i);
                String url = e.optString("url", "");
                String path = e.optString("path", "");
                if (url.isEmpty() || path.isEmpty()) continue;
                register(url, path);
            } catch (Exception ignore) {}
        }

        // 把站点基地址加进“允许表”
        if (!origin.isEmpty()) addBase(origin);
        if (!host.isEmpty()) {
            addBase("http://" + host);
            addBase("https://" + host);
        }
        // 从条目 URL 里进一步提取基地址
        for (String[] e : entries) {
            String u = e[0];
            int i = u.indexOf("://");
            if (i > 0) {
                int slash = u.indexOf('/', i + 3);
                String base = slash > 0 ? u.substring(0, slash) : u;
                addBase(base);
                // 同一个 host 的 http/https 两种版本都接受
                String hostPart = base.substring(base.indexOf("://") + 3);
                addBase("http://" + hostPart);
                addBase("https://" + hostPart);
            }
        }
    }

    public final void register(String url, String path) {
        url = stripFragment(url);
        // entries and fileCount grow on every call, while each map keeps its first value for a
        // key.
        entries.add(new String[]{url, path});
        fileCount++;

        pathToUrl.putIfAbsent(path, url);
        urlToPath.putIfAbsent(url, path);

        // 去查询串索引
        String urlNoQuery = url == null ? null : (url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url);
        pathByUrlWithoutQuery.putIfAbsent(urlNoQuery, path);

        // 路径 + 查询
        String pathOnly = rawPathOf(url);
        if (pathOnly != null && !pathOnly.isEmpty()) {
            String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?')) : "";
            String key = pathOnly + query;
            pathAndQueryToPath.putIfAbsent(key, path);
            pathToPath.putIfAbsent(pathOnly, path);

            // pathOnly was already decoded once by rawPathOf, so dec differs only when a second
            // decode changes it, as with "/a%2520b" or a path holding '+'.
            String dec = decodeSafely(pathOnly);
            if (dec != null && !dec.equals(pathOnly)) {
                decodedPathToPath.putIfAbsent(dec, path);
            }
            // 文件名索引（最后一段路径）
            String fname = pathOnly.substring(pathOnly.lastIndexOf('/') + 1);
            // A path ending in '/' has an empty last segment and is not indexed by name.
            if (!fname.isEmpty()) {
                addToList(fileNameToPaths, fname, path);
            }
            if (dec != null) {
                String dfname = dec.substring(dec.lastIndexOf('/') + 1);
                // When dec equals pathOnly this repeats the same key and value, which addToList
                // ignores.
                addToList(fileNameToPaths, dfname, path);
            }
        }

        // 快字典：把多种形态都喂进去
        putLookup(url, path);
        putLookup(urlNoQuery, path);
        if (pathOnly != null && !pathOnly.isEmpty()) {
            putLookup(pathOnly, path);
            // Toggles the leading slash, so "/a/b.js" also registers "a/b.js" and a relative "a"
            // registers "/a".
            putLookup(pathOnly.startsWith("/") ? pathOnly.substring(1) : "/" + pathOnly, path);
            String dec = decodeSafely(pathOnly);
            if (dec != null && !dec.equals(pathOnly)) {
                putLookup(dec, path);
                putLookup(dec.startsWith("/") ? dec.substring(1) : "/" + dec, path);
            }
            if (url.indexOf('?') >= 0) {
                putLookup(pathOnly + url.substring(url.indexOf('?')), path);
            }
        }
    }

    /** 同一 key 下收集多个 path（去重） */
    public static void addToList(LinkedHashMap<String, List<String>> m, String key, String value) {
        if (key == null || key.isEmpty()) return;
        List<String> l = m.get(key);
        if (l == null) {
            l = new ArrayList<String>();
            m.put(key, l);
        }
        if (!l.contains(value)) l.add(value);
    }

    public final void putLookup(String url, String path) {
        if (url == null || url.isEmpty()) return;
        try {
            // The first path stored for a key is kept; later registrations of the same key are
            // dropped.
            if (!lookupJson.has(url)) lookupJson.put(url, path);
        } catch (Exception ignore) {}
    }

    /* ================= 匹配 ================= */

    /**
     * 多级回退匹配。返回命中的本地相对路径；实在没有则 null。
     * <ol>
     *   <li>完整 URL</li>
     *   <li>去查询串 URL</li>
     *   <li>路径 + 查询串（处理 ?v=xxx 差异）</li>
     *   <li>路径（不区分协议/子域名）</li>
     *   <li>解码后路径</li>
     *   <li>文件名唯一命中</li>
     * </ol>
     */
    public final Match match(String sourceUrl, String selfRelPath) {
        String url = stripFragment(sourceUrl);
        // 1. 完整url
        Match m = makeMatch(urlToPath.get(url), "完整URL", selfRelPath, 100);
        // A self hit at any tier does not end the search: makeMatch returns null and the next,
        // looser tier is tried.
        if (m != null) return m;
        // 2. 去查询串
        m = makeMatch(pathByUrlWithoutQuery.get(url == null ? null
                        : (url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url)),
                "去查询串", selfRelPath, 94);
        if (m != null) return m;
        // 3. 路径+查询
        String pathOnly = rawPathOf(url);
        if (pathOnly != null && !pathOnly.isEmpty()) {
            String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?')) : "";
            m = makeMatch(pathAndQueryToPath.get(pathOnly + query),
                    "路径+查询", selfRelPath, 86);
            if (m != null) return m;
            // 4. 仅路径（不区分域名/协议）
            m = makeMatch(pathToPath.get(pathOnly), "路径", selfRelPath, 78);
            if (m != null) return m;
            // 5. 解码后路径
            String dec = decodeSafely(pathOnly);
            if (dec != null && !dec.equals(pathOnly)) {
                m = makeMatch(decodedPathToPath.get(dec), "解码路径", selfRelPath, 74);
                if (m != null) return m;
            }
            // 6. 文件名唯一命中（防得太宽，命中唯一才返回）
            String fname = pathOnly.substring(pathOnly.lastIndexOf('/') + 1);
            List<String> bucket = fileNameToPaths.get(fname);
            // Two different files sharing a name make the lookup ambiguous, and this tier gives
            // nothing.
            if (bucket != null && bucket.size() == 1) {
                m = makeMatch(bucket.get(0), "唯一文件名", selfRelPath, 70);
                if (m != null) return m;
            }
        }
        return null;
    }

    /** 目标路径为空或就是自身时不算命中 */
    public static Match makeMatch(String targetPath, String label, String selfRelPath, int score) {
        if (targetPath == null || targetPath.isEmpty()) return null;
        // Excluding selfRelPath keeps a file from being matched to itself.
        if (selfRelPath != null && targetPath.equals(selfRelPath)) return null;
        return new Match(targetPath, score, label);
    }
}
