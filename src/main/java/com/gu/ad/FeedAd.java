/*
 * Loads one feed ad through `MMAdFeed` and hands the result to `FeedLoadListener`, which renders
 * it and wires `FeedInteractionListener` for clicks, shows and errors. The static helpers only
 * forward to the base class or to the `feedAd` field.
 */
package com.gu.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.gu.mobilead.GudaAdCallback;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;

public final class FeedAd extends BaseAdHandler {
    private MMAdConfig feedConfig;
    MMFeedAd feedAd;
    private MMAdFeed feedLoader;

    public FeedAd(AdController adController) {
        super(StringDecoder.decode("cf84e710eefa57d5084c8ec43774"), adController);
    }

    private static MMFeedAd getFeedAd(FeedAd owner) {
        return owner.feedAd;
    }

    private static MMFeedAd setFeedAd(FeedAd owner, MMFeedAd ad) {
        owner.feedAd = ad;
        return ad;
    }

    private static void failOnLoad(FeedAd owner, String message) {
        owner.fail(message);
    }

    private static void markShown(FeedAd owner) {
        owner.onShown(true);
    }

    private static void failOnLoadError(FeedAd owner, String message) {
        owner.fail(message);
    }

    private static void markClicked(FeedAd owner) {
        owner.onClicked();
    }

    private static void failOnAdError(FeedAd owner, String message) {
        owner.fail(message);
    }

    @Override
    public final void load(Activity activity, ViewGroup viewGroup, GudaAdCallback callback, AdModel.AdParams adParams) {
        super.load(activity, viewGroup, callback, adParams);
        // Each load creates and initialises a fresh loader bound to the slot id.
        this.feedLoader = new MMAdFeed(activity, adParams.slotId);
        this.feedLoader.onCreate();
        // The config is built only on the first load, so the feed activity stays the first
        // activity passed, even if later loads pass another one.
        if (this.feedConfig == null) {
            this.feedConfig = new MMAdConfig();
            this.feedConfig.imageWidth = 240;
            this.feedConfig.imageHeight = 240;
            this.feedConfig.adCount = 1;
            this.feedConfig.setFeedActivity(activity);
        }
        // The previous ad is destroyed before loading; `FeedLoadListener` replaces the field when
        // a new ad arrives.
        MMFeedAd previousAd = this.feedAd;
        if (previousAd != null) {
            previousAd.destroy();
        }
        this.feedLoader.load(this.feedConfig, new FeedLoadListener(this, viewGroup, activity));
    }
}
