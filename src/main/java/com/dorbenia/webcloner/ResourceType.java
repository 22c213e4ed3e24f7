/*
 * Kinds of resource, each with a display label shown in ResourceAdapter rows and a short folder
 * name string.
 */
package com.dorbenia.webcloner;

public enum ResourceType {

    HTML("HTML 页面", "html"),

    CSS("样式表 CSS", "css"),

    JS("脚本 JavaScript", "js"),

    IMAGE("图片", "img"),

    FONT("字体", "font"),

    MEDIA("音视频", "media"),

    OTHER("其他资源", "other");

    public final String label;

    public final String folder;

    ResourceType(String label, String folder) {
        this.label = label;
        this.folder = folder;
    }
}
