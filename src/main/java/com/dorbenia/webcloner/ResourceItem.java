/*
 * Immutable, serializable record of one resource: its ResourceType, a name and a URL, all set once
 * in the constructor.
 */
package com.dorbenia.webcloner;

import java.io.Serializable;

public class ResourceItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final ResourceType type;

    public final String name;

    public final String url;

    public ResourceItem(ResourceType type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }
}
