/*
 * Describes one POST: the target URL, an optional file with its form field key, optional string
 * params and optional interceptors. A Request is made only through Builder. build parses the URL
 * string at once, and newBuilder copies a request's values into a new Builder so an interceptor
 * can derive a changed request. The interceptor list is copied into a new array by build and back
 * into a new list by newBuilder, while the params map and the file are shared by reference.
 */
package com.mm.rifle.http;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 维护请求的对象封装，使用Builder模式优化构造过程
 */
public class Request {
    private String urlString; //请求url地址
    private URL url; //根据urlString封装产生的URL对象
    private File file; // 文件
    private String fileKey; // 文件的key
    private Map<String, String> params; // 请求的参数
    private Interceptor[] interceptors; // 拦截器


    private Request(Builder builder) {
        // 使用Builder的方式来构造
        this.urlString = builder.url;
        try {
            // A malformed URL string fails here as a RuntimeException wrapping the parse error, so
            // build throws instead of returning a request.
            this.url = new URL(this.urlString);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        this.file = builder.file;
        this.fileKey = builder.fileKey;
        this.params = builder.params;
        // A builder that never got an interceptor leaves this null, which execute treats like an
        // empty array.
        this.interceptors = builder.interceptors == null ? null : builder.interceptors.toArray(new Interceptor[0]);
    }

    @Override
    public String toString() {
        // The parsed URL and the interceptors are left out of this text.
        return "Request{" +
                "urlString='" + urlString + '\'' +
                ", file=" + file +
                ", fileKey='" + fileKey + '\'' +
                ", params=" + params +
                '}';
    }

    //根据当前的Request创建新的Builder对象
    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getUrlString() {
        return urlString;
    }

    public URL getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public String getFileKey() {
        return fileKey;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    /**
     * Builder的实现，有默认的和根据已有的Request拷贝
     */
    public static final class Builder {
        private String url; // 请求url
        private File file; // 文件
        private String fileKey; // 文件的key
        private Map<String, String> params; // 请求的参数
        private List<Interceptor> interceptors;

        public Builder() {
        }

        public Builder(Request request) {
            this.url = request.urlString;
            this.file = request.file;
            this.fileKey = request.fileKey;
            this.params = request.params;
            if (request.interceptors != null) {
                // Copied into a new mutable list, so addInterceptor on this builder never changes
                // the source request's array.
                this.interceptors = new ArrayList<>(Arrays.asList(request.interceptors));
            }
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder file(File file) {
            this.file = file;
            return this;
        }

        public Builder fileKey(String fileKey) {
            this.fileKey = fileKey;
            return this;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            // Created lazily on the first add, so a builder with no interceptors yields a request
            // whose interceptors are null.
            if (this.interceptors == null) {
                this.interceptors = new ArrayList<>();
            }
            this.interceptors.add(interceptor);
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
