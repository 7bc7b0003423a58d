/*
 * In-process HTTP server imitating DingTalk's token, file, approval and YiDa routes, keeping all
 * state in concurrent in-memory maps. Routes under /v1.0/ check the x-acs-dingtalk-access-token
 * header and fail with HTTP 400. Other routes except /gettoken check the access_token query
 * parameter and fail with errcode 40000. Creating, executing or terminating an instance queues
 * callback events on a single-thread executor, which encrypts and signs them the way
 * DDCallbackController checks them and posts them one at a time.
 */
package standin;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for DingTalk: the old API's routes, the new API's YiDa routes and the approval events, as
 * ../shared/dingtalk-api.md fixes them. It keeps tokens, process instances, files and YiDa form instances in memory,
 * and sends each event, in order, after answering the call that caused it.
 */
public class DingTalkStub {

    public final String appKey = System.getProperty("dingtalk.app-key", "ding-app-key");
    public final String appSecret = System.getProperty("dingtalk.app-secret", "ding-app-secret");
    public final String token = System.getProperty("dingtalk.callback.token", "ding-callback-token");
    private final String aesKey = System.getProperty("dingtalk.callback.aes-key", "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG");
    public String callbackUrl = System.getProperty("dingtalk.callback-url", "http://localhost:8080/dd/callback");

    public final Map<String, JSONObject> instances = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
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
        if (path.startsWith("/v1.0/")) {
            try {
                if (!tokens.contains(exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token"))) throw new IllegalArgumentException("无效的 token");
                reply = yida(path, query, JSON.parseObject(new String(raw, StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException e) {
                status = 400;
                reply = new JSONObject().fluentPut("code", "InvalidParameter").fluentPut("message", e.getMessage());
            }
        } else if (path.equals("/gettoken")) {
            reply = token(query);
        } else if (!tokens.contains(query.get("access_token"))) {
            reply = error("不合法的access_token");
        } else if (path.equals("/file/upload/single")) {
            String mediaId = "@media" + IdUtil.simpleUUID();
            files.put(mediaId, filePart(raw, exchange.getRequestHeaders().getFirst("Content-Type")));
            reply = ok().fluentPut("media_id", mediaId);
        } else if (path.equals("/cspace/add")) {
            reply = addToSpace(query);
        } else {
            reply = oapi(path, JSON.parseObject(new String(raw, StandardCharsets.UTF_8)));
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject token(Map<String, String> query) {
        if (!appKey.equals(query.get("appkey")) || !appSecret.equals(query.get("appsecret"))) return error("不合法的appKey或appSecret");
        String accessToken = IdUtil.simpleUUID();
        tokens.add(accessToken);
        // Tokens here never expire and stay valid for the life of the process, although the reply
        // states 7200 seconds; DingTalk access tokens do expire after that time.
        return ok().fluentPut("access_token", accessToken).fluentPut("expires_in", 7200);
    }

    private JSONObject addToSpace(Map<String, String> query) {
        byte[] file = files.get(query.get("media_id"));
        if (file == null) return error("media_id 不存在");
        String fileId = IdUtil.simpleUUID();
        files.put(fileId, file);
        String name = query.get("name");
        return ok().fluentPut("dentry", JSON.toJSONString(new JSONObject().fluentPut("space_id", query.get("space_id"))
                .fluentPut("file_id", fileId).fluentPut("file_name", name).fluentPut("file_size", file.length).fluentPut("file_type", FileUtil.extName(name))));
    }

    private JSONObject oapi(String path, JSONObject body) {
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
                return instance == null ? error("审批实例不存在") : ok().fluentPut("process_instance", instance);
            case "/topapi/process/instance/terminate":
            case "/topapi/process/instance/execute":
                JSONObject request = body.getJSONObject("request");
                String instanceId = request.getString("process_instance_id");
                JSONObject running = instances.get(instanceId);
                if (running == null || !Arrays.asList("NEW", "RUNNING").contains(running.getString("status"))) return error("审批实例不在审批中");
                if (path.endsWith("terminate")) {
                    running.put("status", "TERMINATED");
                    sendEvent("bpms_instance_change", instanceId, "terminate", null, null);
                } else {
                    running.fluentPut("status", "COMPLETED").put("result", request.getString("result"));
                    sendEvent("bpms_task_change", instanceId, "finish", request.getString("result"), request.getString("remark"));
                    sendEvent("bpms_instance_change", instanceId, "finish", request.getString("result"), null);
                }
                return ok().fluentPut("result", true);
            default:
                return error("不支持的接口 " + path);
        }
    }

    private JSONObject yida(String path, Map<String, String> query, JSONObject body) {
        List<JSONObject> form = forms.computeIfAbsent(body.getString("formUuid"), k -> new ArrayList<>());
        if (path.equals("/v1.0/yida/forms/instances")) {
            String formInstanceId = "FINST-" + IdUtil.simpleUUID();
            form.add(new JSONObject().fluentPut("formInstanceId", formInstanceId).fluentPut("formData", JSON.parseObject(body.getString("formDataJson"))));
            return new JSONObject().fluentPut("result", formInstanceId);
        }
        if (!path.equals("/v1.0/yida/forms/instances/advances/queryAll") && !path.equals("/v1.0/yida/processes/instances")) {
            throw new IllegalArgumentException("不支持的接口 " + path);
        }
        JSONArray conditions = JSON.parseArray(body.getString("searchCondition"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject instance : form) {
            if (conditions.stream().allMatch(c -> matches(instance.getJSONObject("formData"), (JSONObject) c))) found.add(instance);
        }
        int pageNumber = Integer.parseInt(query.getOrDefault("pageNumber", body.getString("pageNumber")));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", body.getString("pageSize")));
        int from = Math.min((pageNumber - 1) * pageSize, found.size());
        return new JSONObject().fluentPut("pageNumber", pageNumber).fluentPut("totalCount", found.size())
                .fluentPut("data", found.subList(from, Math.min(from + pageSize, found.size())));
    }

    private static boolean matches(JSONObject formData, JSONObject condition) {
        String field = formData.getString(condition.getString("key"));
        if ("eq".equals(condition.getString("operator"))) return condition.getString("value").equals(field);
        // Only "eq" and "between" conditions are supported here, and any other operator fails the
        // request; YiDa accepts further operators.
        if (!"between".equals(condition.getString("operator"))) throw new IllegalArgumentException("不支持的 operator");
        JSONArray range = JSON.parseArray(condition.getString("value"));
        return field != null && Double.parseDouble(field) >= range.getDoubleValue(0) && Double.parseDouble(field) <= range.getDoubleValue(1);
    }

    private static byte[] filePart(byte[] raw, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(boundary)) {
            if (part.contains("name=\"file\"")) {
                return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new byte[0];
    }

    private void sendEvent(String eventType, String processInstanceId, String type, String result, String remark) {
        JSONObject event = new JSONObject().fluentPut("EventType", eventType).fluentPut("processInstanceId", processInstanceId)
                .fluentPut("processCode", instances.get(processInstanceId).getString("process_code"))
                .fluentPut("type", type).fluentPut("result", result).fluentPut("remark", remark);
        events.execute(() -> sendMessage(event.toJSONString(), token));
    }

    /**
     * Posts a message to the callback URL, encrypted and signed with signToken; answers the project's reply
     * decrypted, or null when the reply is not encrypted and signed as it should be.
     */
    public String sendMessage(String message, String signToken) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = IdUtil.simpleUUID().substring(0, 8);
        String encrypt = encrypt(message);
        String signature = sign(signToken, timestamp, nonce, encrypt);
        JSONObject reply = JSON.parseObject(HttpUtil.post(callbackUrl + "?signature=" + signature + "&msg_signature=" + signature
                + "&timestamp=" + timestamp + "&nonce=" + nonce, new JSONObject().fluentPut("encrypt", encrypt).toJSONString()));
        String answer = reply.getString("encrypt");
        boolean signed = answer != null && reply.getString("msg_signature").equals(sign(token, reply.getString("timeStamp"), reply.getString("nonce"), answer));
        if (!signed) return null;
        ByteBuffer plain = ByteBuffer.wrap(aes().decrypt(answer));
        return new String(plain.array(), 20, plain.getInt(16), StandardCharsets.UTF_8);
    }

    private static String sign(String... parts) {
        Arrays.sort(parts);
        return SecureUtil.sha1(String.join("", parts));
    }

    private AES aes() {
        byte[] key = Base64.getDecoder().decode(aesKey + "=");
        return new AES(Mode.CBC, Padding.NoPadding, key, Arrays.copyOf(key, 16));
    }

    private String encrypt(String message) {
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        byte[] app = appKey.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msg.length + app.length;
        int pad = 32 - length % 32;
        ByteBuffer plain = ByteBuffer.allocate(length + pad).put(IdUtil.fastUUID().substring(0, 16).getBytes()).putInt(msg.length).put(msg).put(app);
        while (plain.hasRemaining()) plain.put((byte) pad);
        return aes().encryptBase64(plain.array());
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("errcode", 0).fluentPut("errmsg", "ok");
    }

    private static JSONObject error(String errmsg) {
        // Every error here uses errcode 40000, whereas DingTalk returns different codes for
        // different errors.
        return new JSONObject().fluentPut("errcode", 40000).fluentPut("errmsg", errmsg);
    }
}
