package com.dorbenia.webcloner;

/**
 * Renders a page and returns its final HTML, or null when it cannot (CloneEngine then keeps the
 * plain HTTP body).
 */
public interface PageRenderer {
    String renderPage(String url, String charset, byte[] content);
}
