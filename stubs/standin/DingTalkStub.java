package standin;

import cn.hutool.core.util.IdUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for DingTalk (old API, new API's YiDa routes, approval events), as ../shared/dingtalk-api.md fixes them.
 * It keeps tokens, process instances, uploaded files and YiDa form instances in memory, and sends each event, in
 * order, after it has answered the call that caused it.
 */
public class DingTalkStub {

    public final String appKey = System.getProperty("dingtalk.app-key", "ding-app-key");
    public final String appSecret = System.getProperty("dingtalk.app-secret", "ding-app-secret");
    public final String token = System.getProperty("dingtalk.callback.token", "ding-callback-token");
    public final String aesKey = System.getProperty("dingtalk.callback.aes-key", "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG");
    public String callbackUrl = System.getProperty("dingtalk.callback-url", "http://localhost:8080/dd/callback");

    public final Map<String, JSONObject> instances = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> acknowledged = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> forms = new ConcurrentHashMap<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor();
    private final HttpServer server;

    public DingTalkStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = HttpUtil.decodeParamMap(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JSONObject reply;
        int status = 200;
        try {
            if (path.startsWith("/v1.0/")) {
                if (!tokens.contains(exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token"))) {
                    throw new IllegalArgumentException("InvalidAuthentication");
                }
                reply = yida(path, query, JSON.parseObject(new String(raw, StandardCharsets.UTF_8)));
            } else if (path.equals("/gettoken")) {
                reply = token(query);
            } else if (!tokens.contains(query.get("access_token"))) {
                reply = error(40014, "不合法的access_token");
            } else {
                reply = oapi(path, query, raw, exchange.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            reply = new JSONObject().fluentPut("code", "InvalidParameter").fluentPut("message", e.getMessage());
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject token(Map<String, String> query) {
        if (!appKey.equals(query.get("appkey")) || !appSecret.equals(query.get("appsecret"))) {
            return error(40089, "不合法的appKey或appSecret");
        }
        String accessToken = IdUtil.simpleUUID();
        tokens.add(accessToken);
        return ok().fluentPut("access_token", accessToken).fluentPut("expires_in", 7200);
    }

    private JSONObject oapi(String path, Map<String, String> query, byte[] raw, String contentType) {
        if (path.equals("/file/upload/single")) {
            String mediaId = "@media" + IdUtil.simpleUUID();
            uploads.put(mediaId, filePart(raw, contentType));
            return ok().fluentPut("media_id", mediaId);
        }
        if (path.equals("/cspace/add")) {
            byte[] file = uploads.get(query.get("media_id"));
            if (file == null) return error(40004, "media_id 不存在");
            String fileId = IdUtil.simpleUUID();
            files.put(fileId, file);
            String name = query.get("name");
            return ok().fluentPut("dentry", JSON.toJSONString(new JSONObject().fluentPut("space_id", query.get("space_id"))
                    .fluentPut("file_id", fileId).fluentPut("file_name", name).fluentPut("file_size", file.length)
                    .fluentPut("file_type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "file")));
        }
        JSONObject body = JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
        switch (path) {
            case "/topapi/processinstance/cspace/info":
                return ok().fluentPut("result", new JSONObject().fluentPut("space_id", "space-" + body.getString("user_id")));
            case "/topapi/processinstance/create":
                String id = IdUtil.simpleUUID();
                instances.put(id, body.fluentPut("status", "RUNNING").fluentPut("result", ""));
                sendEvent("bpms_instance_change", id, "start", null, null);
                sendEvent("bpms_task_change", id, "start", null, null);
                return ok().fluentPut("process_instance_id", id);
            case "/topapi/processinstance/get":
                JSONObject instance = instances.get(body.getString("process_instance_id"));
                return instance == null ? error(400, "审批实例不存在") : ok().fluentPut("process_instance", instance);
            case "/topapi/process/instance/terminate":
            case "/topapi/process/instance/execute":
                JSONObject request = body.getJSONObject("request");
                String instanceId = request.getString("process_instance_id");
                JSONObject running = instances.get(instanceId);
                if (running == null || !Arrays.asList("NEW", "RUNNING").contains(running.getString("status"))) {
                    return error(400, "审批实例不在审批中");
                }
                if (path.endsWith("terminate")) {
                    running.fluentPut("status", "TERMINATED");
                    sendEvent("bpms_instance_change", instanceId, "terminate", null, null);
                } else {
                    String result = request.getString("result");
                    running.fluentPut("status", "COMPLETED").fluentPut("result", result);
                    sendEvent("bpms_task_change", instanceId, "finish", result, request.getString("remark"));
                    sendEvent("bpms_instance_change", instanceId, "finish", result, null);
                }
                return ok().fluentPut("result", true);
            default:
                return error(404, "不支持的接口 " + path);
        }
    }

    private JSONObject yida(String path, Map<String, String> query, JSONObject body) {
        String formUuid = body.getString("formUuid");
        if (path.equals("/v1.0/yida/forms/instances")) {
            String formInstanceId = "FINST-" + IdUtil.simpleUUID();
            forms.computeIfAbsent(formUuid, k -> new ArrayList<>()).add(new JSONObject()
                    .fluentPut("formInstanceId", formInstanceId).fluentPut("formData", JSON.parseObject(body.getString("formDataJson"))));
            return new JSONObject().fluentPut("result", formInstanceId);
        }
        if (!path.equals("/v1.0/yida/forms/instances/advances/queryAll") && !path.equals("/v1.0/yida/processes/instances")) {
            throw new IllegalArgumentException("不支持的接口 " + path);
        }
        JSONArray conditions = JSON.parseArray(body.getString("searchCondition"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject form : forms.getOrDefault(formUuid, new ArrayList<>())) {
            if (conditions.stream().allMatch(c -> matches(form.getJSONObject("formData"), (JSONObject) c))) found.add(form);
        }
        int pageNumber = Integer.parseInt(query.getOrDefault("pageNumber", body.getString("pageNumber")));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", body.getString("pageSize")));
        int from = Math.min((pageNumber - 1) * pageSize, found.size());
        return new JSONObject().fluentPut("pageNumber", pageNumber).fluentPut("totalCount", found.size())
                .fluentPut("data", found.subList(from, Math.min(from + pageSize, found.size())));
    }

    private static boolean matches(JSONObject formData, JSONObject condition) {
        Object field = formData.get(condition.getString("key"));
        switch (condition.getString("operator")) {
            case "eq":
                return field != null && String.valueOf(field).equals(condition.getString("value"));
            case "between":
                JSONArray range = JSON.parseArray(condition.getString("value"));
                return field != null && Double.parseDouble(String.valueOf(field)) >= range.getDoubleValue(0)
                        && Double.parseDouble(String.valueOf(field)) <= range.getDoubleValue(1);
            default:
                throw new IllegalArgumentException("不支持的 operator " + condition.getString("operator"));
        }
    }

    private static byte[] filePart(byte[] raw, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (part.contains("name=\"file\"") && start >= 0) {
                return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IllegalArgumentException("缺少文件");
    }

    private void sendEvent(String eventType, String processInstanceId, String type, String result, String remark) {
        JSONObject event = new JSONObject().fluentPut("EventType", eventType).fluentPut("processInstanceId", processInstanceId)
                .fluentPut("processCode", instances.get(processInstanceId).getString("process_code"))
                .fluentPut("type", type).fluentPut("result", result).fluentPut("remark", remark);
        events.execute(() -> sendMessage(event.toJSONString(), token));
    }

    /**
     * Sends a message to the callback URL encrypted and signed with the given token, and keeps the project's
     * answer when it is "success" correctly encrypted and signed.
     */
    public void sendMessage(String message, String signToken) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = IdUtil.simpleUUID().substring(0, 8);
        String encrypt = encrypt(message);
        String signature = sign(signToken, timestamp, nonce, encrypt);
        String answer = HttpUtil.post(callbackUrl + "?signature=" + signature + "&msg_signature=" + signature + "&timestamp="
                + timestamp + "&nonce=" + nonce, new JSONObject().fluentPut("encrypt", encrypt).toJSONString());
        JSONObject reply = JSON.parseObject(answer);
        String replyEncrypt = reply.getString("encrypt");
        if (replyEncrypt != null && reply.getString("msg_signature")
                .equals(sign(token, reply.getString("timeStamp"), reply.getString("nonce"), replyEncrypt))) {
            synchronized (acknowledged) {
                acknowledged.add(decrypt(replyEncrypt));
            }
        }
    }

    private static String sign(String... parts) {
        Arrays.sort(parts);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] cipher(int mode, byte[] data) {
        try {
            byte[] key = Base64.getDecoder().decode(aesKey + "=");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String message) {
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        byte[] app = appKey.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msg.length + app.length;
        int pad = 32 - length % 32;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        ByteBuffer plain = ByteBuffer.allocate(length + pad).put(random).putInt(msg.length).put(msg).put(app);
        while (plain.hasRemaining()) plain.put((byte) pad);
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, plain.array()));
    }

    private String decrypt(String encrypt) {
        ByteBuffer plain = ByteBuffer.wrap(cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypt)));
        return new String(plain.array(), 20, plain.getInt(16), StandardCharsets.UTF_8);
    }

    private static JSONObject ok() {
        return error(0, "ok");
    }

    private static JSONObject error(int errcode, String errmsg) {
        return new JSONObject().fluentPut("errcode", errcode).fluentPut("errmsg", errmsg);
    }
}
