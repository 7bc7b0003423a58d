/*
 * Wraps a Spring Data page as a map. Page numbers start at zero, so the first page reports
 * pageNumber 1.
 */
package com.syvono.server.aliwork;

import com.syvono.Util.UtilMap;

import java.util.Map;

import org.springframework.data.domain.Page;

public class YDR {

    public static Map formatPage(Page page) {
        return UtilMap.map("data, totalCount, pageNumber", page.getContent(), page.getTotalElements(), page.getNumber() + 1);
    }
}
