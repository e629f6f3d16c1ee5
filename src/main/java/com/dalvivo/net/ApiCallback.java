/*
 * Base for handlers of HTTP responses. Subclasses implement onResult, and an optional Handler
 * names the thread it belongs to.
 */
package com.dalvivo.net;

import android.os.Handler;

public abstract class ApiCallback {
    private Handler handler;

    public ApiCallback() {}
    public ApiCallback(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public abstract boolean onResult(HttpService.Response response);
}
