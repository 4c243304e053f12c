/*
 * Supplies handlers keyed by name for the bridge to dispatch.
 */
package com.elrero.webview.lib_jsbridge.core;

import java.util.Map;

public interface MethodProvider {
    Map<String, HandlerMethod> provideMethods();
}
