/*
 * Base class for template ads that wait for a remote verdict before placing the ad. A subclass
 * loads an `MMTemplateAd` and sends its details to `Guda.reportAd` together with `handler`. The
 * reply arrives on the main looper as a JSON string in `message.obj`. `handleMessage` parses it
 * into settings, then either shields the ad or calls the subclass's `applyContainer`, which
 * normally ends in `showAd`. `showAd` sizes the target container and turns the SDK's interaction
 * events into this class's `onShown`, `onClicked` and `fail` calls. `useMainContainer`,
 * `allowSkip` and `showBrand` are written by the handler before `applyContainer` runs.
 */
package com.gu.ad;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.support.sdk.Guda;
import com.gu.mobilead.GudaAdResult;
import com.gu.mobileada.GudaAd;
import com.miui.zeus.mimo.sdk.TemplateAd;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTemplateAd extends BaseAdHandler {
    /**
     * Set from each reply; false when the reply cannot be parsed.
     */
    public boolean allowSkip;
    public boolean showBrand;
    /**
     * True places the ad in the controller's video container, false in the banner container; it is
     * handed straight to `applyContainer`.
     */
    public boolean useMainContainer;
    // Parses the JSON settings delivered in message.obj, then either shields the ad or places it.
    Handler handler = new Handler(Looper.getMainLooper()) {
        // Read right after parsing: false shields the ad instead of placing it.
        boolean allowed;
        int interval;
        int level;
        long duration;

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // The message object must be a String; any other type throws here, outside the parsing
            // try block.
            String reply = (String) message.obj;
            StringDecoder.decode("eeb4ea");
            StringBuilder sb = new StringBuilder();
            sb.append(StringDecoder.decode("d09efb14e9e64dc470"));
            sb.append(reply);
            try {
                JSONObject json = new JSONObject(reply);
                // Defaults to 1, so a reply without this key lets the ad through; any other
                // number, such as 0, shields it.
                this.allowed = json.optInt(StringDecoder.decode("cb9ec815"), 1) == 1;
                this.interval = json.optInt(StringDecoder.decode("c18ec840"), 0);
                BaseTemplateAd.this.useMainContainer = json.optInt(StringDecoder.decode("cf9b"), 0) == 1;
                this.level = json.optInt(StringDecoder.decode("c389c606f4"), 0);
                this.duration = json.optInt(StringDecoder.decode("c18fdd"), 7);
                BaseTemplateAd.this.allowSkip = json.optInt(StringDecoder.decode("c08e"), 0) == 1;
                BaseTemplateAd.this.showBrand = json.optInt(StringDecoder.decode("cb8ec806f9"), 0) == 1;
            } catch (Exception e) {
                this.allowed = true;
                this.interval = 0;
                BaseTemplateAd.this.useMainContainer = false;
                this.level = 0;
                this.duration = 7L;
                BaseTemplateAd.this.allowSkip = false;
                BaseTemplateAd.this.showBrand = false;
            }
            // Shielding ends the message here, so `applyContainer` is not called.
            if (!this.allowed) {
                BaseTemplateAd.shieldAd(BaseTemplateAd.this);
                return;
            }
            try {
                // Exceptions from the subclass's placement are printed and swallowed, so the
                // callback hears nothing from this step.
                applyContainer(useMainContainer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called from the handler with `useMainContainer`; implementations choose the container and
     * usually call `showAd`.
     */
    protected abstract void applyContainer(boolean inVideoContainer);

    public BaseTemplateAd(String name, AdController manager) {
        super(name, manager);
    }

    // Reads the ad info out of the MiMo template ad via reflection.
    private static BaseAdInfo extractInfo(MMTemplateAd templateAd) {
        // Unwraps two levels: a field of the template ad holding a `TemplateAd`, then a named
        // field of that ad's `mAdImpl`.
        return (BaseAdInfo) ReflectUtils.getFieldValueSafe(
                ((TemplateAd) ReflectUtils.getFieldValueSafe(templateAd, StringDecoder.decode("c0"))).mAdImpl,
                StringDecoder.decode("cfaccd38f4f54e"));
    }

    /**
     * Cancels the pending timeout first, then reports stat 7 with empty detail and gives SHIELD to
     * the callback.
     */
    private static void shieldAd(BaseTemplateAd baseTemplateAd) {
        baseTemplateAd.cancelTimeout();
        BaseAdHandler.reportStat(baseTemplateAd.activity, baseTemplateAd.placeholderId, baseTemplateAd.adParams, 7, "");
        baseTemplateAd.callback.result(GudaAdResult.SHIELD, "");
    }

    /**
     * Hands OPEN to the callback, then reports stat 21 with the container height as text; for
     * example, a 150 px frame sends "150".
     */
    private static void openAd(BaseTemplateAd baseTemplateAd, int height) {
        baseTemplateAd.cancelTimeout();
        baseTemplateAd.callback.result(GudaAdResult.OPEN, "");
        BaseAdHandler.reportStat(baseTemplateAd.activity, baseTemplateAd.placeholderId, baseTemplateAd.adParams, 21, String.valueOf(height));
    }

    private static void notifyFailure(BaseTemplateAd baseTemplateAd, String message) {
        baseTemplateAd.fail(message);
    }

    /**
     * Builds the report payload and passes `handler` to `Guda.reportAd`, so any reply comes back
     * through `handleMessage`.
     */
    private void reportAd(AppTaskRecord appTaskRecord) {
        try {
            JSONObject json = new JSONObject();
            json.put(StringDecoder.decode("c39dd93ffbfe44"), appTaskRecord.adTitle);
            json.put(StringDecoder.decode("c389f91afddd40dd2f"), appTaskRecord.packageName);
            json.put(StringDecoder.decode("d088d825f3f04a"), adParams.adSource);
            json.put(StringDecoder.decode("c389fd08eaf6"), appTaskRecord.adType);
            json.put(StringDecoder.decode("c389e710f7f6"), placeholderId);
            // The flag key is added, with value 1, only for active records; otherwise it is
            // absent.
            if (appTaskRecord.active) {
                json.put(StringDecoder.decode("c180df14"), 1);
            }
            json.put(StringDecoder.decode("c099c005f6f6"), appTaskRecord.buttonName);
            json.put(StringDecoder.decode("cf8cdb1a"), appTaskRecord.adMark);
            json.put(StringDecoder.decode("c389e015"), adParams.slotId);
            json.put(StringDecoder.decode("c69bc7"), appTaskRecord.appDeveloper);
            json.put(StringDecoder.decode("c09fc81ffe"), appTaskRecord.brand);
            Guda.reportAd(activity, json, handler, GudaAd.mClassLoader);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void notifyShown(BaseTemplateAd baseTemplateAd) {
        baseTemplateAd.onShown(false);
    }

    private static void notifyError(BaseTemplateAd baseTemplateAd, String message) {
        baseTemplateAd.fail(message);
    }

    private static void notifyClicked(BaseTemplateAd baseTemplateAd) {
        baseTemplateAd.onClicked();
    }

    private static Handler getHandler(BaseTemplateAd baseTemplateAd) {
        return baseTemplateAd.handler;
    }

    /**
     * Banner placement: the height is the screen's width in portrait or its height in landscape,
     * divided by 7.2. For example, 1080 / 7.2 = 150 px. Video placement instead fixes the video
     * container to 900 px wide with wrap-content height and leaves the frame's own size alone.
     */
    protected final void showAd(final MMTemplateAd templateAd, final boolean inVideoContainer, final FrameLayout frameLayout) {
        if (!inVideoContainer) {
            boolean portrait = this.activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtils.getScreenSize(this.activity);
            int shortSide = portrait ? screenSize[0] : screenSize[1];
            frameLayout.getLayoutParams().height = Math.round(shortSide / 7.2f);
        } else {
            this.manager.videoContainer.getLayoutParams().width = 900;
            this.manager.videoContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        templateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
            @Override
            public final void onError(MMAdError error) {
                // The numeric error code becomes the failure message as text.
                BaseTemplateAd.notifyFailure(BaseTemplateAd.this, "" + error.errorCode);
            }

            @Override
            public final void onAdLoaded() {
            }

            @Override
            public final void onAdShow() {
                // In the video container, a show reports OPEN with the frame's current height,
                // marks the controller as showing, and stamps the current time into `rewardStats`
                // before passing them to `Guda.setOtherAdJsonObect`. It then destroys the
                // controller and signals lost window focus. If putting the time fails, the stats
                // are silently not sent.
                if (inVideoContainer) {
                    BaseTemplateAd.openAd(BaseTemplateAd.this, frameLayout.getHeight());
                    BaseTemplateAd.this.manager.adShown = true;
                    AdController adController = BaseTemplateAd.this.manager;
                    try {
                        adController.rewardStats.put(StringDecoder.decode("d480"), System.currentTimeMillis());
                        Guda.setOtherAdJsonObect(adController.rewardStats, GudaAd.mClassLoader);
                    } catch (JSONException ignored) {
                    }
                    BaseTemplateAd.this.manager.destroy();
                    BaseTemplateAd.this.activity.onWindowFocusChanged(false);
                    return;
                }
                // Banner ads only report the show, with `false`.
                BaseTemplateAd.this.onShown(false);
            }

            @Override
            public final void onAdDismissed() {
                // Dismissal undoes the video container's shown flag and focus signal; both
                // placements then tear the ad down.
                if (inVideoContainer) {
                    BaseTemplateAd.this.manager.adShown = false;
                    BaseTemplateAd.this.activity.onWindowFocusChanged(true);
                }
                destroyAndClear(templateAd, frameLayout);
            }

            @Override
            public final void onAdClicked() {
                // The click is reported before teardown is queued; the video container's flag and
                // focus are restored afterwards.
                BaseTemplateAd.this.onClicked();
                destroyAndClear(templateAd, frameLayout);
                if (inVideoContainer) {
                    BaseTemplateAd.this.manager.adShown = false;
                    BaseTemplateAd.this.activity.onWindowFocusChanged(true);
                }
            }

            @Override
            public final void onAdRenderFailed() {
                // A render failure goes to the same failure path with a fixed message.
                BaseTemplateAd.notifyFailure(BaseTemplateAd.this, StringDecoder.decode("d088c715ffe101d62b448ccf36"));
            }

            // Posts the teardown to the main-looper handler, so `destroy` and `removeAllViews` run
            // on the main thread after the current SDK callback returns, not inside it.
            private void destroyAndClear(final MMTemplateAd ad, final ViewGroup viewGroup) {
                BaseTemplateAd.getHandler(BaseTemplateAd.this).post(new Runnable() {
                    @Override
                    public final void run() {
                        ad.destroy();
                        viewGroup.removeAllViews();
                    }
                });
            }
        });
    }
}
