/*
 * Reports a fixed maximum size through an instance method.
 */
package app.util;

public final class SizeLimits {
    public int maxSize() {
        // Equals 2^30 - 1; the class holds no state.
        return 1073741823;
    }
}
