/*
 * Defines one link in a request chain: an interceptor receives the chain, may build a changed
 * request, and calls proceed to pass it on and get back the Response.
 */
package com.mm.rifle.http;

import java.io.IOException;

/**
 * 请求拦截器
 */
public interface Interceptor {
    Response intercept(Chain chain) throws IOException; //拦截器方法

    /**
     * 拦截器链，驱动拦截器依次往后执行。
     */
    interface Chain {
        Request request();

        Response proceed(Request request) throws IOException;
    }
}
