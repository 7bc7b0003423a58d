/*
 * Holds one page of a list answer: its total count and rows.
 */
package com.syvono.server.dingtalk;

import java.util.List;

import lombok.Data;

/**
 * 钉钉新版接口的分页结果
 */
@Data
public class DDR_New {
    private int totalCount;
    private List data;
}
