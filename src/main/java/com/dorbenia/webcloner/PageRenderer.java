package com.dorbenia.webcloner;

/**
 * A marker type with no members; it carries no behaviour.
 */
public interface PageRenderer {}
