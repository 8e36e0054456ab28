/*
 * Sends each module operation as an HTTP POST of a JSON object to a loopback port and unwraps the
 * {code, data} reply. Each public method builds its argument object, passes it to call with the
 * operation name, and converts the returned data element. Byte data crosses the wire as Base64.
 * The only field is the base URL, fixed at construction. A non-200 status becomes an IOException
 * and a non-zero reply code becomes a UMCAException, so callers receive data only on success.
 */
package com.calralor.ucma;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * 密码模块HTTP接口客户端
 * 每次调用向 http://127.0.0.1:&lt;port&gt;/&lt;方法名&gt; POST 一个JSON参数对象,
 * 应答为 {"code": 错误码, "data": 数据}, code 非0时抛出 {@link UMCAException}
 */
class UnisignTLCPPxyApi {

    private final String url;

    public UnisignTLCPPxyApi(int port) {
        this.url = String.format("http://127.0.0.1:%d/", port);
    }

    /**
     * 获取密码模块版本号
     * @return 密码模块版本号
     */
    public String Version() throws IOException, UMCAException {
        // Even with no arguments, call still posts the body "{}".
        return call("Version", new JsonObject()).getAsString();
    }

    /**
     * 由密码模块检测是否可以连接到本机端口
     * @param port 待检测端口
     * @return 检测结果错误码
     */
    public int CheckConn(int port) throws IOException, UMCAException {
        JsonObject args = new JsonObject();
        args.addProperty("port", port);
        // The check result is carried in data as an error code, 0 meaning reachable. An
        // unreachable port therefore comes back as a non-zero int, not an exception, as long as
        // the reply's own code is 0.
        return call("CheckConn", args).getAsInt();
    }

    /**
     * 签名
     * @param tbs 待签名数据
     * @param pin 密码模块PIN码
     * @return 签名数据
     */
    public byte[] sign(byte[] tbs, String pin) throws IOException, UMCAException {
        JsonObject args = new JsonObject();
        args.addProperty("tbs", Base64.getEncoder().encodeToString(tbs));
        args.addProperty("pin", pin);
        // Data that is not valid Base64 makes the decoder throw an IllegalArgumentException.
        return Base64.getDecoder().decode(call("Sign", args).getAsString());
    }

    /**
     * 获取密码模块尚未取走的Alert信息
     * @return Alert信息列表
     */
    public List<AlertItem> getAlerts() throws IOException, UMCAException {
        List<AlertItem> items = new ArrayList<>();
        // The data must be a JSON array of objects, each with a long ts and an int code. Order is
        // kept, and an empty array gives an empty list.
        for (JsonElement e : call("GetAlerts", new JsonObject()).getAsJsonArray()){
            JsonObject o = e.getAsJsonObject();
            items.add(new AlertItem(o.get("ts").getAsLong(), o.get("code").getAsInt()));
        }
        return items;
    }

    private JsonElement call(String method, JsonObject args) throws IOException, UMCAException {
        // Every call opens a new connection to the base URL plus the operation name.
        HttpURLConnection conn = (HttpURLConnection) new URL(url + method).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The body has to be written and the stream closed before getResponseCode, which commits
        // the request and reads the reply status.
        try (OutputStream out = conn.getOutputStream()){
            out.write(args.toString().getBytes(StandardCharsets.UTF_8));
        }
        // On a non-200 status the body is not parsed at all.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException(String.format("%s 应答 HTTP %d", method, conn.getResponseCode()));

        JsonObject reply;
        try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)){
            // Input that is not JSON, or JSON that is not an object, makes Gson throw an unchecked
            // exception, which propagates to the caller.
            reply = JsonParser.parseReader(in).getAsJsonObject();
        }
        int code = reply.get("code").getAsInt();
        if (code != UMCAException.UCMA_OK)
            throw new UMCAException(code);
        // Gson returns null here when the reply has no "data" member.
        return reply.get("data");
    }
}
