/*
 * Functional interface that consumes three values of independent types and returns nothing.
 */
package com.elrero.webview.lib_jsbridge.callback

fun interface TriConsumer<T, U, V> {
    fun accept(t: T, u: U, v: V)
}
