/*
 * Exposes two page-callable operations, add and greet, and names the page function that gets
 * asynchronous results. Both createBridgeHandler and provideMethods route through ExampleHandler,
 * which forwards each call by name to the annotated methods.
 */
import android.content.Context;
import android.webkit.WebView;

import com.elrero.webview.jsbridge_annotation.JsBridgeMethod;
import com.elrero.webview.lib_jsbridge.callback.IBridgeHandler;
import com.elrero.webview.lib_jsbridge.callback.JsCallback;
import com.elrero.webview.lib_jsbridge.core.BaseJavascriptInterface;
import com.elrero.webview.lib_jsbridge.core.HandlerMethod;
import com.elrero.webview.lib_jsbridge.core.MethodProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The page's bridge: its annotated methods are what JsBridgeManager dispatches to.
 */
public class ExampleBridge extends BaseJavascriptInterface implements MethodProvider {
    /**
     * HandlerMethod reaches the WebView through this field.
     */
    public final WebView webView;

    public ExampleBridge(WebView webView) {
        super(webView);
        this.webView = webView;
    }

    @JsBridgeMethod(name = "add", sync = true)
    public void add(Context context, Map<String, Object> params, JsCallback callback) {
        // A missing key makes the cast throw a NullPointerException, and a non-number throws a
        // ClassCastException. Any number type is widened, so a=2, b=5 reports 7.0.
        double a = ((Number) params.get("a")).doubleValue();
        double b = ((Number) params.get("b")).doubleValue();
        callback.callbackSuccess(a + b);
    }

    @JsBridgeMethod(name = "greet")
    public void greet(Context context, Map<String, Object> params, JsCallback callback) {
        Object name = params.get("name");
        // Null and the empty string both fail, so {"name":""} gets the same error as no name at
        // all. Otherwise the greeting uses toString, so Ana gives Hello, Ana!.
        if (name == null || name.toString().isEmpty()) {
            callback.callbackFail("greet: name is missing");
        } else {
            callback.callbackSuccess("Hello, " + name + "!");
        }
    }

    @Override
    protected String getWebCallbackMethodName() {
        return "onNativeResult";
    }

    @Override
    protected IBridgeHandler createBridgeHandler() {
        return new ExampleHandler(this);
    }

    @Override
    public Map<String, HandlerMethod> provideMethods() {
        // Each call builds a fresh handler and map, so the two entries share one handler, but not
        // the handler that createBridgeHandler returns.
        ExampleHandler handler = new ExampleHandler(this);
        Map<String, HandlerMethod> methods = new HashMap<>();
        methods.put("add", HandlerMethod.sync(handler, "add"));
        methods.put("greet", HandlerMethod.async(handler, "greet"));
        return methods;
    }
}
