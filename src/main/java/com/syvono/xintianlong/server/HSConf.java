/*
 * Gives static access to HS addresses read from Spring's Environment, plus the map from HS company
 * type to DingTalk company name.
 */
package com.syvono.xintianlong.server;

import com.syvono.Util.UtilMap;

import java.util.Map;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * HS 的公司主体与地址
 */
@Component
public class HSConf {

    /**
     * HS 公司类型 -> 钉钉表单上的公司主体名称
     */
    public static final Map SUB_CORP_DD = UtilMap.map("HJ, JT", "HJ公司, JT公司");

    /**
     * Set once when Spring constructs this component; static calls made before that throw
     * NullPointerException.
     */
    private static Environment env;

    public HSConf(Environment env) {
        HSConf.env = env;
    }

    /**
     * 该单号可打印单据的 HS 地址
     */
    public static String getAttachmentUrl(String orderCode, String corpType) {
        // getRequiredProperty throws IllegalStateException when the host is not configured.
        return env.getRequiredProperty("hs.document-host") + "/document?corpType=" + corpType + "&orderCode=" + orderCode;
    }

    /**
     * 该公司类型接收审批结果的 HS 地址
     */
    public static String getApproveResultUrl(String corpType) {
        // For example, corpType "JT" reads hs.approve-result-url.JT.
        return env.getRequiredProperty("hs.approve-result-url." + corpType);
    }
}
