/*
 * A checked exception that carries a numeric fault code and derives its message from that code.
 * The constants split into TLCP protocol alerts (10 to 205) and codes from 500 upward for library
 * and crypto module faults. getCodeMeaning turns a code into a category-tagged description, and
 * every constructor passes that text to Exception as the message. The same codes arrive through
 * ErrCallback.onAlert, so callers can run getCodeMeaning on them too.
 */
package com.calralor.ucma;

public class UMCAException extends Exception {
    /**
     * Zero means no fault; getCodeMeaning still maps it, to a message without a category tag.
     */
    public static final int UCMA_OK = 0; //正常

    //TLCP协议故障定义 ==========
    public static final int UCMA_ALERT_UnexpectedMessage = 10; //接收到一个不符合上下文关系的消息
    public static final int UCMA_ALERT_BadRecordMAC = 20; //MAC校验错误或解密错误
    public static final int UCMA_ALERT_DecryptionFailed = 21; //解密失败
    public static final int UCMA_ALERT_RecordOverflow = 22; //报文过长
    public static final int UCMA_ALERT_DecompressionFailure = 30; //解压缩失败
    public static final int UCMA_ALERT_HandshakeFailure = 40; //协商失败
    public static final int UCMA_ALERT_BadCertificate = 42; //证书破坏
    public static final int UCMA_ALERT_UnsupportedCertificate = 43; //不支持证书类型
    public static final int UCMA_ALERT_CertificateRevoked = 44; //证书被撤销
    public static final int UCMA_ALERT_CertificateExpired = 45; //证书过期或未生效
    public static final int UCMA_ALERT_CertificateUnknown = 46; //未知证书错误
    public static final int UCMA_ALERT_IllegalParameter = 47; //非法参数
    public static final int UCMA_ALERT_UnknownCA = 48; //根证书不可信
    public static final int UCMA_ALERT_AccessDenied = 49; //拒绝访问
    public static final int UCMA_ALERT_DecodeError = 50; //消息解码失败
    public static final int UCMA_ALERT_DecryptError = 51; //消息解密失败
    public static final int UCMA_ALERT_ProtocolVersion = 70; //版本不匹配
    public static final int UCMA_ALERT_InsufficientSecurity = 71; //安全性不足
    public static final int UCMA_ALERT_InternalError = 80; //内部错误
    public static final int UCMA_ALERT_UserCanceled = 90; //用户取消操作
    public static final int UCMA_ALERT_NoRenegotiation = 100; //拒绝重新协商
    public static final int UCMA_ALERT_UnsupportedSite2site = 200; //不支持 site2site
    public static final int UCMA_ALERT_NoArea = 201; //没有保护域
    public static final int UCMA_ALERT_UnsupportedAreatype = 202; //不支持的保护域类型
    public static final int UCMA_ALERT_BadIbcparam = 203; //接收到一个无效的ibc公共参数
    public static final int UCMA_ALERT_UnsupportedIbcparam = 204; //不支持ibc公共参数中定义的信息
    public static final int UCMA_ALERT_IdentityNeed = 205; //缺少对方的ibc标识
    //TLCP协议故障定义 ==========

    public static final int UCMA_BASE = 500; //错误码开始
    public static final int UCMA_ERR_UNKNOWN = 501; //未知错误
    public static final int UCMA_ERR_UNINIT = 502; //尚未初始化
    public static final int UCMA_ERR_INARG = 503; //输入参数错误
    public static final int UCMA_ERR_BADCONN = 504; //连接失败
    public static final int UCMA_ERR_INNER = 505; //程序内部错误
    public static final int UCMA_ERR_MODULELOSS = 506; //密码模块丢失
    public static final int UCMA_ERR_IN_MODULE = 507; //密码模块内部错误

    /**
     * Set once by each constructor; it can be read directly or through getCode.
     */
    public final int code;

    /**
     * Returns a fixed description prefixed with its category in brackets. Codes with no case, such
     * as 41 or 600, fall to the default text, so constructing with an unlisted code never fails.
     */
    public static String getCodeMeaning(int code){
        switch (code){
            // TLCP协议故障
            case UCMA_OK: return "正常";
            case UCMA_ALERT_UnexpectedMessage: return "[TLCP通信故障] 接收到一个不符合上下文关系的消息";
            case UCMA_ALERT_BadRecordMAC: return "[TLCP通信故障] MAC校验错误或解密错误";
            case UCMA_ALERT_DecryptionFailed: return "[TLCP通信故障] 解密失败";
            case UCMA_ALERT_RecordOverflow: return "[TLCP通信故障] 报文过长";
            case UCMA_ALERT_DecompressionFailure: return "[TLCP通信故障] 解压缩失败";
            case UCMA_ALERT_HandshakeFailure: return "[TLCP通信故障] 协商失败";
            case UCMA_ALERT_BadCertificate: return "[TLCP通信故障] 证书破坏";
            case UCMA_ALERT_UnsupportedCertificate: return "[TLCP通信故障] 不支持证书类型";
            case UCMA_ALERT_CertificateRevoked: return "[TLCP通信故障] 证书被撤销";
            case UCMA_ALERT_CertificateExpired: return "[TLCP通信故障] 证书过期或未生效";
            case UCMA_ALERT_CertificateUnknown: return "[TLCP通信故障] 未知证书错误";
            case UCMA_ALERT_IllegalParameter: return "[TLCP通信故障] 非法参数";
            case UCMA_ALERT_UnknownCA: return "[TLCP通信故障] 根证书不可信";
            case UCMA_ALERT_AccessDenied: return "[TLCP通信故障] 拒绝访问";
            case UCMA_ALERT_DecodeError: return "[TLCP通信故障] 消息解码失败";
            case UCMA_ALERT_DecryptError: return "[TLCP通信故障] 消息解密失败";
            case UCMA_ALERT_ProtocolVersion: return "[TLCP通信故障] 版本不匹配";
            case UCMA_ALERT_InsufficientSecurity: return "[TLCP通信故障] 安全性不足";
            case UCMA_ALERT_InternalError: return "[TLCP通信故障] 内部错误";
            case UCMA_ALERT_UserCanceled: return "[TLCP通信故障] 用户取消操作";
            case UCMA_ALERT_NoRenegotiation: return "[TLCP通信故障] 拒绝重新协商";
            case UCMA_ALERT_UnsupportedSite2site: return "[TLCP通信故障] 不支持 site2site";
            case UCMA_ALERT_NoArea: return "[TLCP通信故障] 没有保护域";
            case UCMA_ALERT_UnsupportedAreatype: return "[TLCP通信故障] 不支持的保护域类型";
            case UCMA_ALERT_BadIbcparam: return "[TLCP通信故障] 接收到一个无效的ibc公共参数";
            case UCMA_ALERT_UnsupportedIbcparam: return "[TLCP通信故障] 不支持ibc公共参数中定义的信息";
            case UCMA_ALERT_IdentityNeed: return "[TLCP通信故障] 缺少对方的ibc标识";

            //程序库故障
            case UCMA_BASE: return "[程序库故障] 错误码开始";
            case UCMA_ERR_UNKNOWN: return "[程序库故障] 未知错误";
            case UCMA_ERR_UNINIT: return "[程序库故障] 尚未初始化";
            case UCMA_ERR_INARG: return "[程序库故障] 输入参数错误";
            case UCMA_ERR_INNER: return "[程序库故障] 程序内部错误";

            //密码模块故障
            case UCMA_ERR_BADCONN: return "[密码模块故障] 连接失败";
            case UCMA_ERR_MODULELOSS: return "[密码模块故障] 密码模块丢失";
            case UCMA_ERR_IN_MODULE: return "[密码模块故障] 密码模块内部错误";
            default:
                return "未知故障";
        }
    }

    /**
     * The message is the looked-up description alone, and no cause is recorded.
     */
    public UMCAException(int code) {
        // getCodeMeaning is static, so it can run inside the super call before code is assigned.
        super(getCodeMeaning(code));
        this.code = code;
    }

    /**
     * Gives the same message as the code-only form and keeps the underlying exception as the cause
     * for stack traces.
     */
    public UMCAException(int code, Throwable cause) {
        super(getCodeMeaning(code), cause);
        this.code = code;
    }

    /**
     * Appends the caller's detail after the description with a full-width comma: code 503 with msg
     * "pin" yields "[程序库故障] 输入参数错误，pin", and a null msg is formatted as "null".
     */
    public UMCAException(int code, String msg) {
        super(String.format("%s，%s", getCodeMeaning(code), msg));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
