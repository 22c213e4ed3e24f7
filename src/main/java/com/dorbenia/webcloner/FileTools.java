/*
 * Provides file tools confined to one sandbox directory holding a cloned site: listing, searching,
 * reading, rewriting, writing and deleting files, plus a text-decoding helper. Each instance
 * method that takes a path first passes it through resolveFile, which normalizes it against the
 * absolute root and throws SecurityException when the result is neither the root nor below it.
 * Most I/O failures come back as error-message strings rather than exceptions. collectFiles and
 * isTextFile are shared by listAllFiles and searchFiles, which sort by root-relative path so
 * output order is stable. File content is read and written as UTF-8.
 */
package com.dorbenia.webcloner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public final class FileTools {

    /** 克隆站点的根目录，所有路径都限制在其下。 */
    public final File root;

    public FileTools(File sandboxRoot) {
        // resolveFile compares normalized paths against this absolute, normalized form, so a
        // relative sandbox argument, dot segments included, still works.
        this.root = sandboxRoot.getAbsoluteFile().toPath().normalize().toFile();
    }

    /**
     * Each whitespace run collapses to one space before trimming, so "a\n\n  b" becomes "a b". A
     * 100-character result keeps its first 80 characters plus "…". Null yields "", so callers may
     * pass a possibly-null value.
     */
    public static String preview(String s) {
        if (s == null) return "";
        String one = s.replaceAll("\\s+", " ").trim();
        return one.length() > 80 ? one.substring(0, 80) + "…" : one;
    }

    /**
     * A depth-first walk that appends only regular files, descending into directories without
     * adding them. listFiles returns null for unreadable paths, which are skipped silently. Order
     * follows listFiles and is unspecified, so callers sort afterwards.
     */
    public static void collectFiles(File dir, ArrayList<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) collectFiles(c, out);
            else if (c.isFile()) out.add(c);
        }
    }

    /**
     * The text-or-binary decision rests only on the lower-cased extension, so "INDEX.HTML" counts
     * as text. Locale.ROOT keeps the lower-casing independent of the default locale.
     */
    public static boolean isTextFile(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".html") || lower.endsWith(".htm")
                || lower.endsWith(".css") || lower.endsWith(".js")
                || lower.endsWith(".mjs") || lower.endsWith(".json")
                || lower.endsWith(".svg") || lower.endsWith(".txt")
                || lower.endsWith(".xml") || lower.endsWith(".map") || lower.endsWith(".php");
    }

    /** 按 hint 指定的方式解码文本，未指定时自动识别。 */
    public static String decodeText(String text, String hint) {
        // Null input yields an error string instead of an exception.
        if (text == null) return "错误：text 不能为空";
        try {
            CodecUtils.Decoded d;
            // Hints match case-insensitively; null or any unrecognized hint falls through to
            // decodeAny.
            if ("base64".equalsIgnoreCase(hint)) d = CodecUtils.decodeBase64(text);
            else if ("base64url".equalsIgnoreCase(hint)) d = CodecUtils.decodeBase64(text);
            else if ("hex".equalsIgnoreCase(hint)) d = CodecUtils.decodeHex(text);
            else if ("url".equalsIgnoreCase(hint)) d = CodecUtils.decodeUrl(text);
            else d = CodecUtils.decodeAny(text);

            // A null result means no decoding was accepted, so only a preview of the input is
            // echoed.
            if (d == null) return "无法解码或解码后无意义：" + preview(text);

            return "解码方式=" + d.kind + "，置信度=" + d.confidence
                    + "\n解码结果：\n" + d.value;
        } catch (Exception e) {
            return "错误：解码失败 -> " + e.getMessage();
        }
    }

    public final String deleteFile(String path) {
        File file = resolveFile(path);
        if (!file.exists()) return "错误：文件不存在 -> " + path;
        // Separators become '/' so the manifest check compares the same string on every platform.
        // Only the manifest at the sandbox root matches this check.
        String rel = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        if (rel.equals("webclone_manifest.json")) {
            return "错误：不允许删除映射清单文件";
        }
        try {
            // File.delete reports failure by returning false, for example on a non-empty
            // directory, so both outcomes become messages.
            return file.delete() ? "已删除文件：" + path : "错误：删除失败 -> " + path;
        } catch (Exception e) {
            return "错误：删除失败 -> " + e.getMessage();
        }
    }

    public final String listDirectory(String path) {
        // A null or blank path lists the root itself.
        File dir = (path == null || path.trim().isEmpty()) ? root : resolveFile(path);
        if (!dir.exists() || !dir.isDirectory()) return "错误：目录不存在 -> " + path;
        File[] children = dir.listFiles();
        // listFiles returns null on an I/O error, which is reported like an empty directory.
        if (children == null) return "(空目录)";
        // Sorting by name alone gives output independent of filesystem order.
        java.util.Arrays.sort(children, java.util.Comparator.comparing(File::getName));
        StringBuilder sb = new StringBuilder();
        for (File c : children) {
            String rel = root.toPath().relativize(c.toPath()).toString().replace(File.separatorChar, '/');
            sb.append(c.isDirectory() ? "[dir] " : "[file] ").append(rel);
            if (c.isFile()) sb.append(" (").append(c.length()).append(" bytes)");
            sb.append('\n');
        }
        return sb.length() == 0 ? "(空目录)" : sb.toString();
    }

    public final String listAllFiles() {
        ArrayList<File> files = new ArrayList<>();
        collectFiles(root, files);
        // Sorting by root-relative path makes the listing deterministic across runs.
        files.sort(java.util.Comparator.comparing(f -> root.toPath().relativize(f.toPath()).toString()));
        StringBuilder sb = new StringBuilder();
        sb.append("克隆站点共有 ").append(files.size()).append(" 个文件：\n");
        for (File f : files) {
            String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            String kind = isTextFile(f.getName()) ? "text" : "binary";
            sb.append("- ").append(rel).append(" (").append(f.length()).append(" bytes, ").append(kind).append(")\n");
        }
        return sb.toString();
    }

    public final String readFile(String path) {
        File file = resolveFile(path);
        if (!file.exists() || !file.isFile()) return "错误：文件不存在 -> " + path;
        if (!isTextFile(file.getName())) return "错误：这是二进制文件，无法以文本读取 -> " + path;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Content is cut at byte 400,000. A multi-byte UTF-8 character straddling the cut
            // decodes as the replacement character.
            if (bytes.length > 400_000) {
                return new String(bytes, 0, 400_000, StandardCharsets.UTF_8)
                        + "\n\n...[文件过大，仅显示前 400000 字节，共 " + bytes.length
                        + " 字节。可用 search_files 定位后再 read_file 附近内容]";
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "错误：读取失败 -> " + e.getMessage();
        }
    }

    public final String regexReplace(String path, String pattern, String replacement, boolean global, String flags) {
        File file = resolveFile(path);
        if (!file.exists() || !file.isFile()) return "错误：文件不存在 -> " + path;
        if (pattern == null || pattern.isEmpty()) return "错误：regex 不能为空";
        try {
            int f = 0;
            if (flags != null) {
                // Only the letters i, m and s are recognized and others are ignored; "is" gives
                // CASE_INSENSITIVE | DOTALL.
                if (flags.indexOf('i') >= 0) f |= Pattern.CASE_INSENSITIVE;
                if (flags.indexOf('m') >= 0) f |= Pattern.MULTILINE;
                if (flags.indexOf('s') >= 0) f |= Pattern.DOTALL;
            }
            Pattern p = Pattern.compile(pattern, f);
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            java.util.regex.Matcher m = p.matcher(content);
            // appendReplacement and replaceFirst interpret $n and backslashes in repl. A bad group
            // reference throws and is reported by the catch.
            final String repl = (replacement == null) ? "" : replacement;
            int count;
            // Each match found is counted. With zero matches the method returns at the count check
            // below, before anything is written.
            if (global) {
                StringBuffer sb = new StringBuffer();
                count = 0;
                while (m.find()) { m.appendReplacement(sb, repl); count++; }
                m.appendTail(sb);
                content = sb.toString();
            } else {
                // find guards the miss case. replaceFirst then resets the matcher and replaces the
                // first match itself.
                if (!m.find()) return "错误：正则未匹配到内容 -> " + preview(pattern);
                content = m.replaceFirst(repl);
                count = 1;
            }
            if (count == 0) return "错误：正则未匹配到内容 -> " + preview(pattern);
            // The file is rewritten only after at least one replacement.
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return "已在 " + path + " 中用正则替换 " + count + " 处：" + preview(pattern) + " -> " + preview(repl);
        } catch (Exception e) {
            return "错误：正则替换失败 -> " + e.getMessage();
        }
    }

    public final String replaceText(String path, String oldText, String newText, boolean replaceAll) {
        File file = resolveFile(path);
        if (!file.exists() || !file.isFile()) return "错误：文件不存在 -> " + path;
        if (oldText == null || oldText.isEmpty()) return "错误：oldText 不能为空";
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String updated;
            int count;
            if (replaceAll) {
                // Non-overlapping occurrences are counted by skipping past each hit, which agrees
                // with String.replace; "aaa" with oldText "aa" counts 1.
                int index = 0;
                count = 0;
                while (true) {
                    index = content.indexOf(oldText, index);
                    if (index < 0) break;
                    count++;
                    index += oldText.length();
                }
                // String.replace is literal, so regex metacharacters in oldText have no special
                // meaning.
                updated = content.replace(oldText, newText == null ? "" : newText);
            } else {
                int index = content.indexOf(oldText);
                if (index < 0) return "错误：未找到要替换的内容 -> " + preview(oldText);
                // Only the first occurrence is spliced out and replaced.
                updated = content.substring(0, index)
                        + (newText == null ? "" : newText)
                        + content.substring(index + oldText.length());
                count = 1;
            }
            if (count == 0) return "错误：未找到要替换的内容 -> " + preview(oldText);
            Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
            return "已在 " + path + " 中替换 " + count + " 处：" + preview(oldText) + " -> " + preview(newText == null ? "" : newText);
        } catch (Exception e) {
            return "错误：替换失败 -> " + e.getMessage();
        }
    }

    public final File resolveFile(String path) {
        if (path == null) path = "";
        // Backslashes become '/' and leading slashes are stripped, so "/css/a.css" resolves to
        // root/css/a.css. Null or empty resolves to the root.
        String relative = path.replace('\\', '/');
        while (relative.startsWith("/")) relative = relative.substring(1);
        // 规范化 ".." 等路径段，防止越出根目录
        File file = new File(root, relative).getAbsoluteFile().toPath().normalize().toFile();
        String rootPath = root.getPath();
        String filePath = file.getPath();
        // After normalization has collapsed "..", the path must equal the root or start with root
        // plus a separator. The separator keeps a sibling such as "site2" from passing for root
        // "site".
        if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
            throw new SecurityException("路径越界，拒绝访问：" + path);
        }
        return file;
    }

    public final String searchFiles(int max, String query, String glob, boolean regex) {
        if (query == null || query.isEmpty()) return "错误：query 不能为空";
        // A non-positive max falls back to 60 hits.
        if (max <= 0) max = 60;
        ArrayList<File> files = new ArrayList<>();
        collectFiles(root, files);
        files.sort(java.util.Comparator.comparing(f -> root.toPath().relativize(f.toPath()).toString()));
        Pattern pattern;
        try {
            // Without regex the query is quoted and matched literally. Matching is
            // case-insensitive either way.
            pattern = Pattern.compile(regex ? query : Pattern.quote(query), Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            return "错误：正则表达式无效 -> " + e.getMessage();
        }
        StringBuilder out = new StringBuilder();
        int hits = 0;
        for (File f : files) {
            if (!isTextFile(f.getName())) continue;
            String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            // The glob is tested against the whole '/'-separated relative path. Because '*'
            // becomes ".*" it crosses '/', so "*.css" matches "a/b/c.css".
            if (glob != null && !glob.isEmpty()) {
                boolean ok;
                try {
                    // 把 glob（* ? 通配）转成正则匹配；失败时退回不区分大小写的包含判断。
                    StringBuilder gre = new StringBuilder("^");
                    for (int gi = 0; gi < glob.length(); gi++) {
                        char gc = glob.charAt(gi);
                        if (gc == '*') gre.append(".*");
                        else if (gc == '?') gre.append('.');
                        else gre.append(Pattern.quote(String.valueOf(gc)));
                    }
                    gre.append('$');
                    ok = Pattern.compile(gre.toString(), Pattern.CASE_INSENSITIVE).matcher(rel).matches();
                } catch (Exception ge) {
                    // Reached only if the built pattern fails to compile.
                    ok = rel.toLowerCase(Locale.ROOT).contains(glob.toLowerCase(Locale.ROOT));
                }
                if (!ok) continue;
            }
            try {
                String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                // Splitting on LF or CRLF gives 1-based line numbers. Each matching line is one
                // hit, however many matches it holds.
                String[] lines = content.split("\\r?\\n");
                for (int i = 0; i < lines.length; i++) {
                    if (pattern.matcher(lines[i]).find()) {
                        out.append(rel).append(':').append(i + 1).append(": ").append(preview(lines[i])).append('\n');
                        hits++;
                        // Output stops at the first time max is reached and ends with a limit
                        // marker.
                        if (hits >= max) {
                            return out.append("...[已达 ").append(max).append(" 条上限]").toString();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return hits == 0 ? "未找到匹配：" + query : out.toString();
    }

    public final String writeFile(String path, String content) {
        File file = resolveFile(path);
        try {
            // Missing parent directories are created and an existing file is overwritten. Null
            // content writes an empty file.
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
            // The reported size counts UTF-16 chars, not bytes written.
            return "已写入文件：" + path + "（" + (content == null ? 0 : content.length()) + " 字符）";
        } catch (Exception e) {
            return "错误：写入失败 -> " + e.getMessage();
        }
    }
}
