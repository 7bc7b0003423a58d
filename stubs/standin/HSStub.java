package standin;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for HS's servers: GET /document answers an order's printable document, computed from the order
 * (a text naming its corp type and order code); POST /{corpType}/approve-result keeps the approval result it got
 * and answers a reply computed from it.
 */
public class HSStub {

    public final List<JSONObject> results = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public HSStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public static String document(String corpType, String orderCode) {
        return "HS 生产任务指定书 " + corpType + " " + orderCode;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/document")) {
            Map<String, String> query = HttpUtil.decodeParamMap(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            reply = document(query.get("corpType"), query.get("orderCode"));
        } else if (path.endsWith("/approve-result")) {
            JSONObject result = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            results.add(result.fluentPut("path", path));
            reply = new JSONObject().fluentPut("code", 0)
                    .fluentPut("msg", "已接收 " + result.getString("orderCode") + " " + result.getString("approveResult")).toJSONString();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
