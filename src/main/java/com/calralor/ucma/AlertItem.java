/*
 * Pairs an alert timestamp with its error code; ErrFetchDeamon forwards both fields to the
 * callback or stderr.
 */
package com.calralor.ucma;

class AlertItem {

    public long ts;
    public int code;

    public AlertItem(long ts, int code) {
        this.ts = ts;
        this.code = code;
    }

    @Override
    public String toString() {
        return "AlertItem{" +
                "ts=" + ts +
                ", code=" + code +
                '}';
    }
}
