/*
 * Callers pass only data, and the code follows from which subclass they construct.
 */
package com.elrero.webview.lib_jsbridge.entity

/**
 * 同步调用的结果：code 0 表示成功，1 表示失败
 */
sealed class BridgeResponse(val code: Int, val data: Any?) {
    class Success(data: Any?) : BridgeResponse(0, data)

    class Fail(data: Any?) : BridgeResponse(1, data)
}
