/*
 * Checks that UMCAException keeps its numeric code and takes its message from getCodeMeaning. A
 * known code gives "[category] meaning", an unknown one gives "未知故障", and the two-argument form
 * appends the extra text after a Chinese comma.
 */
package com.calralor.ucma;

import org.junit.Test;

import static org.junit.Assert.*;

public class UMCAExceptionTest {

    @Test
    public void messageComesFromTheCodeMeaning() {
        UMCAException known = new UMCAException(UMCAException.UCMA_ERR_BADCONN);
        assertEquals(504, known.code);
        assertEquals("[密码模块故障] 连接失败", known.getMessage());
        assertEquals("[TLCP通信故障] 证书过期或未生效", UMCAException.getCodeMeaning(45));

        UMCAException unknown = new UMCAException(9999);
        assertEquals(9999, unknown.code);
        assertEquals("未知故障", unknown.getMessage());

        assertEquals("[程序库故障] 输入参数错误，x", new UMCAException(503, "x").getMessage());
    }
}
