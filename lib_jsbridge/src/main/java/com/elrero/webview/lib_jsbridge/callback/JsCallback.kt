/*
 * Contract for handing an asynchronous bridge call's success or failure data back.
 */
package com.elrero.webview.lib_jsbridge.callback

interface JsCallback {
    fun callbackSuccess( data: Any?)

    fun callbackFail(data: Any?)
}
