/*
 * Query fields that YDClient serializes into the YiDa request body next to its credentials.
 */
package com.syvono.server.aliwork;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class YDParam {
    private String formUuid;
    private String searchCondition;
}
