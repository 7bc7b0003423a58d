/*
 * Unchecked exception carrying a message meant for the caller, plus assertion helpers that throw
 * it; McExceptionHandler turns it into a failure reply.
 */
package com.syvono.server.common;

import cn.hutool.core.util.ObjectUtil;

import java.util.Map;

public class McException extends RuntimeException {

    public McException(String message) {
        super(message);
    }

    public static void assertParamException_Null(Map map, String key) {
        assertParamException_Null(map, new String[]{key});
    }

    public static void assertParamException_Null(Map map, String[] keys) {
        for (String key : keys) {
            // ObjectUtil.isEmpty treats null, empty strings and empty collections or arrays as
            // missing. Checking stops at the first missing key.
            assertAccessException(ObjectUtil.isEmpty(map.get(key)), "缺少参数: " + key);
        }
    }

    public static void assertAccessException(boolean condition, String message) {
        // Throws when the condition is true, so callers pass the failure condition, not the
        // expected one.
        if (condition) throw new McException(message);
    }
}
