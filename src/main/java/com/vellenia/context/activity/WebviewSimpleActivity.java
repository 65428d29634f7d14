package com.vellenia.context.activity;

/**
 * The plain web page screen: BaseWebviewActivity with its layout activity_base_webview.
 */
public class WebviewSimpleActivity extends BaseWebviewActivity {
}
