/*
 * Queries YiDa form or process instances. The YDParam fields are merged with the configured app
 * type, system token and user id, posted with a new access token from DDClient, and the reply is
 * read as a DDR_New. Only page 1 with up to 100 rows is fetched, so totalCount can exceed the rows
 * in data.
 */
package com.syvono.service.aliwork;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.server.dingtalk.DDR_New;
import com.syvono.service.dingtalk.DDClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class YDClient {

    private static final int PAGE_SIZE = 100;

    @Autowired
    private DDClient ddClient;
    @Value("${dingtalk.api}")
    private String api;
    @Value("${yida.app-type}")
    private String appType;
    @Value("${yida.system-token}")
    private String systemToken;
    @Value("${yida.user-id}")
    private String userId;

    /**
     * 宜搭表单/流程实例查询 (第一页)
     */
    public DDR_New queryData(YDParam param, YDConf.FORM_QUERY query) {
        JSONObject body = (JSONObject) JSON.toJSON(param);
        body.fluentPut("appType", appType).fluentPut("systemToken", systemToken).fluentPut("userId", userId)
                .fluentPut("pageNumber", 1).fluentPut("pageSize", PAGE_SIZE);
        // Page number and size are sent both in the query string and in the body.
        HttpResponse rsp = HttpRequest.post(api + query.path + "?pageNumber=1&pageSize=" + PAGE_SIZE)
                .header("x-acs-dingtalk-access-token", ddClient.getAccessToken())
                .body(body.toJSONString()).execute();
        // A non-2xx status raises McException carrying the reply's message field.
        McException.assertAccessException(!rsp.isOk(), JSON.parseObject(rsp.body()).getString("message"));
        return JSON.parseObject(rsp.body(), DDR_New.class);
    }
}
