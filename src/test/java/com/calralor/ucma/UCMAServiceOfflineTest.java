/*
 * Exercises UCMAService with no module listening, using ports from freePort that nothing answers.
 * Checks port validation in getInstance and connect, one cached instance per port even when the
 * module is unreachable, and that failed alert polls are logged to System.err by daemon threads.
 */
package com.calralor.ucma;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.*;

/**
 * 无密码模块时的 UCMAService
 */
public class UCMAServiceOfflineTest {

    @Test
    public void portOutsideBoundsIsRefused() throws Exception {
        // 0, -1 and 65535 must all be rejected, each with the exact message.
        for (int bad : new int[]{0, -1, 65535}){
            try {
                UCMAService.getInstance(bad);
                fail("端口 " + bad);
            } catch (IllegalArgumentException e) {
                assertEquals("端口号错误", e.getMessage());
            }
        }
        // An unreachable module still yields an instance, which lets connect's own port check be
        // tested.
        UCMAService svc = UCMAService.getInstance(UCMAServiceTest.freePort());
        try {
            svc.connect(65535, 0);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("端口号错误", e.getMessage());
        }
    }

    @Test
    public void unreachableModuleStillGivesAnInstancePerPort() throws Exception {
        int a = UCMAServiceTest.freePort(), b = UCMAServiceTest.freePort();
        UCMAService first = UCMAService.getInstance(a);
        assertNotNull(first);
        assertSame(first, UCMAService.getInstance(a));
        assertNotSame(first, UCMAService.getInstance(b));
    }

    @Test
    public void pollingPausesAfterAFailedPollAndDoesNotHoldTheJvm() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // A UTF-8, autoflushing stream captures the Chinese log text; the finally block restores
        // the real System.err.
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            UCMAService.getInstance(UCMAServiceTest.freePort());
            Thread.sleep(1000);
        } finally {
            System.setErr(old);
        }
        // 每个轮询线程每3秒至多失败一次，其他测试留下的线程也可能各记一次
        int failed = err.toString("UTF-8").split("获取Alert信息网络IO错误", -1).length - 1;
        assertTrue(failed + " 次失败轮询", failed >= 1 && failed <= 10);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof ErrFetchDeamon)
                assertTrue(t.isDaemon());
    }
}
