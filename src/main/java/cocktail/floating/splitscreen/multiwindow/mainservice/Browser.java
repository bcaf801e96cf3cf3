/*
 * Builds the content of a floating browser window: an address row with a text field and a Go
 * button, above a WebView that fills the rest. Pressing Go turns the typed text into a URL and
 * loads it. The views captured by the click listener hold all the state.
 */
package cocktail.floating.splitscreen.multiwindow.mainservice;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import unnamed.FloatingWindow;

/**
 * Floating browser: an address field, a Go button and a WebView that keeps links inside the window.
 */
public class Browser extends FloatingWindow {

    @Override
    protected View createContent(int id) {
        final EditText address = new EditText(this);
        address.setSingleLine();
        Button go = new Button(this);
        go.setText("Go");
        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links clicked in a page load in this WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = address.getText().toString().trim();
                if (url.isEmpty()) {
                    return;
                }
                webView.loadUrl(url.contains("://") ? url : "http://" + url);
            }
        });

        LinearLayout bar = new LinearLayout(this);
        // Width 0 with weight 1 makes the field take all the width the Go button leaves; -2 is
        // WRAP_CONTENT.
        bar.addView(address, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(go);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(bar);
        content.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
        return content;
    }
}
