/*
 * Swaps a centered indeterminate spinner for the WebView: the spinner shows while a page loads,
 * then the WebView replaces it. Links whose host equals IndieStar.server_url load in the same
 * view, and all others open through an ACTION_VIEW intent.
 */
package com.zenmelin.indiestar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class IndieStarWebClient extends WebViewClient {

	private RelativeLayout rl;
	private ProgressBar pb;

	public IndieStarWebClient(RelativeLayout _rl) {
		rl = _rl;

    	pb = new ProgressBar(rl.getContext());
    	pb.setIndeterminate(true);		
    	pb.setHorizontalScrollBarEnabled(false);
    	pb.setVerticalScrollBarEnabled(false);

    	RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	pbParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    	pb.setLayoutParams(pbParams);
	}

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Removing first avoids adding a view that already has a parent, which Android rejects
		// when several page loads start in a row.
		rl.removeView(pb);
		rl.addView(pb);
    }

	@Override
	public void onPageFinished(WebView view, String url) {
		rl.removeView(pb);
        // The view is detached before being re-added, so repeated finishes only move it to the top
        // of rl.
        if(view.getParent() != null)
            rl.removeView(view);
		rl.addView(view);
	}
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // only the ad server's pages get the "Android" bridge; other links open outside this view
        Uri uri = Uri.parse(url);
        // An exact authority match: a link with a port or a different subdomain counts as external
        // and leaves the WebView.
        if (IndieStar.server_url.equals(uri.getAuthority()))
            view.loadUrl(url);
        else
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }
}
