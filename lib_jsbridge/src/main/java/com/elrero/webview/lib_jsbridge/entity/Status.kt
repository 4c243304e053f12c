/*
 * Holds an integer status code with an optional, nullable message.
 */
package com.elrero.webview.lib_jsbridge.entity

data class Status(val code: Int, val message: String?)
