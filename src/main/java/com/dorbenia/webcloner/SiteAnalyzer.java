/*
 * Holds fingerprint rules for spotting front-end frameworks and site features in text, plus a
 * Profile type that collects detected tags and flags. At class load the rule table is compiled
 * into two arrays that share an index: RULE_PATTERNS[i] is the case-insensitive regex of rule i
 * and RULE_LABELS[i] its split label pair. collectFiles gathers every regular file under a
 * directory.
 */
package com.dorbenia.webcloner;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

/** 站点前端框架 / 特性的指纹规则与识别结果。 */
public abstract class SiteAnalyzer {

    public static final class Profile {
        /** 识别到的框架 / 技术栈标签（去重保序） */
        public final LinkedHashSet<String> frameworks = new LinkedHashSet<>();
        public boolean usesVue;
        public boolean usesNextJs;
        public boolean usesReact;
        public boolean usesApi;
        public boolean usesJquery;
        public boolean isSpa;

        /** 标签用 "+" 连接；没有标签时返回 "通用站点" */
        public final String describe() {
            if (frameworks.isEmpty()) return "通用站点";
            StringBuilder sb = new StringBuilder();
            int i = 0;
            // The counter puts "+" only between tags, so tags A and B give "A+B" in insertion
            // order.
            for (String f : frameworks) { if (i++ > 0) sb.append("+"); sb.append(f); }
            return sb.toString();
        }
    }

    /** 需要在 <b>文本</b> 内容中匹配的框架 / 技术指纹规则。
     *  格式：{正则, "标签id|显示名", "0"}。 */
    public static final Object[] FRAMEWORK_RULES = {
            new String[]{ "__NEXT_DATA__|/_next/|buildId|__NEXT_LOADED_PAGES__", "nextjs|Next.js", "0" },
            new String[]{ "window\\.__NUXT__|/_nuxt/|__NUXT__", "nuxtjs|Nuxt", "0" },
            new String[]{ "data-v-[0-9a-f]{6,}|__vue__|Vue\\.component|new Vue\\(|vue\\.runtime|__VUE__", "vue|Vue", "0" },
            new String[]{ "__REACT_DEVTOOLS_GLOBAL_HOOK__|data-reactroot|react\\.production|react-dom|__reactFiber|jsx-runtime", "react|React", "0" },
            new String[]{ "ng-version|ng-app|angular\\.js|angular\\.min\\.js|zone\\.js|\\bng-controller\\b", "angular|Angular", "0" },
            new String[]{ "svelte-|__svelte|SvelteComponent", "svelte|Svelte", "0" },
            new String[]{ "/wp-content/|/wp-includes/|wp-json|wp-emoji", "wordpress|WordPress", "0" },
            new String[]{ "cdn\\.shopify\\.com|Shopify\\.|/cdn/shop/", "shopify|Shopify", "0" },
            new String[]{ "/media/jui/|/components/com_|joomla", "joomla|Joomla", "0" },
            new String[]{ "/sites/default/files/|Drupal\\.|drupalSettings", "drupal|Drupal", "0" },
            new String[]{ "history\\.pushState|history\\.replaceState|react-router|vue-router|ngRoute|\\bSPA\\b|__NEXT_DATA__", "spa|SPA路由", "0" },
            new String[]{ "jQuery|\\b\\$\\.ajax\\b|\\b\\$\\(|jquery", "jquery|jQuery", "0" },
            new String[]{ "\\bfetch\\s*\\(|XMLHttpRequest|\\baxios\\b|/api/|ajax", "api|接口调用", "0" },
            new String[]{ "serviceWorker|service-worker|sw\\.js", "serviceWorker|ServiceWorker", "0" },
            new String[]{ "@font-face|\\.woff2?|\\.ttf|fonts\\.googleapis", "webfont|字体", "0" },
            new String[]{ "<video|<audio|\\.mp4|\\.m3u8|\\.webm", "video|音视频", "0" },
            new String[]{ "data-src|data-original|data-lazy|lazyload|loading\\s*=\\s*[\"']lazy", "lazyLoad|懒加载", "0" },
    };

    /**
     * Sized from FRAMEWORK_RULES, so adding a rule there adds a slot here with no other change.
     */
    public static final Pattern[] RULE_PATTERNS = new Pattern[FRAMEWORK_RULES.length];
    public static final String[][] RULE_LABELS  = new String[FRAMEWORK_RULES.length][];
    static {
        for (int i = 0; i < FRAMEWORK_RULES.length; i++) {
            // Every rule must be a String[] whose first element is a valid regex and whose second
            // holds "id|name"; a bad element throws while the class initialises.
            String[] r = (String[]) FRAMEWORK_RULES[i];
            RULE_PATTERNS[i] = Pattern.compile(r[0], Pattern.CASE_INSENSITIVE);
            // Splitting "nextjs|Next.js" yields {"nextjs", "Next.js"}, so index 0 is the id and
            // index 1 the display name.
            RULE_LABELS[i]   = r[1].split("\\|");
        }
    }

    /** 递归收集目录下全部文件 */
    public static void collectFiles(File dir, ArrayList<File> out) {
        File[] sub = dir.listFiles();
        // listFiles returns null for a non-directory or an I/O error, which ends this branch
        // quietly.
        if (sub == null) return;
        // Results are appended to out, which is never cleared, and entries that are neither file
        // nor directory are skipped.
        for (File s : sub) {
            if (s.isDirectory()) collectFiles(s, out);
            else if (s.isFile()) out.add(s);
        }
    }
}
