/*
 * Sends a Request as an HTTP POST over HttpURLConnection and returns its status and body. execute
 * puts the caller's interceptors in front of a final network interceptor that calls post, so each
 * interceptor can replace the request before post sees it. post picks one body shape: a multipart
 * upload when a file key and an existing file are given, with any params as extra text parts;
 * otherwise a URL-encoded form when params exist; otherwise an empty body. An IOException raised
 * inside the chain is logged and turned into a Response with code 0 and an empty body.
 */
package com.mm.rifle.http;

import android.text.TextUtils;

import com.mm.rifle.RifleLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 核心的http请求类
 */
public class HttpRequester {

    /**
     * post请求，上传文件
     */
    public static Response post(Request request) throws IOException {
        String fileKey = request.getFileKey();
        File file = request.getFile();
        Map<String, String> params = request.getParams();
        RifleLogger.logInfo("Rifle", "http request: %s", request.getUrlString());
        boolean isTransferFile = false; // 用来断定传输的是文件还是字符串Param
        // File mode needs a non-empty key and a file that exists; if the file is missing, the
        // request goes out as a form or with an empty body instead.
        if (!TextUtils.isEmpty(fileKey) && file != null && file.exists()) {
            isTransferFile = true;
        }
        // 不存在文件，但是参数存在
        boolean isTransferParam = false; // 用来断定传输的是字符串Param
        if (params != null && !params.isEmpty()) {
            isTransferParam = true;
        }
        HttpURLConnection urlConnection = null;
        OutputStreamWriter outputStreamWriter = null; // 改善字符编码
        BufferedWriter bufferedWriter = null; // 提升效率
        DataOutputStream dos = null; // 上传文件专用
        InputStream fileIn = null;
        BufferedReader reader = null; // 提升效率
        URL url = request.getUrl();
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true); // 支持用户传入参数
            // Both timeouts are 15000 ms, that is 15 seconds.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            String boundary = null;
            if (isTransferFile) {
                // A random UUID serves as the multipart boundary, so it is unlikely to appear
                // inside the param values or the file bytes.
                boundary = UUID.randomUUID().toString(); // 获取一个随机字符串
                String contentType = "multipart/form-data";
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Charset", "utf-8"); // 字符编码
                urlConnection.setRequestProperty("connection", "keep-alive"); // 和服务端保持连接
                urlConnection.setRequestProperty("Content-Type", contentType + ";boundary=" + boundary);
            } else { // 不用设置file的字符类型，只用设置返回值
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            }

            // 获取输出流，便于传输参数
            urlConnection.connect();
            OutputStream outputStream = urlConnection.getOutputStream();
            if (isTransferFile) {
                dos = new DataOutputStream(outputStream);
                StringBuilder outputBuilder = new StringBuilder();
                // Each part follows the same layout: a "--boundary" line, its headers, an empty
                // line, the content, then CRLF.
                outputBuilder.append("\r\n");

                if (params != null) {
                    Set<Map.Entry<String, String>> entries = params.entrySet();
                    for (Map.Entry<String, String> entry : entries) { // 循环实现其他kv参数的拼接
                        outputBuilder.append("--").append(boundary).append("\r\n");
                        outputBuilder.append("Content-Disposition: form-data; " + "name=\"" + entry.getKey() + "\"" + "\r\n");
                        outputBuilder.append("Content-Type: text/plain; charset=utf-8\r\n");
                        outputBuilder.append("Content-Transfer-Encoding: 8bit\r\n");
                        outputBuilder.append("\r\n");
                        outputBuilder.append(entry.getValue());
                        outputBuilder.append("\r\n");
                    }
                }

                // 完成拼接，写入输出流
                outputBuilder.append("--");
                outputBuilder.append(boundary);
                outputBuilder.append("\r\n");
                // This header block ends with an empty line, so the raw file bytes that follow are
                // the part's content.
                outputBuilder.append("Content-Disposition: form-data; " + "name=\"" + fileKey + "\"" + "; filename=\"" + file.getName() + "\"" + "\r\n");
                outputBuilder.append("Content-Type: application/octet-stream; charset=utf-8\r\n");
                outputBuilder.append("\r\n");
                // getBytes() with no argument encodes the boundary, headers and param values in
                // the platform default charset.
                dos.write(outputBuilder.toString().getBytes());

                fileIn = new FileInputStream(file); // 输入是单纯的文件输入流
                int bytes;
                byte[] buffer = new byte[1024]; // 每次读取1024
                // total is only logged; the copy loop runs until EOF no matter what length says.
                long total = file.length();
                RifleLogger.logInfo("total=" + total);
                // read may fill less than the 1024-byte buffer, so only the count it returns is
                // written; the loop stops at -1, end of file.
                while ((bytes = fileIn.read(buffer)) != -1) { // 读取内容到缓冲区
                    dos.write(buffer, 0, bytes);
                }
                // CRLF ends the file part, and "--boundary--" marks it as the last part of the
                // body.
                dos.write("\r\n".getBytes());
                byte[] endData = ("--" + boundary + "--" + "\r\n").getBytes();
                dos.write(endData);
                dos.flush();
            } else if (isTransferParam) { // 多个参数
                outputStreamWriter = new OutputStreamWriter(outputStream);
                bufferedWriter = new BufferedWriter(outputStreamWriter);
                Set<Map.Entry<String, String>> entries = params.entrySet();
                // first keeps the "&" off the first pair; e.g. {a=1, b=x y} is written as
                // a=1&b=x+y, in the map's iteration order.
                boolean first = true;
                for (Map.Entry<String, String> entry : entries) { // 循环实现其他kv参数的拼接
                    if (!first) {
                        bufferedWriter.write("&");
                    }
                    first = false;
                    // Keys and values are URL-encoded as UTF-8, so '&', '=' or non-ASCII characters
                    // in them reach the server intact.
                    bufferedWriter.write(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                bufferedWriter.flush();
            } else { // 当参数字段和文件都不存在
                // Nothing to send, so the empty output stream is only flushed.
                outputStream.flush();
            }

            // 读取返回的响应内容
            int code = urlConnection.getResponseCode();
            RifleLogger.logInfo("responseCode = " + code);
            // From 400 up the body comes from the error stream, since getInputStream would throw;
            // getErrorStream is null when the error has no body, which gives an empty body.
            if (code >= 400) {
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream == null) {
                    return new Response(code, "");
                }
                // Both branches decode the response with the platform default charset.
                reader = new BufferedReader(new InputStreamReader(errorStream));
            } else {
                InputStream in = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
            }
            String httpLine;
            StringBuilder responseString = new StringBuilder();
            // readLine drops line breaks, so a multi-line body comes back joined with no
            // separators, e.g. "a\nb" becomes "ab".
            while ((httpLine = reader.readLine()) != null) {
                responseString.append(httpLine);
            }
            return new Response(code, responseString.toString());
        } finally {
            // 关闭各种对象
            if (urlConnection != null) {
                // Runs on a normal return, the early return and any exception; each close sits in
                // its own try, so one failure does not stop the others from running.
                try {
                    urlConnection.disconnect();
                } catch (Throwable e) {
                    RifleLogger.logThrowable(e);
                }
            }
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    RifleLogger.logThrowable(e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    RifleLogger.logThrowable(e);
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    RifleLogger.logThrowable(e);
                }
            }
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    RifleLogger.logThrowable(e);
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    RifleLogger.logThrowable(e);
                }
            }
        }
    }

    /**
     * Request执行方法
     */
    public static Response execute(Request request) {
        //真实的网络拦截器
        Interceptor networkInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return post(chain.request());
            }
        };
        //将网络拦截器和自定义的拦截器做合并
        Interceptor[] interceptors = request.getInterceptors();

        // The network interceptor always goes last, after every custom one; e.g. two custom
        // interceptors give [c0, c1, network].
        Interceptor[] allInterceptors; // 更新interceptors数据
        if (interceptors == null || interceptors.length == 0) {
            allInterceptors = new Interceptor[]{networkInterceptor};
        } else {
            allInterceptors = Arrays.copyOf(interceptors, interceptors.length + 1); // 最后一个放网络拦截器
            allInterceptors[allInterceptors.length - 1] = networkInterceptor;
        }

        try {
            // The chain starts at index 0; each interceptor hands on by calling chain.proceed,
            // which runs the one at the next index, until the network interceptor at the end posts
            // the request.
            RealInterceptorChain chain = new RealInterceptorChain(0, allInterceptors, request);
            return allInterceptors[0].intercept(chain);
        } catch (IOException e) {
            RifleLogger.logThrowable(e);
        }
        // Code 0 marks a failed exchange, and Response.isSuccessful returns false for it.
        return new Response(0, "");
    }
}
