package com.elrero.webview.lib_jsbridge.callback

import android.content.Context

interface IBridgeHandler {
    /**
     * 处理同步调用
     * @param context 上下文
     * @param methodName 方法名
     * @param params 参数
     * @return 返回结果
     */
    fun executeSync(context: Context, methodName: String, params: Map<String, Any>): Any?

    /**
     * 处理异步调用
     * @param context 上下文
     * @param methodName 方法名
     * @param params 参数
     * @param jsCallback js回调
     */
    fun executeAsync(context: Context, methodName: String, params: Map<String, Any>, jsCallback: JsCallback)

}
