/*
 * Builds JsCallback objects that report a result by loading a javascript: URL that calls a named
 * page function.
 */
package com.elrero.webview.lib_jsbridge.util

import android.webkit.WebView
import com.google.gson.Gson
import com.elrero.webview.lib_jsbridge.callback.JsCallback

object BridgeUtil {
    private val gson = Gson()

    /**
     * 创建回调：结果以 JSON 字符串参数交给 web 端的 methodName 函数
     * @param webView 承载页面的 WebView
     * @param methodName web端接收结果的函数名
     * @param callbackId js回调ID
     */
    @JvmStatic
    fun initCallback(webView: WebView, methodName: String, callbackId: String): JsCallback {
        return object : JsCallback {
            override fun callbackSuccess(data: Any?) = send(0, data)

            override fun callbackFail(data: Any?) = send(1, data)

            private fun send(code: Int, data: Any?) {
                val payload = gson.toJson(mapOf("callbackId" to callbackId, "code" to code, "data" to data))
                // Encoding the JSON text a second time yields a quoted, escaped string literal, so
                // the page gets one string argument, e.g.
                // fn("{\"callbackId\":\"c1\",\"code\":0,...}").
                val encoded = gson.toJson(payload)
                // loadUrl runs later on the WebView's thread via post, not inside the callback.
                webView.post { webView.loadUrl("javascript:$methodName($encoded)") }
            }
        }
    }
}
