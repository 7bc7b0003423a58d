/*
 * Turns any McException that escapes a controller into a McR with code 1 and the exception
 * message, and logs it at warn level. No status annotation is set, so the HTTP status stays 200.
 */
package com.syvono.server.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class McExceptionHandler {

    private final static Logger log = LoggerFactory.getLogger(McExceptionHandler.class);

    @ExceptionHandler(McException.class)
    McR handle(McException e) {
        log.warn("请求被拒绝, {}", e.getMessage());
        return new McR(1, e.getMessage(), null);
    }
}
