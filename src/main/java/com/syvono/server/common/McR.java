/*
 * Uniform reply body: code 0 with "success" from the factory methods, code 1 from
 * McExceptionHandler, plus optional data.
 */
package com.syvono.server.common;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class McR {
    private int code;
    private String msg;
    private Object data;

    public static McR success() {
        return success(null);
    }

    public static McR success(Object data) {
        return new McR(0, "success", data);
    }
}
