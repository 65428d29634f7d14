package com.vellenia.context.activity;

/**
 * The plain web page screen: BaseWebviewActivity with its own layout.
 */
public class WebviewSimpleActivity extends BaseWebviewActivity {
}
