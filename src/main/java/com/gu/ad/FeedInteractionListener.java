/*
 * Receives events from a registered feed ad and reports them through the owning `FeedAd` reached
 * via the load listener. Clicks also destroy the ad and empty the container.
 */
package com.gu.ad;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;

final class FeedInteractionListener implements MMFeedAd.FeedAdInteractionListener {
    final FeedLoadListener loadListener;
    /**
     * Guards against reporting repeated click callbacks more than once.
     */
    boolean clicked;

    FeedInteractionListener(FeedLoadListener feedLoadListener) {
        this.loadListener = feedLoadListener;
    }

    @Override
    public final void onAdClicked(MMFeedAd ad) {
        // Only the first click is reported, but every click destroys the ad and clears the
        // container.
        if (!this.clicked) {
            this.clicked = true;
            this.loadListener.owner.onClicked();
        }
        ad.destroy();
        this.loadListener.container.removeAllViews();
    }

    @Override
    public final void onAdError(MMFeedAd ad, MMAdError error) {
        StringDecoder.decode("ce94ca");
        StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decode("cc8cdd18ecf601c4255dc0cf20742db3b2a1"));
        sb.append(error.errorMessage);
        sb.append(StringDecoder.decode("8e8ec615ffb348c36a17"));
        sb.append(error.errorCode);
        // Only the numeric error code is forwarded, as text, to the owner's failure path.
        this.loadListener.owner.fail("" + error.errorCode);
    }

    @Override
    public final void onAdShown(MMFeedAd ad) {
        this.loadListener.owner.onShown(true);
    }
}
