/*
 * Copies a web page and the assets it references into a local folder, then zips that folder. scan
 * fetches the page, swaps in a rendered version when one is available, and lets Refs collect every
 * referenced URL into ResourceItems with unique file names. saveState and restore persist exactly
 * that scan state, so another instance can skip scanning. exportZip scans if needed and downloads
 * the chosen types through a queue that grows as downloaded CSS reveals more URLs. It then
 * rewrites CSS and page references with the same Refs walker, writes index.html and a URL-to-path
 * manifest, and zips the folder. cancelled is volatile so another thread can stop the loop between
 * items.
 */
package com.dorbenia.webcloner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 克隆引擎：scan() 抓取页面（可经 WebView 渲染）并找出其中引用的资源；
 * exportZip() 按所选类型下载资源，把页面/CSS 中的引用改写成本地相对路径，写映射清单并打包 zip。
 */
public class CloneEngine {

    /** 引擎进度事件（CloneEventForwarder 实现）。 */
    public interface Listener {
        void onProgress(int percent, int current, String message);
    }

    /** 扫描结果：各类型的资源数（只含数量 > 0 的类型，按 ResourceType 顺序）与站点名。 */
    public static class ScanResult {
        /**
         * Types with no items are left out, so an empty map means nothing downloadable was
         * referenced.
         */
        public LinkedHashMap<ResourceType, Integer> countByType;
        public String siteName;
    }

    private static final String UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /** CSS 中的 url(...)（可带 @import 前缀，组 3）与 @import "..."（组 5）。 */
    private static final Pattern CSS_REF = Pattern.compile(
            "(@import\\s+)?url\\(\\s*(['\"]?)([^'\")]+?)\\2\\s*\\)|@import\\s+(['\"])([^'\"]+)\\4",
            Pattern.CASE_INSENSITIVE);

    /** srcset 的每个候选地址（组 1），地址本身可含逗号（如 data:），末尾逗号不算地址。 */
    private static final Pattern SRCSET = Pattern.compile("(?:^|,)\\s*([^\\s,]\\S*?)(?=,*(?:\\s|$))");

    /**
     * The host with every character outside [A-Za-z0-9._-] replaced by "_"; for example
     * "example.com:8080" becomes "example.com_8080".
     */
    public String siteName;
    /**
     * Reset to 0 at the start of each exportZip; it counts items whose download or write failed.
     */
    public int failedCount;
    /**
     * Checked before each download and again before the page is written; when set, exportZip
     * throws IOException.
     */
    public volatile boolean cancelled;

    private final String url;
    private final ProgressListener listener;
    private final PageRenderer renderer;
    /**
     * Sent only to the host of url; see get.
     */
    private final String cookie;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();

    /* 扫描结果：跳转后的页面地址（相对引用的基准）、页面 HTML 与其编码、资源列表（null = 尚未扫描） */
    private String pageUrl;
    /**
     * Serialized with pretty printing off, so exportZip reparses exactly the markup that scan
     * produced.
     */
    private String html;
    /**
     * Used to encode index.html. It is "UTF-8" whenever a rendered page replaced the fetched one.
     */
    private String charset;
    private ArrayList<ResourceItem> items;

    public CloneEngine(String url, ProgressListener listener, PageRenderer renderer, String cookie) {
        this.url = url;
        this.listener = listener;
        this.renderer = renderer;
        this.cookie = cookie;
    }

    public ScanResult scan() throws IOException {
        HttpUrl h = url == null ? null : HttpUrl.parse(url);
        // A url that HttpUrl cannot parse is rejected before any network call.
        if (h == null) throw new IOException("网址无效，仅支持 http/https");
        byte[] body;
        String cs;
        try (Response r = get(url)) {
            body = r.body().bytes();
            MediaType mt = r.body().contentType();
            cs = mt == null || mt.charset() == null ? null : mt.charset().name();
            // r.request() is the last request after redirects, so relative references resolve
            // against the final address.
            pageUrl = r.request().url().toString();
        }
        // 响应头没给编码时由 jsoup 按 BOM / meta 嗅探
        Document doc = Jsoup.parse(new ByteArrayInputStream(body), cs, pageUrl);
        // Records the charset jsoup settled on; the renderer receives it with the raw bytes.
        charset = doc.charset().name();
        // 渲染器返回 null/空（无 WebView 或超时）就用原始 HTTP 内容
        String rendered = null;
        if (renderer != null) {
            // Any throwable from the renderer is swallowed and treated the same as no rendering.
            try { rendered = renderer.renderPage(pageUrl, charset, body); } catch (Throwable ignore) {}
        }
        if (rendered != null && !rendered.isEmpty()) {
            doc = Jsoup.parse(rendered, pageUrl);
            charset = "UTF-8"; // 渲染器已把编码声明统一成 utf-8
        }
        doc.outputSettings().prettyPrint(false);
        html = doc.outerHtml();
        siteName = hostOf(h).replaceAll("[^A-Za-z0-9._-]", "_");

        LinkedHashMap<String, ResourceType> found = new LinkedHashMap<>();
        // Collect-only mode: found is filled and nothing is rewritten. The LinkedHashMap keeps
        // first-seen order, which becomes the download order.
        new Refs(found, null, "").page(doc);
        items = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (Map.Entry<String, ResourceType> e : found.entrySet()) {
            // 页面自身不算资源（它就是 index.html）
            if (e.getKey().equals(pageUrl) || e.getKey().equals(url)) continue;
            items.add(new ResourceItem(e.getValue(), uniqueName(e.getValue(), e.getKey(), used), e.getKey()));
        }

        ScanResult res = new ScanResult();
        res.siteName = siteName;
        res.countByType = new LinkedHashMap<>();
        for (ResourceType t : ResourceType.values()) {
            int c = 0;
            for (ResourceItem it : items) if (it.type == t) c++;
            if (c > 0) res.countByType.put(t, c);
        }
        return res;
    }

    /** 把扫描结果落盘，供新的服务实例用 restore 接着下载。 */
    public void saveState(File f) throws IOException {
        // Two objects are written in a fixed order, the five strings and then the item list;
        // restore reads them back by the same positions.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(new String[]{url, pageUrl, siteName, html, charset});
            out.writeObject(items);
        }
    }

    /** 文件不存在、读不出或不是同一网址时返回 null。 */
    @SuppressWarnings("unchecked")
    public static CloneEngine restore(File f, String url, ProgressListener listener, PageRenderer renderer, String cookie) {
        if (f == null || !f.isFile() || url == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            String[] s = (String[]) in.readObject();
            if (!url.equals(s[0])) return null;
            CloneEngine e = new CloneEngine(url, listener, renderer, cookie);
            e.pageUrl = s[1];
            e.siteName = s[2];
            e.html = s[3];
            e.charset = s[4];
            e.items = (ArrayList<ResourceItem>) in.readObject();
            return e;
        } catch (Exception e) {
            return null;
        }
    }

    public File exportZip(File siteDir, Set<ResourceType> types) throws IOException {
        // A restored engine already has items and skips straight to downloading.
        if (items == null) scan();
        siteDir.mkdirs();
        ArrayDeque<ResourceItem> queue = new ArrayDeque<>();
        // used starts with every scanned name so files found later in CSS cannot take an existing
        // name. known holds every URL already handled, the page included, so CSS references to
        // them are not queued again.
        Set<String> used = new HashSet<>(), known = new HashSet<>();
        known.add(pageUrl);
        known.add(url);
        for (ResourceItem it : items) {
            used.add(it.type.folder + "/" + it.name);
            known.add(it.url);
            // Items of unselected types are never downloaded; their references are later rewritten
            // to absolute URLs.
            if (types.contains(it.type)) queue.add(it);
        }
        LinkedHashMap<String, String> local = new LinkedHashMap<>(); // 已下载：url → 相对站点根的路径
        LinkedHashMap<File, String> cssFiles = new LinkedHashMap<>(); // 待改写的 css：文件 → 它的 url
        // The extra 1 is the index.html step. Example: 3 queued items start total at 4, and a CSS
        // file revealing 2 new images raises it to 6.
        int total = queue.size() + 1, done = 0;
        failedCount = 0;

        while (!queue.isEmpty()) {
            if (cancelled) throw new IOException("克隆已取消");
            ResourceItem it = queue.poll();
            String path = it.type.folder + "/" + it.name;
            String msg = "已下载 " + it.name;
            try {
                byte[] data;
                try (Response r = get(it.url)) { data = r.body().bytes(); }
                File f = new File(siteDir, path);
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), data);
                // Recorded only after a successful write, so a failed item is absent from local
                // and keeps an absolute URL.
                local.put(it.url, path);
                if (it.type == ResourceType.CSS) {
                    // CSS 里引用的资源：类型被选中且尚未出现过的，加入下载队列
                    cssFiles.put(f, it.url);
                    LinkedHashMap<String, ResourceType> found = new LinkedHashMap<>();
                    // The bytes are decoded as UTF-8 whatever the stylesheet's real encoding, and
                    // the stylesheet's own URL is the base for its relative references.
                    new Refs(found, null, "").css(new String(data, StandardCharsets.UTF_8), it.url);
                    for (Map.Entry<String, ResourceType> e : found.entrySet()) {
                        // known.add returns false for a URL already seen, which stops loops
                        // between stylesheets that import each other.
                        if (!types.contains(e.getValue()) || !known.add(e.getKey())) continue;
                        queue.add(new ResourceItem(e.getValue(), uniqueName(e.getValue(), e.getKey(), used), e.getKey()));
                        total++;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A failure only counts and changes the message; the loop goes on with the next
                // item.
                failedCount++;
                msg = "下载失败 " + it.name;
            }
            listener.onProgress(++done, total, msg);
        }

        // 全部下载完再改写 CSS：css 在 css/ 下，所以本地路径前加 ../
        for (Map.Entry<File, String> e : cssFiles.entrySet()) {
            // Rewriting waits for the whole queue because a stylesheet's references may be
            // downloaded after the stylesheet itself.
            String css = new String(Files.readAllBytes(e.getKey().toPath()), StandardCharsets.UTF_8);
            css = new Refs(null, local, "../").css(css, e.getValue());
            Files.write(e.getKey().toPath(), css.getBytes(StandardCharsets.UTF_8));
        }

        if (cancelled) throw new IOException("克隆已取消");
        // Reparsed from the stored HTML, so the page is not fetched again, which keeps a restored
        // engine off the network for it.
        Document doc = Jsoup.parse(html, pageUrl);
        doc.outputSettings().charset(charset).prettyPrint(false);
        // Rewrite mode with an empty prefix, since index.html sits at the site root.
        new Refs(null, local, "").page(doc);
        // 引用已是本地相对路径或绝对地址，<base> 留着会把本地路径解析到原站
        doc.select("base").remove();
        Files.write(new File(siteDir, "index.html").toPath(), doc.outerHtml().getBytes(charset));
        listener.onProgress(++done, total, "已保存 index.html");

        // 映射清单：原始地址 → 本地路径（UrlMatcher / AiTuner / LocalFixer 读取）
        HttpUrl h = HttpUrl.get(url);
        List<Object> files = new ArrayList<>();
        // index.html is listed first under the originally requested url. Failed downloads never
        // enter local, so they are not listed.
        files.add(fileEntry(url, "index.html"));
        for (Map.Entry<String, String> e : local.entrySet()) files.add(fileEntry(e.getKey(), e.getValue()));
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("origin", h.scheme() + "://" + hostOf(h));
        m.put("host", hostOf(h));
        m.put("entry", url);
        m.put("files", new JSONArray(files));
        Files.write(new File(siteDir, "webclone_manifest.json").toPath(),
                new JSONObject(m).toString().getBytes(StandardCharsets.UTF_8));

        // The zip goes beside siteDir; for example sites/foo becomes sites/foo.zip.
        File zip = new File(siteDir.getParentFile(), siteDir.getName() + ".zip");
        ZipUtil.zip(siteDir, zip);
        return zip;
    }

    private static JSONObject fileEntry(String u, String path) {
        LinkedHashMap<String, Object> e = new LinkedHashMap<>();
        e.put("url", u);
        e.put("path", path);
        return new JSONObject(e);
    }

    /** GET 请求；Cookie 只发给页面所在的主机。HTTP 错误状态抛 IOException。 */
    private Response get(String u) throws IOException {
        // The caller must close the returned Response; every caller here uses try-with-resources.
        Request.Builder b = new Request.Builder().url(u).header("User-Agent", UA);
        // Hosts must match exactly, so a cookie for example.com is not sent to cdn.example.com.
        if (cookie != null && !cookie.isEmpty() && HttpUrl.get(u).host().equals(HttpUrl.get(url).host())) {
            b.header("Cookie", cookie);
        }
        Response r = client.newCall(b.build()).execute();
        if (!r.isSuccessful()) {
            // Closed here because the caller never receives a failed response.
            r.close();
            throw new IOException("请求失败：HTTP " + r.code());
        }
        return r;
    }

    /** host[:port]，默认端口不写。 */
    private static String hostOf(HttpUrl h) {
        // Example: https on port 443 gives "example.com", and http on port 8080 gives
        // "example.com:8080".
        return h.port() == HttpUrl.defaultPort(h.scheme()) ? h.host() : h.host() + ":" + h.port();
    }

    /** 相对 base 解析成绝对 http(s) 地址并去掉 # 片段；data:/javascript:/mailto:/# 等返回 null。 */
    private static String abs(String base, String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        if (raw.isEmpty() || UrlMatcher.isIgnorableUrl(raw)) return null;
        HttpUrl b = HttpUrl.parse(base);
        HttpUrl u = b == null ? null : b.resolve(raw);
        // Dropping the fragment makes "s.css#a" and "s.css#b" one key, so the file is fetched
        // once.
        return u == null ? null : u.newBuilder().fragment(null).build().toString();
    }

    /** 按扩展名判断类型，认不出时返回 fallback。 */
    private static ResourceType byExt(String u, ResourceType fallback) {
        // Without a dot, lastIndexOf is -1 and ext is the whole path. That path starts with "/"
        // and matches no pattern, so the fallback is used. "/assets/app.MJS" gives "mjs" and so
        // JS.
        String p = HttpUrl.get(u).encodedPath().toLowerCase(Locale.ROOT);
        String ext = p.substring(p.lastIndexOf('.') + 1);
        if (ext.equals("css")) return ResourceType.CSS;
        if (ext.matches("m?js")) return ResourceType.JS;
        if (ext.matches("html?")) return ResourceType.HTML;
        if (ext.matches("png|jpe?g|gif|webp|svg|ico|bmp|avif")) return ResourceType.IMAGE;
        if (ext.matches("woff2?|ttf|otf|eot")) return ResourceType.FONT;
        if (ext.matches("mp4|webm|ogg|ogv|oga|mp3|wav|m4a|m4v|aac|flac|mov")) return ResourceType.MEDIA;
        return fallback;
    }

    /**
     * 由地址最后一段生成安全文件名（只留 [A-Za-z0-9._-]），在所属类型目录内唯一：
     * 重名时在扩展名前加 _2、_3…；CSS/JS/HTML 没有扩展名时补上。
     */
    private static String uniqueName(ResourceType t, String u, Set<String> used) {
        List<String> seg = HttpUrl.get(u).pathSegments();
        // pathSegments are decoded, so "/img/My%20Logo.png" gives "My Logo.png" and then
        // "My_Logo.png".
        String n = seg.get(seg.size() - 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeping the last 64 characters keeps the extension.
        if (n.length() > 64) n = n.substring(n.length() - 64);
        n = n.replaceAll("^\\.+", ""); // 不能是 "." / ".." 或隐藏文件
        // A path ending in "/" has an empty last segment, which becomes "file".
        if (n.isEmpty()) n = "file";
        if (n.indexOf('.') < 0) {
            if (t == ResourceType.CSS) n += ".css";
            else if (t == ResourceType.JS) n += ".js";
            else if (t == ResourceType.HTML) n += ".html";
        }
        // With leading dots stripped, lastIndexOf is either -1 or above 0. Without a dot the
        // counter goes at the end: "photo", then "photo_2".
        int dot = n.lastIndexOf('.') > 0 ? n.lastIndexOf('.') : n.length();
        String name = n;
        // The loop tries logo.png, logo_2.png, logo_3.png and so on, and stops at the first name
        // that used.add accepts within that type's folder.
        for (int i = 2; !used.add(t.folder + "/" + name); i++) {
            name = n.substring(0, dot) + "_" + i + n.substring(dot);
        }
        return name;
    }

    /**
     * 遍历页面或 CSS 中的资源引用。found 非空时收集 url → 类型；
     * local 非空时改写引用：已下载的换成 prefix + 本地路径，其余换成绝对地址。
     */
    private static final class Refs {
        /**
         * scan passes only found and exportZip passes only local; the map a mode does not use is
         * null.
         */
        final Map<String, ResourceType> found;
        final Map<String, String> local;
        final String prefix;

        Refs(Map<String, ResourceType> found, Map<String, String> local, String prefix) {
            this.found = found;
            this.local = local;
            this.prefix = prefix;
        }

        /** 记录一个引用；类型为 fixed，未给时按扩展名（认不出用 fallback）。返回替换文本，不改写时为 null。 */
        String take(String base, String raw, ResourceType fixed, ResourceType fallback) {
            String u = abs(base, raw);
            if (u == null) return null;
            // putIfAbsent keeps the first type assigned, so a URL first met as a stylesheet link
            // stays CSS wherever it appears again.
            if (found != null) found.putIfAbsent(u, fixed != null ? fixed : byExt(u, fallback));
            if (local == null) return null;
            String p = local.get(u);
            // An undownloaded reference becomes its absolute URL, so it still points at the
            // original site once <base> is removed.
            return p != null ? prefix + p : u;
        }

        void attr(Element e, String a, ResourceType fixed, ResourceType fallback, String base) {
            if (!e.hasAttr(a)) return;
            String r = take(base, e.attr(a), fixed, fallback);
            // In collect mode take returns null, so the attribute is left as it was.
            if (r != null) e.attr(a, r);
        }

        void srcset(Element e, ResourceType fixed, ResourceType fallback, String base) {
            if (!e.hasAttr("srcset")) return;
            String s = e.attr("srcset");
            Matcher m = SRCSET.matcher(s);
            StringBuilder sb = new StringBuilder();
            int last = 0;
            while (m.find()) {
                String r = take(base, m.group(1), fixed, fallback);
                // A skipped candidate stays in the output as it was, because last is not advanced
                // past it.
                if (r == null) continue;
                sb.append(s, last, m.start(1)).append(r);
                last = m.end(1);
            }
            // Example: "a.png 1x, b.png 2x" yields a.png and b.png. Only those URLs are replaced;
            // descriptors and commas are copied through.
            if (local != null) e.attr("srcset", sb.append(s.substring(last)).toString());
        }

        /** CSS 文本中的 url(...) 与 @import；@import 的目标算 CSS，其余按扩展名。返回（改写后的）文本。 */
        String css(String css, String base) {
            Matcher m = CSS_REF.matcher(css);
            StringBuilder sb = new StringBuilder();
            int last = 0;
            while (m.find()) {
                // Group 3 is set for url(...) forms and group 5 for a quoted @import. "@import
                // url(x.css)" sets groups 1 and 3 and counts as CSS, while "url(bg.png)" sets only
                // group 3 and is typed by extension.
                int g = m.group(3) != null ? 3 : 5;
                boolean imp = g == 5 || m.group(1) != null;
                String r = take(base, m.group(g), imp ? ResourceType.CSS : null, ResourceType.OTHER);
                if (r == null) continue;
                // Only the text inside the quotes or parentheses is replaced, so the surrounding
                // syntax is kept.
                sb.append(css, last, m.start(g)).append(r);
                last = m.end(g);
            }
            return sb.append(css.substring(last)).toString();
        }

        void page(Document doc) {
            String base = doc.baseUri();
            for (Element e : doc.select("link[href]")) {
                String rel = e.attr("rel").toLowerCase(Locale.ROOT);
                // 预连接只是个源站地址，不是文件
                if (rel.contains("preconnect") || rel.contains("dns-prefetch")) continue;
                // A stylesheet rel takes precedence over icon. Other rels, such as preload, are
                // typed by extension with OTHER as the fallback.
                attr(e, "href", rel.contains("stylesheet") ? ResourceType.CSS
                        : rel.contains("icon") ? ResourceType.IMAGE : null, ResourceType.OTHER, base);
            }
            for (Element e : doc.select("script[src]")) attr(e, "src", ResourceType.JS, null, base);
            for (Element e : doc.select("img")) {
                attr(e, "src", ResourceType.IMAGE, null, base);
                srcset(e, ResourceType.IMAGE, null, base);
            }
            for (Element e : doc.select("source")) {
                // <picture> 里是图片，<video>/<audio> 里是音视频，否则按扩展名
                String p = e.parent() == null ? "" : e.parent().normalName();
                ResourceType t = p.equals("picture") ? ResourceType.IMAGE
                        : p.equals("video") || p.equals("audio") ? ResourceType.MEDIA : null;
                // Example: a <source src="a.mp4"> outside picture, video and audio has no fixed
                // type, so byExt gives MEDIA. With an unknown extension src still falls back to
                // MEDIA, while srcset falls back to IMAGE.
                attr(e, "src", t, ResourceType.MEDIA, base);
                srcset(e, t, ResourceType.IMAGE, base);
            }
            for (Element e : doc.select("video, audio")) {
                attr(e, "src", ResourceType.MEDIA, null, base);
                attr(e, "poster", ResourceType.IMAGE, null, base);
            }
            // Frames are saved as HTML files, but their own references are not scanned.
            for (Element e : doc.select("iframe, frame")) attr(e, "src", ResourceType.HTML, null, base);
            for (Element e : doc.select("style")) {
                String c = css(e.data(), base);
                // The rewritten CSS goes back as a DataNode so jsoup writes it raw instead of
                // HTML-escaping it.
                if (local != null) e.empty().appendChild(new DataNode(c));
            }
            for (Element e : doc.select("[style]")) {
                String c = css(e.attr("style"), base);
                if (local != null) e.attr("style", c);
            }
        }
    }
}
