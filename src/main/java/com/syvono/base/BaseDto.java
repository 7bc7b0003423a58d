/*
 * Round-trips an object through fastjson, so every Date comes back as formatted text inside plain
 * JSON objects and arrays.
 */
package com.syvono.base;

import com.alibaba.fastjson.JSON;

public class BaseDto {

    /**
     * 日期转为 yyyy-MM-dd HH:mm:ss 文本
     */
    public static Object jsonFormatDateTime(Object data) {
        return JSON.parse(JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd HH:mm:ss"));
    }
}
