/*
 * Static helpers that build insertion-ordered maps from a comma-separated key list, and read map
 * values as String, Integer or Long. The rest of the program uses the map builder for request
 * bodies, replies and constant tables.
 */
package com.syvono.Util;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class UtilMap {

    /**
     * 按 "k1, k2" 的顺序组装 Map; 多个键只给一个字符串值时, 该值按 "," 拆分后依次对应
     */
    public static Map map(String keys, Object... values) {
        // Keys are split on commas and any whitespace around them, so "a, b" and "a,b" give the
        // same keys.
        String[] keyArray = keys.split("\\s*,\\s*");
        if (keyArray.length > 1 && values.length == 1 && values[0] instanceof String) {
            // This split happens only with two or more keys: map("HJ, JT", "HJ公司, JT公司") gives
            // {HJ=HJ公司, JT=JT公司}, while a single key keeps its string whole.
            values = ((String) values[0]).split("\\s*,\\s*");
        }
        Map map = new LinkedHashMap();
        for (int i = 0; i < keyArray.length; i++) {
            // Values pair with keys by position. Fewer values than keys throws
            // ArrayIndexOutOfBoundsException, extra values are dropped, and a repeated key keeps
            // its last value.
            map.put(keyArray[i], values[i]);
        }
        return map;
    }

    public static String getString(Map map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static Integer getInt(Map map, String key) {
        // Convert gives null for a missing or unconvertible value instead of throwing.
        return Convert.toInt(map.get(key));
    }

    public static Long getLong(Map map, String key) {
        return Convert.toLong(map.get(key));
    }

    public static boolean isNotBlankString(Map map, String key) {
        // A null, empty or whitespace-only value gives false.
        return StrUtil.isNotBlank(getString(map, key));
    }
}
