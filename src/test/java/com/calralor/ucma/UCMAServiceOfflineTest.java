package com.calralor.ucma;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * 无密码模块时的 UCMAService
 */
public class UCMAServiceOfflineTest {

    @Test
    public void portOutsideBoundsIsRefused() throws Exception {
        for (int bad : new int[]{0, -1, 65535}){
            try {
                UCMAService.getInstance(bad);
                fail("端口 " + bad);
            } catch (IllegalArgumentException e) {
                assertEquals("端口号错误", e.getMessage());
            }
        }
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
}
