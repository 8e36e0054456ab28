/*
 * Starts stubs/CryptoModuleStub.java in a child JVM on a free port with a fixed PIN, waits until
 * it accepts TCP connections, then creates one shared UCMAService against it. The stub's combined
 * output goes to target/stub.log, which the signature test reads for the public key. getInstance's
 * console output is captured once into created. Tests share svc and the stub's alert list, so the
 * alert test skips alerts left by other tests.
 */
package com.calralor.ucma;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * 各功能经 UCMAService 访问 stubs/ 中的密码模块替身，替身由测试自行启动和停止
 */
public class UCMAServiceTest {

    static final String PIN = "246810";
    static final File LOG = new File("target/stub.log");
    static Process stub;
    static int port;
    static UCMAService svc;
    static String created;

    /**
     * Port 0 gets an OS-chosen port, and the socket is closed before returning, so the port is
     * free but not reserved.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)){
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        port = freePort();
        String java = System.getProperty("java.home") + "/bin/java";
        // Passing the test classpath lets the stub find Gson. The java launcher runs a single
        // .java source file directly, and stderr is merged into the log.
        stub = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "stubs/CryptoModuleStub.java", String.valueOf(port), PIN)
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // Retries every 100 ms for up to 300 attempts (about 30 s), failing early if the stub
        // process has died.
        for (int i = 0; ; i++){
            try (Socket s = new Socket("127.0.0.1", port)){
                break;
            }catch (IOException e){
                assertTrue("替身模块未启动", i < 300 && stub.isAlive());
                Thread.sleep(100);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is swapped only around getInstance to capture the version lines it prints,
        // and restored in finally.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            svc = UCMAService.getInstance(port);
        } finally {
            System.setOut(old);
        }
        created = out.toString("UTF-8");
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    @Test
    public void getInstancePrintsBothVersionsAndKeepsOneInstancePerPort() {
        assertEquals("1.1.1", UCMAService.version());
        assertTrue(created, created.contains("Version " + UCMAService.version()));
        // The library version and the stub's version "stub-1.0" must both have been printed.
        assertTrue(created, created.contains("密码模块版本 stub-1.0"));
        assertSame(svc, UCMAService.getInstance(port));
    }

    @Test
    public void checkConnReportsWhetherThePortCanBeReached() throws Exception {
        assertEquals(UMCAException.UCMA_OK, svc.checkConn(port));
        // Nothing listens on a fresh freePort, so the module reports 504 (UCMA_ERR_BADCONN).
        assertEquals(UMCAException.UCMA_ERR_BADCONN, svc.checkConn(freePort()));
    }

    @Test
    public void connectOpensLocalSocket() throws Exception {
        try (Socket a = svc.connect(port); Socket b = svc.connect(port, 0)){
            assertTrue(a.isConnected() && b.isConnected());
            assertEquals(port, b.getPort());
        }
    }

    @Test
    public void signatureVerifiesUnderTheModulesKey() throws Exception {
        byte[] tbs = "待签名数据".getBytes(StandardCharsets.UTF_8);
        byte[] sig = svc.sign(tbs, PIN);

        // Takes the Base64 key after the last space of the last line beginning with the public-key
        // label.
        String key = null;
        for (String line : Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8))
            if (line.startsWith("签名公钥"))
                key = line.substring(line.lastIndexOf(' ') + 1);
        // The key is X.509 SubjectPublicKeyInfo, and verification uses the same SHA256withECDSA
        // algorithm the stub signs with, over the same raw bytes.
        PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(pub);
        v.update(tbs);
        assertTrue(v.verify(sig));
    }

    @Test
    public void emptyTbsOrPinIsRefusedBeforeTheModule() throws Exception {
        // Empty tbs and empty PIN must each give an IllegalArgumentException whose message names
        // the argument.
        try {
            svc.sign(new byte[0], PIN);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("tbs"));
        }
        try {
            svc.sign(new byte[]{1}, "");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("pin"));
        }
    }

    @Test
    public void wrongPinGivesErrorAndAlertReachesCallback() throws Exception {
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        // A blocking queue lets the test thread wait, with a timeout, for codes added by whichever
        // thread runs the callback.
        svc.setOnAlert((ts, code) -> codes.add(code));
        try {
            // A PIN different from the stub's is expected to give 503 with the message "[category]
            // meaning".
            svc.sign(new byte[]{1}, "000000");
            fail();
        } catch (UMCAException e) {
            assertEquals(UMCAException.UCMA_ERR_INARG, e.code);
            assertEquals("[程序库故障] 输入参数错误", e.getMessage());
        }
        // 告警每3秒轮询一次，先前测试留下的告警跳过
        for (Integer c; (c = codes.poll(8, TimeUnit.SECONDS)) != null; ){
            if (c == UMCAException.UCMA_ERR_INARG)
                return;
        }
        fail("回调未收到503告警");
    }
}
