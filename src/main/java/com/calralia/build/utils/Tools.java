package com.calralia.build.utils;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Common helpers of the build tools.
 *
 */
public final class Tools {

    private Tools() {
    }

    /**
     * Joins the string forms of the elements with the separator.
     */
    public static String join(Collection<?> elements, String separator) {
        // Null elements become "null"; an empty collection gives an empty string.
        return elements.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
