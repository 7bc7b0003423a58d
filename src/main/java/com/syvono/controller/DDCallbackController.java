/*
 * Receives DingTalk approval callbacks. It checks the signature, decrypts the event, hands it to
 * DDEvent_Delegate according to its event and change type, and answers with an encrypted, signed
 * "success". sign, encrypt and decrypt share the configured callback token, AES key and app key,
 * so the reply is protected with the same secrets that verified the request. aes() builds a new
 * cipher on each call, so no cipher state is shared between requests.
 */
package com.syvono.controller;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.delegate.DDEvent_Delegate;
import com.syvono.server.common.McException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 钉钉事件回调: 验签, 解密, 分发给 DDEvent_Delegate, 应答加密的 "success"
 */
public class DDCallbackController {

    private final static Logger log = LoggerFactory.getLogger(DDCallbackController.class);

    @Autowired
    private DDEvent_Delegate delegate;
    @Value("${dingtalk.callback.token}")
    private String token;
    @Value("${dingtalk.callback.aes-key}")
    private String aesKey;
    @Value("${dingtalk.app-key}")
    private String appKey;

    @PostMapping("callback")
    public Map callback(@RequestParam("msg_signature") String signature, @RequestParam String timestamp,
                        @RequestParam String nonce, @RequestBody Map<String, String> body) {
        String encrypt = body.get("encrypt");
        // The signature is checked before anything is decrypted. A mismatch throws McException,
        // which McExceptionHandler answers with code 1, and no event is dispatched.
        McException.assertAccessException(!signature.equals(sign(timestamp, nonce, encrypt)), "回调签名校验失败");
        JSONObject event = JSON.parseObject(decrypt(encrypt));
        log.info("钉钉回调事件, {}", event);
        String id = event.getString("processInstanceId");
        String code = event.getString("processCode");
        // Only the exact string "agree" counts as approval; a missing or different result is
        // treated as refusal.
        boolean isAgree = "agree".equals(event.getString("result"));
        // The switch key joins both fields, e.g. "bpms_task_change/finish". Unknown combinations,
        // including missing fields ("null/null"), are ignored but still answered with success.
        switch (event.getString("EventType") + "/" + event.getString("type")) {
            case "bpms_task_change/start":
                delegate.executeEvent_Task_Start(id, code);
                break;
            case "bpms_task_change/finish":
                delegate.executeEvent_Task_Finish(id, code, isAgree, event.getString("remark"));
                break;
            case "bpms_task_change/redirect":
                delegate.executeEvent_Task_Redirect(id, code);
                break;
            case "bpms_instance_change/start":
                delegate.executeEvent_Instance_Start(id, code);
                break;
            case "bpms_instance_change/finish":
                delegate.executeEvent_Instance_Finish(id, code, isAgree, false);
                break;
            case "bpms_instance_change/terminate":
                // Termination reuses the finish handler, with isAgree false and isTerminate true.
                delegate.executeEvent_Instance_Finish(id, code, false, true);
                break;
            default:
        }
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String replyNonce = RandomUtil.randomString(8);
        // The reply carries its own millisecond timestamp and an 8-character random nonce, and
        // these are the values that are signed.
        String reply = encrypt("success");
        return UtilMap.map("msg_signature, timeStamp, nonce, encrypt", sign(timeStamp, replyNonce, reply), timeStamp, replyNonce, reply);
    }

    private String sign(String timestamp, String nonce, String encrypt) {
        String[] parts = {token, timestamp, nonce, encrypt};
        // Sorting the four strings makes the hash independent of argument order; the request and
        // the reply are signed the same way.
        Arrays.sort(parts);
        return SecureUtil.sha1(String.join("", parts));
    }

    private AES aes() {
        // Appending "=" restores the Base64 padding, so a 43-character key decodes to 32 bytes and
        // gives AES-256. The IV is the first 16 key bytes.
        byte[] key = Base64.getDecoder().decode(aesKey + "=");
        return new AES(Mode.CBC, Padding.NoPadding, key, Arrays.copyOf(key, 16));
    }

    private String decrypt(String encrypt) {
        ByteBuffer plain = ByteBuffer.wrap(aes().decrypt(Base64.getDecoder().decode(encrypt)));
        // The plaintext is 16 random bytes, a 4-byte big-endian message length, the message, then
        // the app key and padding. Reading exactly that length from offset 20 skips the trailing
        // app key and pad bytes.
        int length = plain.getInt(16);
        return new String(plain.array(), 20, length, StandardCharsets.UTF_8);
    }

    private String encrypt(String message) {
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        byte[] app = appKey.getBytes(StandardCharsets.UTF_8);
        int size = 20 + msg.length + app.length;
        // Pads to a multiple of 32 with 1 to 32 copies of the byte value pad. For example,
        // "success" (7 bytes) with a 12-byte app key gives size 39, pad 25 and a 64-byte buffer.
        // The cipher uses NoPadding because the padding is added here.
        int pad = 32 - size % 32;
        ByteBuffer plain = ByteBuffer.allocate(size + pad);
        plain.put(RandomUtil.randomBytes(16)).putInt(msg.length).put(msg).put(app);
        while (plain.hasRemaining()) plain.put((byte) pad);
        return aes().encryptBase64(plain.array());
    }
}
