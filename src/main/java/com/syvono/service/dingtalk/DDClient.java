/*
 * Calls the older DingTalk server API under the configured oapi base URL. Every JSON reply passes
 * through check, which throws McException with errmsg when errcode is non-zero. getAccessToken
 * fetches a new token on each call without caching it, and post is the shared JSON POST helper
 * that DDClient_Workflow also uses.
 */
package com.syvono.service.dingtalk;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.server.common.McException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DDClient {

    @Value("${dingtalk.oapi}")
    private String oapi;
    @Value("${dingtalk.app-key}")
    private String appKey;
    @Value("${dingtalk.app-secret}")
    private String appSecret;
    @Value("${dingtalk.agent-id}")
    private String agentId;

    public String getAccessToken() {
        return check(HttpUtil.get(oapi + "/gettoken?appkey=" + appKey + "&appsecret=" + appSecret)).getString("access_token");
    }

    /**
     * 下载文件, 上传至用户的审批钉盘空间, 返回 dentry
     */
    public Map uploadFileFormUrl(String token, String userId, String url, String fileName) {
        // The steps run in order: download the file, look up the user's approval space, upload the
        // bytes as media, then add that media to the space's root folder (folder_id 0). The dentry
        // comes back as a JSON string and is parsed into a map for
        // DDFormComponentDto.formatAttachment.
        byte[] file = HttpUtil.downloadBytes(url);
        String spaceId = post("/topapi/processinstance/cspace/info", token, UtilMap.map("user_id", userId))
                .getJSONObject("result").getString("space_id");
        String mediaId = check(HttpRequest.post(oapi + "/file/upload/single?access_token=" + token + "&agent_id=" + agentId + "&file_size=" + file.length)
                .form("file", file, fileName).execute().body()).getString("media_id");
        String dentry = check(HttpUtil.get(oapi + "/cspace/add?access_token=" + token + "&agent_id=" + agentId + "&media_id=" + mediaId
                + "&space_id=" + spaceId + "&folder_id=0&name=" + fileName)).getString("dentry");
        return JSON.parseObject(dentry);
    }

    JSONObject post(String path, String token, Object body) {
        return check(HttpRequest.post(oapi + path + "?access_token=" + token).body(JSON.toJSONString(body)).execute().body());
    }

    private static JSONObject check(String body) {
        JSONObject rsp = JSON.parseObject(body);
        // A reply without errcode reads as 0 and so counts as success.
        McException.assertAccessException(rsp.getIntValue("errcode") != 0, rsp.getString("errmsg"));
        return rsp;
    }
}
