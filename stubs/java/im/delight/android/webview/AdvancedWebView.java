// Stand-in for the AdvancedWebView library, which no registry here serves: a plain WebView that
// hands page start, finish and error on to one Listener. Only the members the app calls are here.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);
        void onPageFinished(String url);
        void onPageError(int errorCode, String description, String failingUrl);
        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);
        void onExternalPageRequest(String url);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The activity is ignored, and onDownloadRequested and onExternalPageRequest are never called
     * here, whereas the library also reports downloads and requests for external pages to the
     * listener.
     */
    public void setListener(Activity activity, final Listener listener) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onPageError(errorCode, description, failingUrl);
            }
        });
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    /** Goes back in the page's history and returns false when it can; true when there is no page to go back to. */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    /** The stand-in opens no file chooser, so there is no result of its own to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
