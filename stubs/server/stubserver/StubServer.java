// Stand-in for the back end, on 127.0.0.1:30074 (the app's fat.example, through stubs/hosts):
// the config service answers per channel from channels.json, the two upload services check and
// keep the images they receive, and the channel check verifies the SHA-1 sign with its own secret.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    public static final int PORT = 30074;

    /** The images received, by user id. */
    public static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private static HttpServer server;
    private static JsonObject data;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        data = JsonParser.parseReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("channels.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/oas/restapi/service", handler(StubServer::config));
        server.createContext("/oas/upload/image", handler(StubServer::advancedUpload));
        server.createContext("/ydkh/upload", handler(StubServer::upload));
        server.createContext("/openacc/checkChannel", handler(StubServer::checkChannel));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private interface Service {
        JsonObject answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    private static HttpHandler handler(Service service) {
        return exchange -> {
            byte[] out;
            int status = 200;
            try {
                out = service.answer(exchange, exchange.getRequestBody().readAllBytes()).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 400;
                out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        };
    }

    /** getNativeAppConfig: the config of the posted channelId. */
    private static JsonObject config(HttpExchange exchange, byte[] body) throws Exception {
        if (!"serviceKey=getNativeAppConfig".equals(exchange.getRequestURI().getQuery())) {
            return result("responseCode", "404", "responseMsg", "unknown service");
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JsonObject channel = data.getAsJsonObject("channels").getAsJsonObject(String.valueOf(form.get("channelId")));
        if (channel == null) {
            return result("responseCode", "1", "responseMsg", "unknown channel");
        }
        JsonObject answer = channel.deepCopy();
        answer.addProperty("responseCode", "0");
        return answer;
    }

    /** The upload of AdvancedUploadImage: the image as Base64 in a text field. */
    private static JsonObject advancedUpload(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = multipart(exchange, body);
        String userId = text(parts.get("userId"));
        byte[] image = Base64.getDecoder().decode(text(parts.get("flist[0].base64Data")));
        if (userId.isEmpty() || text(parts.get("channel")).isEmpty() || text(parts.get("flist[0].fileType")).isEmpty()) {
            return result("responseCode", "3", "responseMsg", "missing field");
        }
        if (!isImage(image)) {
            return result("responseCode", "2", "responseMsg", "not an image");
        }
        images.put(userId, image);
        return result("responseCode", "0", "responseMsg", "ok");
    }

    /** The upload of UploadImage: the image as the file part img_data. */
    private static JsonObject upload(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = multipart(exchange, body);
        String userId = text(parts.get("user_id"));
        byte[] image = parts.get("img_data");
        if (userId.isEmpty() || image == null) {
            return result("error_no", "1", "error_info", "missing field");
        }
        if (!isImage(image)) {
            return result("error_no", "2", "error_info", "not an image");
        }
        images.put(userId, image);
        return result("error_no", "0", "error_info", "ok");
    }

    /** Signed channel check: sign = SHA-1 of the app's secret and the raw body. */
    private static JsonObject checkChannel(HttpExchange exchange, byte[] body) throws Exception {
        String request = new String(body, StandardCharsets.UTF_8);
        int at = request.indexOf(",\"body\":");
        String rawBody = request.substring(at + ",\"body\":".length(), request.lastIndexOf('}'));
        JsonObject head = JsonParser.parseString(request).getAsJsonObject().getAsJsonObject("head");
        JsonObject secrets = data.getAsJsonObject("appSecrets");
        String appId = head.get("appId").getAsString();
        if (!secrets.has(appId) || !sha1(secrets.get(appId).getAsString() + rawBody).equals(head.get("sign").getAsString())) {
            return result("resCode", "1001", "resMsg", "sign error");
        }
        JsonObject channels = data.getAsJsonObject("channels");
        JsonArray resBody = new JsonArray();
        for (String id : JsonParser.parseString(rawBody).getAsJsonObject().get("channel_ids").getAsString().split("-")) {
            if (channels.has(id)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("results", id);
                entry.addProperty("pass", "1");
                resBody.add(entry);
            }
        }
        JsonObject answer = result("resCode", "0", "resMsg", "ok");
        answer.add("resBody", resBody);
        return answer;
    }

    private static JsonObject result(String codeName, String code, String msgName, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty(codeName, code);
        o.addProperty(msgName, msg);
        return o;
    }

    private static boolean isImage(byte[] b) {
        boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff;
        boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        return jpeg || png;
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** multipart/form-data parts by name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
