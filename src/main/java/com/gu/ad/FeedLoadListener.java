/*
 * Turns a loaded feed ad into a view. It picks the landscape or portrait layout, fills in the
 * title and first image, and registers the views with the ad through `FeedInteractionListener`. It
 * then replaces the container's contents with the new view. An empty result is reported as a
 * failure.
 */
package com.gu.ad;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.vivo_4424_adsdk.R;
import com.gu.mobileada.GudaAd;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;

import java.util.ArrayList;
import java.util.List;

final class FeedLoadListener implements MMAdFeed.FeedAdListener {
    final Activity activity;
    /**
     * The view that receives the rendered ad; its layout params must be
     * `FrameLayout.LayoutParams`, because the cast below depends on it.
     */
    final ViewGroup container;
    final FeedAd owner;

    FeedLoadListener(FeedAd feedAd, ViewGroup viewGroup, Activity activity) {
        this.owner = feedAd;
        this.container = viewGroup;
        this.activity = activity;
    }

    @Override
    public final void onFeedAdLoadError(MMAdError error) {
        StringDecoder.decode("ce94ca");
        StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decode("cc8cdd18ecf601d5385f8fd868"));
        sb.append(error.errorMessage);
        sb.append(StringDecoder.decode("8e8ec615ffb348c36a17"));
        sb.append(error.errorMessage);
        this.owner.fail("" + error.errorCode);
    }

    @Override
    public final void onFeedAdLoaded(List<MMFeedAd> list) {
        // A null or empty list falls through to the failure at the end.
        if (list != null && list.size() != 0) {
            // Only the first ad is used; storing it on the owner lets the next `load` destroy it.
            this.owner.feedAd = list.get(0);
            this.container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((FrameLayout.LayoutParams) this.container.getLayoutParams()).gravity = Gravity.CENTER;
            View adView;
            // Landscape also resizes the controller's video container to 70% of the display in
            // each direction; for example, 2400×1080 becomes 1680×756.
            if (this.owner.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adView = LayoutInflater.from(this.owner.activity).inflate(R.layout.nativa_ad_large_landsacpe, this.container, false);
                DisplayMetrics displayMetrics = this.owner.activity.getResources().getDisplayMetrics();
                this.owner.manager.videoContainer.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.7);
                this.owner.manager.videoContainer.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.7);
            } else {
                adView = LayoutInflater.from(this.owner.activity).inflate(R.layout.nativa_ad_large, this.container, false);
            }
            // Only the content view is registered as clickable; the close button has its own
            // listener.
            ArrayList<View> clickViews = new ArrayList<>();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
            ViewGroup adContainer = adView.findViewById(R.id.view_ad_container);
            ViewGroup adContentView = adView.findViewById(R.id.view_ad_view);
            clickViews.add(adContentView);
            ((TextView) adView.findViewById(R.id.title_tv)).setText(
                    this.owner.feedAd.getTitle() == null ? this.owner.feedAd.getDescription() : this.owner.feedAd.getTitle());
            ImageView imageView = adView.findViewById(R.id.img_iv);
            // An image is loaded only when the ad has at least one; the first is used.
            if (this.owner.feedAd.getImageList().size() > 0) {
                Glide.with(GudaAd.GuContext).load(this.owner.feedAd.getImageList().get(0).getUrl()).into(imageView);
            }
            View closeView = adView.findViewById(R.id.close1);
            // The close button is forced to 60×60 px, whatever the layout declares.
            closeView.getLayoutParams().width = 60;
            closeView.getLayoutParams().height = 60;
            adView.findViewById(R.id.close1).setOnClickListener(new CloseClickListener(this));
            this.owner.feedAd.registerView(this.activity, adContainer, adContentView, clickViews, null, params,
                    new FeedInteractionListener(this), null);
            // The container is cleared first, so it holds only the newest ad view.
            this.container.removeAllViews();
            this.container.addView(adView);
            return;
        }
        // No ad in the result is reported with a fixed message.
        this.owner.fail(StringDecoder.decode("d088dd04e8fd01d12e0d89d9726837adfe"));
    }
}
