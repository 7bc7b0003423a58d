/*
 * Base of the service tests: boots the service on a random port over in-memory H2 and starts
 * DingTalkStub and HSStub once per JVM in a static block. DynamicPropertySource points the
 * service's DingTalk and HS URLs at them before the context starts, and each test first sets the
 * callback URL DingTalkStub delivers events to. The helpers post JSON, sign HS pushes, call
 * DingTalkStub with a freshly fetched token, and poll for background work.
 */
package com.syvono.xintianlong;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.DingTalkStub;
import standin.HSStub;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The service as Boot joins it, on in-memory H2 databases, against the stand-ins started in-process.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "hs.h2=mem:")
abstract class ServiceTest {

    static final DingTalkStub dingTalk;
    static final HSStub hs;

    static {
        try {
            // Port 0 lets the system pick a free port; url() reports the real one.
            dingTalk = new DingTalkStub(0);
            hs = new HSStub(0);
        } catch (IOException e) {
            // A static initializer cannot throw a checked IOException, so it is wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("dingtalk.oapi", dingTalk::url);
        registry.add("dingtalk.api", dingTalk::url);
        registry.add("hs.document-host", hs::url);
        registry.add("hs.approve-result-url.HJ", () -> hs.url() + "/HJ/approve-result");
        registry.add("hs.approve-result-url.JT", () -> hs.url() + "/JT/approve-result");
    }

    @LocalServerPort
    int port;

    @BeforeEach
    void pointDingTalkAtService() {
        // The service's port is known only once the context is up, so the callback URL is set
        // before each test.
        dingTalk.callbackUrl = "http://localhost:" + port + "/dd/callback";
    }

    JSONObject post(String path, Object body) {
        return post(path, body, null);
    }

    JSONObject post(String path, Object body, String authorization) {
        return JSON.parseObject(HttpRequest.post("http://localhost:" + port + path).header("Authorization", authorization)
                .body(JSON.toJSONString(body)).execute().body());
    }

    /**
     * A push from HS, signed as HS signs it
     */
    JSONObject push(String path, JSONObject data) {
        // The signature is md5(orderCode + corpType + "hs-secret"), e.g. order "A1" of corp "HJ"
        // is signed md5("A1HJhs-secret").
        return post(path, data, SecureUtil.md5(data.getString("orderCode") + data.getString("corpType") + "hs-secret"));
    }

    static JSONObject dingTalkCall(String path, Object body) {
        // A token is fetched for every call from DingTalkStub's appKey and appSecret.
        String token = JSON.parseObject(HttpUtil.get(dingTalk.url() + "/gettoken?appkey=" + dingTalk.appKey + "&appsecret=" + dingTalk.appSecret))
                .getString("access_token");
        // Paths under /v1.0/ carry the token only in the x-acs-dingtalk-access-token header; older
        // paths also take it as the access_token query parameter.
        String url = dingTalk.url() + path + (path.startsWith("/v1.0/") ? "" : "?access_token=" + token);
        return JSON.parseObject(HttpRequest.post(url).header("x-acs-dingtalk-access-token", token).body(JSON.toJSONString(body)).execute().body());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart (about 10 seconds), then asserts the condition once
        // more so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
}
