/*
 * Shows one feed entry. newInstance stores everything in the fragment arguments, so onCreate and
 * onCreateView read the same values back, also after the fragment is re-created. showsLink decides
 * two things: whether the options menu is offered, and whether the web view loads the link or
 * renders the stored content.
 */
package com.mivorio.dev137436.app344417;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One entry page: title, date, and in the web view either the entry's content or, when links open
 * in the app, the page at its link, which the refresh item then reloads.
 */
public class RSSContentFragment extends Fragment {
    private ExtendedWebView webView;

    public static RSSContentFragment newInstance(String title, String link, String content, String displayDate,
                                                 boolean openLinkInApp) {
        // These keys must match the ones read in showsLink and onCreateView.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("displayDate", displayDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean showsLink() {
        String link = getArguments().getString("link");
        // A link of null or "" falls back to rendering the content even when openLinkInApp is set.
        return getArguments().getBoolean("openLinkInApp") && link != null && !link.equals("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu, and so the refresh item, exists only when the link is loaded, which is the
        // only case where reloading fetches the page again.
        setHasOptionsMenu(showsLink());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("displayDate"));
        webView = (ExtendedWebView) view.findViewById(R.id.webview);
        if (showsLink()) {
            // Pages the link leads to open in the view too, not in a browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(args.getString("link"));
        } else {
            // The link serves as the base URL, so relative links and images in the content resolve
            // against the entry's page; a null link gives no base.
            webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html", "UTF-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // webView is set in onCreateView, and the refresh item is offered only for a linked
            // page, which reload fetches again.
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
