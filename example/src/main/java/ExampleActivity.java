import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Puts the WebView up and registers the bridge on it as "JsBridge".
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ExampleBridge(webView), "JsBridge");
        setContentView(webView);
    }
}
