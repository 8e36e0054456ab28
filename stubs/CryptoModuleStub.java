/*
 * 密码模块替身（stand-in）。真正的密码模块是本机上的设备与宿主程序，不在本项目中；
 * 本程序仅供开发与测试，以 UCMA 库所用的 HTTP 接口应答：
 *   Version、CheckConn（真实尝试TCP连接）、Sign（校验PIN，用启动时生成的密钥做 SHA256withECDSA 签名）、GetAlerts。
 * 启动时打印签名公钥(X.509, base64)，用于验证签名。每个非0错误码同时记为一条告警，由 GetAlerts 取走。
 * 运行: java -cp "target/lib/*" stubs/CryptoModuleStub.java [端口, 默认30000] [PIN, 默认123456]
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public class CryptoModuleStub {

    static final String VERSION = "stub-1.0";
    static final int UCMA_OK = 0, UCMA_ERR_INARG = 503, UCMA_ERR_BADCONN = 504, UCMA_ERR_IN_MODULE = 507;

    static String pin;
    static KeyPair keys;
    static JsonArray alerts = new JsonArray(); // HttpServer 默认单线程分发，无需加锁

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 30000;
        pin = args.length > 1 ? args[1] : "123456";
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        keys = gen.generateKeyPair();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CryptoModuleStub::handle);
        server.start();
        System.out.printf("密码模块替身 %s 已启动 http://127.0.0.1:%d%n", VERSION, port);
        System.out.println("签名公钥(X.509, base64) " + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring(1);
        JsonObject reply = new JsonObject();
        try (Reader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)){
            JsonObject args = JsonParser.parseReader(in).getAsJsonObject();
            JsonElement data;
            switch (method){
                case "Version": data = new JsonPrimitive(VERSION); break;
                case "CheckConn": data = new JsonPrimitive(checkConn(Integer.parseInt(param(args, "port")))); break;
                case "Sign": data = new JsonPrimitive(sign(param(args, "tbs"), param(args, "pin"))); break;
                case "GetAlerts": data = alerts; alerts = new JsonArray(); break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
            }
            reply.addProperty("code", UCMA_OK);
            reply.add("data", data);
        }catch (IllegalArgumentException | IllegalStateException | JsonParseException e){
            reply.addProperty("code", alert(UCMA_ERR_INARG));
        }catch (GeneralSecurityException e){
            reply.addProperty("code", alert(UCMA_ERR_IN_MODULE));
        }
        System.out.printf("%s -> code %s%n", method, reply.get("code"));
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()){
            out.write(body);
        }
    }

    /** 缺少或为空的参数按输入参数错误处理 */
    static String param(JsonObject args, String name) {
        JsonElement v = args.get(name);
        if (v == null || !v.isJsonPrimitive() || v.getAsString().isEmpty())
            throw new IllegalArgumentException("缺少参数 " + name);
        return v.getAsString();
    }

    static int checkConn(int port) {
        try (Socket s = new Socket()){
            s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return UCMA_OK;
        }catch (IOException e){
            return alert(UCMA_ERR_BADCONN);
        }
    }

    static String sign(String tbs, String pin) throws GeneralSecurityException {
        if (!pin.equals(CryptoModuleStub.pin))
            throw new IllegalArgumentException("PIN码错误");
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(keys.getPrivate());
        s.update(Base64.getDecoder().decode(tbs));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    static int alert(int code) {
        JsonObject a = new JsonObject();
        a.addProperty("ts", System.currentTimeMillis());
        a.addProperty("code", code);
        alerts.add(a);
        return code;
    }
}
