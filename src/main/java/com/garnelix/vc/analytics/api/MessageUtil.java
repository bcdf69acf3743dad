/*
 * Builds a HashMap from key-value pairs for use as a message payload; when a key repeats, the last
 * pair's value wins.
 */
package com.garnelix.vc.analytics.api;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class MessageUtil {

    public static Map<String, Object> mapOf(Pair<String, Object>... pairs) {
        final Map<String, Object> map = new HashMap<>();
        for (final Pair<String, Object> pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
