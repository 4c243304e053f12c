/*
 * Receives JSON messages from page script through three JavaScript interface entry points and
 * routes them to a handler supplied by a subclass. Each entry point parses the message into a map,
 * strips the method and callback id keys, and builds a JsCallback through BridgeUtil. It then
 * forwards the remaining entries as params to callNative. callNative returns a JSON string on the
 * synchronous path and reports through the callback on the asynchronous one.
 */
package com.elrero.webview.lib_jsbridge.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elrero.webview.lib_jsbridge.callback.IBridgeHandler
import com.elrero.webview.lib_jsbridge.callback.JsCallback
import com.elrero.webview.lib_jsbridge.entity.BridgeResponse
import com.elrero.webview.lib_jsbridge.entity.Status
import com.elrero.webview.lib_jsbridge.util.BridgeUtil

import org.json.JSONObject

/**
 * Java与js 交互的基类抽象
 */
abstract class BaseJavascriptInterface(private val webView: WebView) {

    /**
     * Keys of the incoming JSON message; METHOD and CALLBACK_ID are removed before the remaining
     * entries reach the handler as params.
     */
    companion object {
        // web端调用的条件标识
        const val METHOD = "method"
        const val CALLBACK_ID = "callbackId"
        const val PARAMS = "params"
    }


    /**
     * Shared Gson instance that parses incoming messages and serialises synchronous results and
     * errors.
     */
    protected val gson = Gson()
    protected val mainHandler: Handler = Handler(Looper.getMainLooper())
    protected abstract fun createBridgeHandler(): IBridgeHandler
    /**
     * Name of the page-side function passed to BridgeUtil.initCallback for every callback built
     * here.
     */
    protected abstract fun getWebCallbackMethodName(): String

    /**
     * Created on first use, so the subclass's createBridgeHandler runs after the subclass is
     * constructed rather than from this base constructor; Kotlin's default lazy creates it once
     * even if bridge threads race.
     */
    protected val bridgeHandler: IBridgeHandler by lazy {
        createBridgeHandler()
    }

    /**
     * native调用入口
     * @param context 上下文
     * @param methodName 方法名
     * @param params 参数
     * @param isSync 是否同步调用
     * @return 结果
     */
    @JvmOverloads
    fun callNative(context: Context, methodName: String, params: Map<String, Any>, jsCallback: JsCallback, isSync: Boolean = false): Any? {

        // A failure on either path is caught: the error JSON is returned, and for asynchronous
        // calls it is also sent through callbackFail.
        return try {
            if (isSync) {
                // 同步调用
                val result = bridgeHandler.executeSync(context, methodName, params)
                // A BridgeResponse becomes {"code":…,"data":…}. A String leaves the function as
                // is, so "ok" is returned as ok, not as the quoted "\"ok\"". Anything else goes
                // through Gson, so a null result yields "null".
                when (result) {
                    is BridgeResponse -> gson.toJson(
                        mapOf("code" to result.code, "data" to result.data)
                    )
                    is String -> return result
                    else -> gson.toJson(result) // 自动处理任意对象序列化
                }
            } else {
                // 异步调用
                bridgeHandler.executeAsync(context, methodName, params, jsCallback)
                // The asynchronous result reaches the page later through jsCallback, so nothing is
                // returned here.
                null
            }
        } catch (e: Throwable) {
            val errorMsg = "Method '$methodName' execution failed: ${e.message}"
            val response = gson.toJson(Status(1, errorMsg))
            // jsCallback 返回错误信息
            if (!isSync) jsCallback.callbackFail(response)
            response
        }

    }

    //    异步调用
    @JavascriptInterface
    fun callAndroidNative(data: String, callbackId: String) {
        Log.d("JavascriptBridgeLog", "$data, callbackId: $callbackId ${Thread.currentThread().name}")
        // Here the callback id comes from the second argument, not from the JSON, although a
        // callbackId key inside data is still removed.
        val jsCallback = BridgeUtil.initCallback(webView, getWebCallbackMethodName(), callbackId)
        if (data.isEmpty()) {
            jsCallback.callbackFail("callAndroidNative response fail: params invalid")
        } else {
            // Gson maps untyped JSON numbers to Double, so a param sent as 5 reaches the handler
            // as 5.0.
            val type = object : TypeToken<Map<String, Any>>() {}.type
            try {
                val paramsMap: Map<String, Any> = gson.fromJson(data, type)
                // A missing method key becomes the string "null" through toString, and that string
                // is passed on as the method name.
                val method = paramsMap[METHOD].toString()
                val mutableMap = paramsMap.toMutableMap()
                mutableMap.remove(METHOD)
                mutableMap.remove(CALLBACK_ID)
                tryInvokeMethod(webView, method, mutableMap, jsCallback)
            }catch (e: Exception){
                jsCallback.callbackFail("callAndroidNative response: params invalid")
                return
            }

        }
    }

    private fun tryInvokeMethod(
        webView: WebView,
        methodName: String,
        params: Map<String, Any>,
        jsCallback: JsCallback,
        isSync: Boolean = false
    ): Any? {
        // Handlers always receive the WebView's own context.
        val context = webView.context
        return callNative(context, methodName, params, jsCallback, isSync)
    }


    //    同步调用
    @JavascriptInterface
    fun callWebView(msg: String?): String? {
        Log.d("JavascriptBridgeLog", "同步调用:---->内容:${msg} , 当前线程:${Thread.currentThread().name}")
        // Null or empty input returns a failure response without calling any handler.
        if (msg.isNullOrEmpty()) {
            return gson.toJson(BridgeResponse.Fail("callAndroidNative response fail: params invalid"))
        }
        val type = object : TypeToken<Map<String, Any>>() {}.type
        try {
            val paramsMap: Map<String, Any> = gson.fromJson(msg, type)
            val method = paramsMap[METHOD].toString()
            val mutableMap = paramsMap.toMutableMap()
            mutableMap.remove(METHOD)
            mutableMap.remove(CALLBACK_ID)
            val id = paramsMap[CALLBACK_ID].toString()
            val callback = BridgeUtil.initCallback(webView, getWebCallbackMethodName(), id)
            val result = tryInvokeMethod(webView, method, mutableMap, callback, true)
            // The synchronous path of callNative always yields a String, either JSON or the
            // handler's own string, so toString passes it through unchanged.
            return result.toString()

        } catch (e: Exception) {
            return gson.toJson(BridgeResponse.Fail("callAndroidNative response fail: params invalid"))
        }

    }

    //    异步调用
    @JavascriptInterface
    fun callWebViewAsync(msg: String?) {
        Log.d("JavascriptBridgeLog", "异步调用:---->内容:$msg , 当前线程:${Thread.currentThread().name}")
        // With no message there is no callback id, so nothing is reported back to the page.
        if (msg.isNullOrEmpty()) {
            return
        }

        val type = object : TypeToken<Map<String, Any>>() {}.type
        try {
            val paramsMap: Map<String, Any> = gson.fromJson(msg, type)
            val method = paramsMap[METHOD].toString()
            val mutableMap = paramsMap.toMutableMap()
            mutableMap.remove(METHOD)
            mutableMap.remove(CALLBACK_ID)
            val id = paramsMap[CALLBACK_ID].toString()
            val callback = BridgeUtil.initCallback(webView, getWebCallbackMethodName(), id)
            tryInvokeMethod(webView, method, mutableMap, callback, false)
        } catch (e: Exception) {
            // Parse failures are only logged; no callback reaches the page, because the callback
            // is built only after parsing succeeds.
            Log.e("JavascriptBridgeLog", "callAndroidNative response fail: params invalid")
            return
        }

    }


    private fun callback(callbackId: String, data: Any?) {
        val callbackJson = JSONObject()
        callbackJson.put("result", data)
        callbackJson.put(CALLBACK_ID, callbackId)
        mainHandler.post {
            val payload = JSONObject.quote(callbackJson.toString())
            webView.evaluateJavascript("handleWebViewCallback($payload)", null)
        }
    }


}
