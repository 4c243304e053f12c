/*
 * Wraps one named bridge handler so JavaScript calls can run it either synchronously or
 * asynchronously. Both paths parse the JSON arguments with Gson and take the Context from the
 * WebView reached through the handler's fields. A synchronous call returns a BridgeResponse
 * directly. An asynchronous call instead gives the handler a JsCallback that later invokes
 * handleWebViewCallback in the page.
 */
package com.elrero.webview.lib_jsbridge.core;

import android.content.Context;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrero.webview.lib_jsbridge.callback.IBridgeHandler;
import com.elrero.webview.lib_jsbridge.callback.JsCallback;
import com.elrero.webview.lib_jsbridge.entity.BridgeResponse;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 处理器方法封装类
 * 支持同步/异步通信与回调管理
 */
public class HandlerMethod {
    private final IBridgeHandler handler;
    private final String methodName;
    /**
     * True only when built through sync(), false through async().
     */
    private final boolean sync;
    /**
     * One Gson instance serves both argument parsing and callback serialization.
     */
    private final Gson gson = new Gson();

    // 私有构造函数（通过工厂方法创建）
    private HandlerMethod(IBridgeHandler handler, String methodName, boolean sync) {
        this.handler = handler;
        this.methodName = methodName;
        this.sync = sync;
    }

    // 工厂方法：创建异步处理器
    public static HandlerMethod async(IBridgeHandler handler, String methodName) {
        return new HandlerMethod(handler, methodName, false);
    }

    // 工厂方法：创建同步处理器
    public static HandlerMethod sync(IBridgeHandler handler, String methodName) {
        return new HandlerMethod(handler, methodName, true);
    }

    /**
     * 异步调用
     * @param jsonParams JS传递的JSON参数
     * @param callbackId JS回调ID
     */
    public void callAsync(String jsonParams, String callbackId) {
        // Any failure here, such as malformed JSON or a missing field, reaches the page as a
        // failure for this callbackId.
        try {
            Map<String, Object> params = parseJsonParams(jsonParams);
            Context context = extractContext();
            JsCallback callback = wrapJsCallback(context, callbackId);

            // 执行异步方法
            handler.executeAsync(context, methodName, params, callback);
        } catch (Throwable t) {
            t.printStackTrace();
            wrapJsCallback(null, callbackId).callbackFail(new ErrorResult(t.getMessage()));
        }
    }

    /**
     * 同步调用
     * @param jsonParams JS传递的JSON参数
     * @return 处理器返回的 BridgeResponse，否则为包装后的 Fail 对象
     */
    public BridgeResponse callSync(String jsonParams) {
        try {
            Map<String, Object> params = parseJsonParams(jsonParams);
            Context context = extractContext();
            Object result = handler.executeSync(context, methodName, params);
            // Only a BridgeResponse passes through unchanged; any other value is treated as a
            // failure.
            if (result instanceof BridgeResponse) {
                return (BridgeResponse) result;
            } else {
                // A null result becomes Fail(0).
                return new BridgeResponse.Fail(result != null ? result : 0);
            }
        } catch (Throwable t) {
            // Exceptions become a Fail carrying the message, or 0 when the message is null.
            return new BridgeResponse.Fail(t.getMessage() != null ? t.getMessage() : 0);
        }
    }

    private Map<String, Object> parseJsonParams(String jsonParams) {
        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        // With Gson's untyped map, JSON numbers come back as Double and nested objects as maps, so
        // handlers must expect those types.
        return gson.fromJson(jsonParams, type);
    }

    private Context extractContext() {
        try {
            // getDeclaredField only finds fields declared on the handler's exact runtime class,
            // not on its superclasses.
            Object javascriptBridge = handler.getClass().getDeclaredField("instance").get(handler);
            WebView webView = (WebView) javascriptBridge.getClass().getDeclaredField("webView").get(javascriptBridge);
            return webView.getContext();
        } catch (Exception e) {
            // Rethrown unchecked so that callAsync and callSync handle it in their own catch
            // blocks.
            throw new RuntimeException("无法提取 Context", e);
        }
    }

    private JsCallback wrapJsCallback(Context context, String callbackId) {
        return new JsCallback() {
            @Override
            public void callbackSuccess(Object data) {
                // Code 0 marks success and 1 marks failure in the payload the page receives.
                sendCallback(0, data);
            }

            @Override
            public void callbackFail(Object data) {
                sendCallback(1, data);
            }

            private void sendCallback(int code, Object data) {
                try {
                    // The WebView is looked up again each time a result is sent.
                    Object javascriptBridge = handler.getClass().getDeclaredField("instance").get(handler);
                    WebView webView = (WebView) javascriptBridge.getClass().getDeclaredField("webView").get(javascriptBridge);
                    // 回调数据先序列化为 JSON，再编码为 JS 字符串参数
                    String payload = gson.toJson(
                            new CallbackPayload(callbackId, code, data)
                    );
                    // The JSON text is encoded a second time as a JSON string literal, so it
                    // reaches the page as one quoted string argument, for example {"a":1} becomes
                    // "{\"a\":1}".
                    String encoded = gson.toJson(payload);
                    // Posting moves loadUrl onto the WebView's thread, so handlers may report
                    // results from any thread.
                    webView.post(() -> webView.loadUrl(
                            "javascript:handleWebViewCallback(" + encoded + ")"
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    // 结构化回调数据
    static class CallbackPayload {
        /**
         * Gson uses these field names as the JSON keys.
         */
        final String callbackId;
        final Object data;
        final int code;

        CallbackPayload(String callbackId, int code, Object data) {
            this.callbackId = callbackId;
            this.code = code;
            this.data = data;
        }

    }

    // 错误结果包装

    static class ErrorResult {
        final String error;

        ErrorResult(String error) {
            this.error = error;
        }
    }
}
