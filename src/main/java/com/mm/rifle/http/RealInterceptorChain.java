/*
 * Walks an interceptor array one position at a time. Each chain object holds its own index, and
 * proceed builds a new chain at the next index carrying the given request, then calls the
 * interceptor at that index. No method changes a chain's fields after construction, so a request
 * changed by one interceptor reaches the later ones only through proceed.
 */
package com.mm.rifle.http;

import java.io.IOException;

/**
 * 实际的拦截器链的实现
 */
public class RealInterceptorChain implements Interceptor.Chain {
    private int index; // 在当前拦截器列表的位置
    private Interceptor[] interceptors; // 拦截器列表
    private Request request; // 请求参数的封装对象

    public RealInterceptorChain(int index, Interceptor[] interceptors, Request request) {
        this.index = index;
        this.interceptors = interceptors;
        this.request = request;
    }

    /**
     * 获取请求的数据
     */
    @Override
    public Request request() {
        return request;
    }

    /**
     * 传入上层经过加工的参数，执行下层的方法
     */
    @Override
    public Response proceed(Request request) throws IOException {
        if (index >= interceptors.length) { // 不存在的拦截器
            throw new RuntimeException("error interceptors length");
        }
        // 进入下一个拦截器
        RealInterceptorChain next = new RealInterceptorChain(index + 1, interceptors, request);
        return interceptors[index + 1].intercept(next);
    }
}
