package com.vellenia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellenia.net.NetInterface;

/**
 * WebView for the product's pages (type 1 agreement, 2 privacy, 3 guide, 4 tips, 6 about) and for
 * plain URLs. A main-frame load error fails through FailBack; page titles go to ISupport.
 */
public class SjtyWebView extends WebView {
    private FailBack mFailBack;
    private ISupport mSupport;

    public SjtyWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public SjtyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Links stay in this view (a set WebViewClient keeps them).
        setWebViewClient(new WebViewClient() {
            // Main frame only (on API 23+ the framework calls this for main-frame errors).
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                fail(description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    fail("HTTP " + errorResponse.getStatusCode());
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mSupport != null) {
                    mSupport.onReceivedTitle(title);
                }
            }
        });
    }

    /**
     * Loads the product page of that type from the backend host. The contract's page request takes
     * only the type, so param is not sent (callers pass null).
     */
    public void setType(int type, String param) {
        loadUrl(NetInterface.getHost() + "/sjtyApi/app/page?type=" + type);
    }

    public void setFailBack(FailBack failBack) {
        mFailBack = failBack;
    }

    public void setSupport(ISupport support) {
        mSupport = support;
    }

    private void fail(String msg) {
        if (mFailBack != null) {
            mFailBack.fail(msg);
        }
    }

    public interface FailBack {
        void fail(String msg);
    }

    public interface ISupport {
        void onReceivedTitle(String title);

        void goback();
    }
}
