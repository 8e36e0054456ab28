/*
 * UCMA 使用示例。先启动密码模块（或 stubs/ 中的替身），再运行:
 * java -cp "target/classes:target/lib/*" example/UcmaExample.java <PIN> <待签名文本>
 */

import com.calralor.ucma.UCMAService;
import com.calralor.ucma.UMCAException;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class UcmaExample {

    public static void main(String[] args) throws Exception {
        // Needs both the PIN (args[0]) and the text to sign (args[1]).
        if (args.length < 2){
            System.err.println("用法: UcmaExample <PIN> <待签名文本>");
            return;
        }
        UCMAService ucma = UCMAService.getInstance();
        ucma.setOnAlert((ts, code) ->
                System.out.printf("告警 %tF %<tT 错误码 %d %s%n", ts, code, UMCAException.getCodeMeaning(code)));

        int closed;
        // Port 0 asks the OS for a free ephemeral port; try-with-resources closes it straight
        // away.
        try (ServerSocket s = new ServerSocket(0)){
            closed = s.getLocalPort(); // 关闭后即为无人监听的端口
        }
        System.out.println("检测密码模块端口: " + ucma.checkConn(UCMAService.DEFAULT_ACCESS_PORT));
        System.out.println("检测关闭端口 " + closed + ": " + ucma.checkConn(closed));
        // Closed at the end of the block; this only shows that a socket to the module port can be
        // opened.
        try (Socket s = ucma.connect(UCMAService.DEFAULT_ACCESS_PORT, 0)){
            System.out.println("Socket 已连接: " + s.isConnected() + " " + s);
        }
        try {
            // The text is signed as its UTF-8 bytes.
            byte[] sig = ucma.sign(args[1].getBytes(StandardCharsets.UTF_8), args[0]);
            System.out.println("签名(base64): " + Base64.getEncoder().encodeToString(sig));
        } catch (UMCAException e) {
            System.out.printf("签名失败 错误码 %d %s%n", e.code, e.getMessage());
        }
        // Per the tests, polling runs every 3 seconds on daemon threads, so without this pause
        // main could return and the JVM exit before an alert from a failed sign reaches the
        // callback.
        Thread.sleep(4000); // 等待一次告警轮询
    }
}
