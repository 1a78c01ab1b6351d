package com.gu.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.support.sdk.Guda;
import com.example.vivo_4424_adsdk.R;
import com.gu.mobilead.GudaAdCallback;
import com.gu.mobilead.GudaAdResult;
import com.gu.mobileada.GudaAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHandlersTest {
    private final List<GudaAdResult> results = new ArrayList<>();
    private final GudaAdCallback callback = (result, message) -> results.add(result);
    private Activity activity;
    private AdController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GudaAd.init(activity);
        controller = AdController.getInstance();
        controller.attach(activity);
    }

    @After
    public void tearDown() {
        System.clearProperty("guda.settings");
    }

    private static void placement(String json) throws Exception {
        File file = File.createTempFile("guda", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "{\"placement\":{\"miTNative\":" + json + "}}");
        System.setProperty("guda.settings", file.getPath());
    }

    private static AdModel.AdParams params(String slotId) {
        return new AdModel.AdParams(slotId, "9");
    }

    private ViewGroup loadFeed() {
        new FeedAd(controller).load(activity, controller.videoContainer, callback, params("feed-1"));
        shadowOf(getMainLooper()).idle();
        return (ViewGroup) controller.videoContainer.getChildAt(0);
    }

    // A template ad's view: its title, then its close control.
    private static TextView templateTitle(ViewGroup container) {
        return (TextView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void feedAdShowsTitleAndImageClosesAndCountsATap() {
        ViewGroup ad = loadFeed();
        assertEquals("Ad feed-1", ((TextView) ad.findViewById(R.id.title_tv)).getText().toString());
        ImageView image = ad.findViewById(R.id.img_iv);
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            ((ShadowPausedLooper) Shadow.extract(getMainLooper())).poll(100);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        ad.findViewById(R.id.close1).performClick();
        assertEquals(0, controller.videoContainer.getChildCount());

        loadFeed().findViewById(R.id.view_ad_view).performClick();
        assertEquals(0, controller.videoContainer.getChildCount());
        assertEquals(List.of(GudaAdResult.SHOW, GudaAdResult.SHOW, GudaAdResult.CLICK), results);
    }

    @Test
    @Config(qualifiers = "land")
    public void feedAdTakesTheLandscapeLayout() {
        ViewGroup ad = loadFeed();
        assertNotNull(ad.findViewById(R.id.title_tv));
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.7), controller.videoContainer.getLayoutParams().width);
    }

    @Test
    public void reportedTemplateAdOpensInTheVideoContainerOrShowsAsBanner() throws Exception {
        Guda.otherAdJson = null;
        new ReportingTemplateAd(controller).load(activity, controller.bannerContainer, callback, params("tpl-1"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Ad tpl-1", templateTitle(controller.videoContainer).getText().toString());
        assertEquals("miTNative", Guda.lastReport.getString("adName"));
        assertEquals("com.example.tpl-1", Guda.lastReport.getString("adPkgName"));
        assertEquals(2, Guda.lastReport.getInt("adType"));
        assertNotNull(Guda.otherAdJson.get("vm"));

        placement("{\"mv\":0}");
        new ReportingTemplateAd(controller).load(activity, controller.bannerContainer, callback, params("tpl-2"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Ad tpl-2", templateTitle(controller.bannerContainer).getText().toString());
        assertEquals(List.of(GudaAdResult.OPEN, GudaAdResult.SHOW), results);
    }

    @Test
    public void shieldedTemplateAdIsNotShown() throws Exception {
        placement("{\"isad\":0}");
        new ReportingTemplateAd(controller).load(activity, controller.bannerContainer, callback, params("tpl-3"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BaseAdHandler.TIMEOUT));
        assertEquals(List.of(GudaAdResult.SHIELD), results);
        assertEquals(0, controller.videoContainer.getChildCount() + controller.bannerContainer.getChildCount());
    }

    @Test
    public void templateBannerShowsInTheBannerContainer() {
        new SingleTemplateAd(controller).load(activity, controller.bannerContainer, callback, params("banner-1"));
        shadowOf(getMainLooper()).idle();
        TextView ad = templateTitle(controller.bannerContainer);
        assertEquals("Ad banner-1", ad.getText().toString());
        assertEquals(Math.round(activity.getResources().getDisplayMetrics().widthPixels / 7.2f), controller.bannerContainer.getLayoutParams().height);
        ad.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, controller.bannerContainer.getChildCount());
        assertEquals(List.of(GudaAdResult.SHOW, GudaAdResult.CLICK), results);
    }

    @Test
    public void failedAndUnshownLoadsEndInError() {
        new SingleTemplateAd(controller).load(activity, controller.bannerContainer, callback, params(""));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(GudaAdResult.ERROR), results);

        FrameLayout detached = new FrameLayout(activity);
        detached.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        new FeedAd(controller).load(activity, detached, callback, params("feed-2"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BaseAdHandler.TIMEOUT - 1));
        assertEquals(1, results.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(GudaAdResult.ERROR, GudaAdResult.ERROR), results);
    }
}
