/*
 * Gives callers one shared client for the local crypto module on a chosen port, plus helpers for
 * local sockets and signing. Each instance builds a UnisignTLCPPxyApi for its port and an
 * ErrFetchDeamon that polls alerts through it. The constructor starts that daemon, then asks the
 * module for its version, logging connect failures instead of throwing. getInstance keeps a single
 * instance and rebuilds it when a different port is requested. Port arguments outside 1 to 65534
 * raise IllegalArgumentException before any network call.
 */
package com.calralor.ucma;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * UCMA访问提供者
 */
public class UCMAService {

    /**
     * Volatile so that a thread which sees a non-null reference outside the lock also sees the
     * fields set by the constructor.
     */
    private static volatile UCMAService ins = null;

    private final UnisignTLCPPxyApi rpc;
    private final ErrFetchDeamon daemon;
    private final int port;

    public static final int DEFAULT_ACCESS_PORT = 30000; //UCMA 本地默认通信端口
    public static final String VERSION = "1.1.1";

    private UCMAService(int port){
        this.port = port;
        rpc = new UnisignTLCPPxyApi(port);
        daemon = new ErrFetchDeamon(rpc, null);
        System.out.printf("UNISIGN Crypto Module Access Java Library(UCMA) Version %s 初始中 API URL: http://127.0.0.1:%d\n", VERSION, port);
        // 检测密码模块通信是否正常
        try {
            // The daemon starts before the version probe, so alert polling runs even when the
            // probe fails and only a log line reports it.
            daemon.start();
            System.out.printf("UCMA 已经连接 密码模块版本 %s\n", rpc.Version());
        } catch (IOException e) {
            System.err.println("无法连接密码模块，"+e.getMessage());
        } catch (UMCAException e) {
            System.err.println("无法连接密码模块，"+e.getMessage());
        }
    }

    private UCMAService(){
        this(DEFAULT_ACCESS_PORT);
    }

    /**
     * 获取UCMA访问提供者实例化单例,当port发生改变时,重新实例化
     * @return UCMA访问提供者单例
     */
    public static UCMAService getInstance(){
        return getInstance(DEFAULT_ACCESS_PORT);
    }

    /**
     * 获取UCMA访问提供者实例化单例,当port发生改变时,重新实例化
     * @param port UCMA端口号
     * @return UCMA访问提供者单例
     */
    public static UCMAService getInstance(int port){
        if (port<=0 || port >= 65535)
            throw new IllegalArgumentException("端口号错误");

        if (ins == null){
            synchronized (UCMAService.class){
                if (ins == null)
                    ins = new UCMAService(port);
            }
        }
        // A different port replaces the instance: getInstance(30000) then getInstance(30001) stops
        // the old poller and builds a new one whose daemon has a null callback, so setOnAlert must
        // be called again on the returned object.
        if (ins.port != port){
            synchronized (UCMAService.class){
                if (ins.port != port){
                    // The old daemon returns at its next sleep, so it stops polling the previous
                    // port.
                    ins.daemon.interrupt(); // 停止被替换实例的告警轮询
                    ins = new UCMAService(port);
                }
            }
        }
        return ins;
    }

    /**
     * 获取访问提供者版本号
     * @return 访问提供者版本号
     */
    public static String version(){
        return VERSION;
    }

    /**
     * 设置故障信息处理回调
     * @param onAlert 回调处理（错误码定义参照com.hzmx.ucma.UMCAException）
     */
    public void setOnAlert(ErrCallback onAlert){
        // Only this instance's daemon is updated; the loop reads the field for each alert, so the
        // change applies from the next alert it handles.
        daemon.setOnAlert(onAlert);
    }

    /**
     * 校验是否可以连接到密码模块
     *
     * @param port 待连接的密码模块端口号
     * @return 连接检测结果
     * @throws IOException 网络通信错误
     * @throws UMCAException 密码模块错误
     */
    public int checkConn(int port) throws IOException, UMCAException {
        if (port<=0 || port >= 65535)
            throw new IllegalArgumentException("端口号错误");

        return rpc.CheckConn(port);
    }

    /**
     * 本地Socket连接
     * @param port 连接端口
     * @return Socket连接对象
     * @throws IOException 网络通信错误
     */
    public Socket connect(int port) throws IOException {
        if (port<=0 || port >= 65535)
            throw new IllegalArgumentException("端口号错误");

        return new Socket("127.0.0.1", port);
    }

    /**
     * 本地Socket连接
     * @param port 连接端口
     * @param timeout 超时时间,单位毫秒,小于等于0时使用默认值3000
     * @return Socket连接对象
     * @throws IOException 网络通信错误
     */
    public Socket connect(int port, int timeout) throws IOException {
        if (port<=0 || port >= 65535)
            throw new IllegalArgumentException("端口号错误");

        // A timeout of 0 or less becomes 3000 ms, so connect(p, 0) waits up to three seconds for
        // the local port.
        if (timeout <= 0){
            timeout = 3000;
        }
        Socket client = new Socket();
        client.connect(new InetSocketAddress("127.0.0.1", port), timeout);
        return client;
    }

    /**
     * 签名
     * @param tbs 待签名数据
     * @param pin 密码模块PIN码
     * @return 签名数据
     * @throws IOException 网络通信错误
     * @throws UMCAException 密码模块错误
     */
    public byte[] sign(byte[] tbs, String pin) throws IOException, UMCAException {
        if (tbs==null || tbs.length==0)
            throw new IllegalArgumentException("待签名数据(tbs)为空");
        if (pin==null || pin.length()==0)
            throw new IllegalArgumentException("PIN码(pin)为空");

        return rpc.sign(tbs, pin);
    }
}
