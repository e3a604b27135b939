/*
 * Shows the page named by the pagina_2_news string in an embedded WebView with JavaScript enabled
 * and mixed content in compatibility mode. The WebViewClient loads every followed link in the same
 * view.
 */
package com.albelor.affittieservizi.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albelor.affittieservizi.agenziaaffittieservizi.R;

public class TwoFragment extends Fragment{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_two, container, false);

        String url_news = getString(R.string.pagina_2_news);

        final WebView browser = (WebView) rootView.findViewById(R.id.WebViewNews);
        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images, while
        // the riskier kinds stay blocked.
        browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.loadUrl(url_news);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loadUrl marks the navigation as handled here, so every link
                // stays inside this view instead of opening another app.
                view.loadUrl(url);
                return true;
            }
        });

        return rootView;
    }

}
