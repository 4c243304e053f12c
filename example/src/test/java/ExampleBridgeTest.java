/*
 * Drives the bridge end to end under Robolectric. setUp launches ExampleActivity and takes the
 * interface it registered as JsBridge, and each test then calls one entry point. Asynchronous
 * results are read back from the javascript: URL last loaded into the WebView, while callWebView
 * and callSync results are checked directly. The cases cover success, empty or malformed JSON, an
 * unknown method and a method that reports failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.elrero.webview.lib_jsbridge.core.HandlerMethod;
import com.elrero.webview.lib_jsbridge.entity.BridgeResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleBridgeTest {
    private WebView webView;
    private ExampleBridge bridge;

    @Before
    public void setUp() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The WebView was passed to setContentView, so it is the first child of the content frame.
        webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (ExampleBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
    }

    /** What the page function {@code function} got, as the JSON object inside its one string argument. */
    private JsonObject pageCall(String function) {
        // Results are loaded by a call posted to the main looper, as in BridgeUtil, so the last
        // URL changes only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:" + function + "(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
        // The argument is a JSON string literal wrapping the object, so Gson first unquotes it to
        // a String, turning "{\"code\":0}" into {"code":0}, which is then parsed.
        String payload = new Gson().fromJson(url.substring(prefix.length(), url.length() - 1), String.class);
        return JsonParser.parseString(payload).getAsJsonObject();
    }

    private static void assertResult(JsonObject result, String callbackId, int code, String dataPart) {
        assertEquals(callbackId, result.get("callbackId").getAsString());
        assertEquals(code, result.get("code").getAsInt());
        // data is read as a string, so this helper suits only results whose data is a JSON
        // primitive, such as a greeting or an error text.
        assertTrue(result.toString(), result.get("data").getAsString().contains(dataPart));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void callAndroidNativeSendsResultToPage() {
        // The method name comes from the JSON, and the callback id comes from the second argument.
        bridge.callAndroidNative("{\"method\":\"greet\",\"name\":\"Ana\"}", "c1");
        assertResult(pageCall("onNativeResult"), "c1", 0, "Ana");
    }

    @Test
    public void callWebViewReturnsResult() {
        JsonObject result = json(bridge.callWebView("{\"method\":\"add\",\"a\":2,\"b\":5}"));
        assertEquals(0, result.get("code").getAsInt());
        // add sums as doubles, so 2 and 5 come back as 7.0.
        assertEquals(7, result.get("data").getAsDouble(), 0);
    }

    @Test
    public void callWebViewAsyncTakesCallbackIdFromJson() {
        bridge.callWebViewAsync("{\"method\":\"greet\",\"name\":\"Bo\",\"callbackId\":\"c2\"}");
        assertResult(pageCall("onNativeResult"), "c2", 0, "Bo");
    }

    @Test
    public void providedSyncMethodReturnsResponse() {
        // Success carries code 0, and its data is the Double that the method summed, 1.0 + 1.0.
        BridgeResponse response = bridge.provideMethods().get("add").callSync("{\"a\":1,\"b\":1}");
        assertEquals(0, response.getCode());
        assertEquals(2.0, response.getData());
    }

    @Test
    public void providedAsyncMethodCallsHandleWebViewCallback() {
        bridge.provideMethods().get("greet").callAsync("{\"name\":\"Ana\"}", "c3");
        // Results of provided async methods are expected at handleWebViewCallback, not at the
        // function name the bridge overrides.
        assertResult(pageCall("handleWebViewCallback"), "c3", 0, "Ana");
    }

    @Test
    public void emptyOrMalformedInputFails() {
        for (String bad : new String[] {"", "{bad"}) {
            // The id includes the bad input, so each round's page result differs from the one
            // before.
            bridge.callAndroidNative(bad, "e1" + bad);
            assertResult(pageCall("onNativeResult"), "e1" + bad, 1, "params invalid");
            assertEquals(1, json(bridge.callWebView(bad)).get("code").getAsInt());
        }
    }

    @Test
    public void malformedAsyncInputReachesNoPage() {
        bridge.callWebViewAsync("");
        bridge.callWebViewAsync("{bad");
        shadowOf(Looper.getMainLooper()).idle();
        // With no readable callback id, nothing should be loaded, so the last URL stays null.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void unknownMethodFails() {
        JsonObject sync = json(bridge.callWebView("{\"method\":\"nope\"}"));
        assertEquals(1, sync.get("code").getAsInt());
        assertTrue(sync.toString(), sync.get("message").getAsString().contains("Method not found: nope"));

        bridge.callAndroidNative("{\"method\":\"nope\"}", "e2");
        JsonObject async = pageCall("onNativeResult");
        assertResult(async, "e2", 1, "Method not found: nope");
        // On the async path, the error's data is itself a JSON object string with its own code.
        assertEquals(1, json(async.get("data").getAsString()).get("code").getAsInt());

        BridgeResponse wrapped = HandlerMethod.sync(new ExampleHandler(bridge), "nope").callSync("{}");
        assertEquals(1, wrapped.getCode());
        assertTrue(String.valueOf(wrapped.getData()).contains("Method not found: nope"));
    }

    @Test
    public void methodReportingFailureFails() {
        JsonObject sync = json(bridge.callWebView("{\"method\":\"greet\"}"));
        assertEquals(1, sync.get("code").getAsInt());
        assertTrue(sync.get("data").getAsString().contains("name is missing"));

        bridge.callAndroidNative("{\"method\":\"greet\",\"name\":\"\"}", "e3");
        assertResult(pageCall("onNativeResult"), "e3", 1, "name is missing");
    }
}
