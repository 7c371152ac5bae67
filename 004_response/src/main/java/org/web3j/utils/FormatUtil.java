/*
 * Rewrites hex values from the 0x form to the ux form, either alone or nested inside a reply.
 * formatUx rewrites one string. The list and map methods build new containers, and formatAny walks
 * maps and lists recursively, so every String at any depth goes through formatUx, map keys
 * included. The inputs are left unchanged, and null gives null at each level.
 */
package org.web3j.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Turns the 0x form of addresses and hashes into their ux form, in single strings and inside the
 * lists and maps of a JSON-RPC reply.
 */
public final class FormatUtil {

    /**
     * Matched against the whole string, so it needs the lower-case 0x prefix and at least one hex
     * digit: "0X12", "0x" and "0x12g" stay as they are.
     */
    private static final Pattern HEX_0X = Pattern.compile("0x[0-9a-fA-F]+");

    private FormatUtil() {
    }

    /**
     * Gives a hex string in 0x form its ux form: "0xab12" becomes "uxab12".
     *
     * @param value a string or null
     * @return the ux form of a 0x hex string; null and any other string as given
     */
    public static String formatUx(String value) {
        if (value == null || !HEX_0X.matcher(value).matches()) {
            return value;
        }
        // Drops the two prefix characters and keeps the digits in their case, so "0xAB" gives
        // "uxAB".
        return "ux" + value.substring(2);
    }

    /**
     * Applies {@link #formatUx(String)} to each entry, keeping the order.
     *
     * @param values a list or null
     * @return a new list, or null for null
     */
    public static List<String> formatListUx(List<String> values) {
        if (values == null) {
            return null;
        }
        List<String> result = new ArrayList<>(values.size());
        for (String value : values) {
            // A null entry stays null, because formatUx returns it unchanged.
            result.add(formatUx(value));
        }
        return result;
    }

    /**
     * Copies a map in its order with its String keys and String values in ux form; nested maps and
     * lists are formatted the same way, other values kept as given.
     *
     * @param map a map or null
     * @return the formatted copy, a Map, or null for null
     */
    public static Object formatMapObjUx(Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        // LinkedHashMap keeps the source order. Keys are formatted too, so "0xab" and "uxab"
        // become the same key, and the later value replaces the earlier one.
        Map<Object, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(formatAny(entry.getKey()), formatAny(entry.getValue()));
        }
        return result;
    }

    /**
     * Applies {@link #formatMapObjUx(Map)} to each map of a list, keeping the order.
     *
     * @param maps a list of maps or null
     * @return a new list, or null for null
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> formatMapListUx(List<Map<String, Object>> maps) {
        if (maps == null) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>(maps.size());
        for (Map<String, Object> map : maps) {
            // The cast holds because formatMapObjUx always returns a LinkedHashMap, or null for a
            // null element.
            result.add((Map<String, Object>) formatMapObjUx(map));
        }
        return result;
    }

    private static Object formatAny(Object value) {
        if (value instanceof String) {
            return formatUx((String) value);
        }
        if (value instanceof Map) {
            return formatMapObjUx((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(formatAny(item));
            }
            return result;
        }
        // Only maps and lists are walked. Other collections, numbers, booleans and null come back
        // as given.
        return value;
    }
}
