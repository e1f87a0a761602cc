package com.pelvavik;

import android.webkit.WebViewClient;

// Keeps the pages inside the app's WebView
public class MyWebViewClient extends WebViewClient {
}
