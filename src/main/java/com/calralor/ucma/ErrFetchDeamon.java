package com.calralor.ucma;

import java.io.IOException;
import java.util.List;

/**
 * UCMA Alert信息守护程序
 */
class ErrFetchDeamon extends Thread {

    private final UnisignTLCPPxyApi rpc;
    private ErrCallback onAlert;
    private long checkInterval = 3000;

    public ErrFetchDeamon(UnisignTLCPPxyApi rpc, ErrCallback onAlert) {
        this.rpc = rpc;
        this.onAlert = onAlert;
        setDaemon(true); // 不阻止使用本库的程序退出
    }

    @Override
    public void run() {
        // The loop exits only when the thread is interrupted, as getInstance does when it replaces
        // the instance for another port. Every other caught exception is logged and polling resumes.
        while (true){
            try{
                List<AlertItem> items = rpc.getAlerts();
                for(AlertItem item: items){
                    // onAlert is read for each item, so setOnAlert takes effect on later items.
                    // When it is null, alerts go to stderr.
                    if (onAlert == null)
                        System.err.printf(">> UCMA Alert time %d code [%d].\n", item.ts, item.code);
                    else
                        onAlert.onAlert(item.ts, item.code);
                }
            }catch (IOException e){
                System.err.println("获取Alert信息网络IO错误，"+e.getMessage());
            }catch (UMCAException e){
                System.err.println("获取Alert信息错误，"+e.getMessage());
            }
            // This is in milliseconds, default 3000. The pause follows every poll, failed or not.
            try{
                Thread.sleep(checkInterval);
            }catch (InterruptedException e){
                return; // 实例已被替换，停止轮询
            }
        }
    }

    public void setOnAlert(ErrCallback onAlert) {
        this.onAlert = onAlert;
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }
}
