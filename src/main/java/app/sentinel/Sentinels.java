package app.sentinel;

import kotlinx.coroutines.internal.Symbol;

/**
 * Holds marker objects.
 */
public abstract class Sentinels {
    /**
     * Marker standing in for a null value.
     */
    public static final Symbol nullSentinel = new Symbol("NULL");
}
