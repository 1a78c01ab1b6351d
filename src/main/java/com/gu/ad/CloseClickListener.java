/*
 * Handles a click by destroying the feed ad reached through the stored load listener's owner, then
 * removing every child view from that listener's container.
 */
package com.gu.ad;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final FeedLoadListener loadListener;

    CloseClickListener(FeedLoadListener feedLoadListener) {
        this.loadListener = feedLoadListener;
    }

    @Override
    public final void onClick(View view) {
        this.loadListener.owner.feedAd.destroy();
        this.loadListener.container.removeAllViews();
    }
}
