package com.calralor.ucma;

/**
 * 密码模块故障提示接口
 */
public interface ErrCallback {

    /**
     * 异常数据回调
     * @param ts 告警发生的时间戳
     * @param code 告警发生的错误码 {@link UMCAException}
     */
    void onAlert(long ts, int code);
}
