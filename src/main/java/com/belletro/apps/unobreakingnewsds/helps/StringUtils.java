package com.belletro.apps.unobreakingnewsds.helps;

/**
 * Stand-in: the way the project undoes its hidden strings is not part of this code. This hands
 * its input back unchanged, so the strings it is given are used as they are.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static String daleLaVuelta(String text) {
        return text;
    }
}
