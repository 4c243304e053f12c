/*
 * Adapts the bridge to IBridgeHandler by forwarding each call, by method name, to a
 * JsBridgeManager built over that bridge. The sync path reuses the async one and keeps whichever
 * callback arrives.
 */
import android.content.Context;

import com.elrero.webview.lib_jsbridge.callback.IBridgeHandler;
import com.elrero.webview.lib_jsbridge.callback.JsCallback;
import com.elrero.webview.lib_jsbridge.entity.BridgeResponse;

import java.util.Map;

/**
 * Runs the bridge's annotated methods through the generated JsBridgeManager.
 */
public class ExampleHandler implements IBridgeHandler {
    /**
     * HandlerMethod reaches the bridge through this field.
     */
    public final ExampleBridge instance;
    private final JsBridgeManager manager;

    public ExampleHandler(ExampleBridge instance) {
        this.instance = instance;
        this.manager = new JsBridgeManager(instance);
    }

    @Override
    public Object executeSync(Context context, String methodName, Map<String, ?> params) {
        // A one-element array is used because the anonymous callback can capture only effectively
        // final locals. It stays null, and null is returned, if the method has not called back
        // before executeAsync returns.
        BridgeResponse[] response = new BridgeResponse[1];
        executeAsync(context, methodName, params, new JsCallback() {
            @Override
            public void callbackSuccess(Object data) {
                response[0] = new BridgeResponse.Success(data);
            }

            @Override
            public void callbackFail(Object data) {
                response[0] = new BridgeResponse.Fail(data);
            }
        });
        return response[0];
    }

    @Override
    @SuppressWarnings("unchecked")
    public void executeAsync(Context context, String methodName, Map<String, ?> params, JsCallback jsCallback) {
        try {
            // The map cast is unchecked. Any Throwable, checked ones included, is rethrown as a
            // RuntimeException that keeps the message and cause.
            manager.executeMethodByName(context, methodName, (Map<String, Object>) params, jsCallback);
        } catch (Throwable t) {
            throw new RuntimeException(t.getMessage(), t);
        }
    }
}
