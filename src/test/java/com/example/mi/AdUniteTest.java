package com.example.mi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.support.sdk.Guda;
import com.example.vivo_4424_adsdk.R;
import com.gu.ad.AdController;
import com.gu.ad.BaseAdHandler;
import com.gu.ds.sdzx.AdType;
import com.gu.mobileada.GudaAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// com.example.mi is instrumented so that AdUnite's System.currentTimeMillis() follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.example.mi")
public class AdUniteTest {
    private final List<UnitAdResult> results = new ArrayList<>();
    private final UniteCallBack callBack = results::add;
    private final AdController controller = AdController.getInstance();
    private AdUnite unite;
    private GameActivity activity;

    // The game's activity, noting each window focus change an ad gives it.
    public static class GameActivity extends Activity {
        final List<Boolean> focus = new ArrayList<>();

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            focus.add(hasFocus);
        }
    }

    @Before
    public void setUp() throws Exception {
        Field instance = AdUnite.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GudaAd.init(activity);
        ShadowChoreographer.setFrameDelay(Duration.ZERO); // frames must not move the clock: only idleFor does
        unite = AdUnite.getInstance(activity);
    }

    private static ShadowPausedLooper main() {
        return Shadow.extract(getMainLooper());
    }

    private static void idleFor(long millis) {
        main().idleFor(Duration.ofMillis(millis));
    }

    // Runs the main looper until done, letting the loop thread post to it.
    private static void awaitThat(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            main().poll(10);
            main().idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String adText(ViewGroup container) {
        View ad = container.getChildAt(container.getChildCount() - 1);
        View title = ad.findViewById(R.id.title_tv); // a feed ad's, else a template ad's first view
        return ((TextView) (title != null ? title : ((ViewGroup) ad).getChildAt(0))).getText().toString();
    }

    @Test
    public void splashOpensFullScreenAndItsCloseGivesTheGameItsFocusBack() {
        unite.showSplash(callBack);
        main().idle();
        assertEquals(List.of(UnitAdResult.OPEN), results);
        assertEquals("Ad splash", adText(controller.videoContainer));
        ((ViewGroup) controller.videoContainer.getChildAt(0)).getChildAt(1).performClick();
        main().idle();
        assertEquals(0, controller.videoContainer.getChildCount());
        assertEquals(List.of(false, true), activity.focus);
    }

    @Test
    public void aNewActivityGetsTheAdsOnceTheFirstIsGone() {
        activity.finish();
        GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
        AdUnite.getInstance(next).showSplash(callBack);
        main().idle();
        assertEquals(next, controller.videoContainer.getContext());
        assertEquals("Ad splash", adText(controller.videoContainer));
    }

    @Test
    public void insertAfterTheSplashShowsTheFeedAdAndKeepsItOnScreen() {
        unite.showSplash(callBack);
        main().idle();
        unite.showAdForInsert(callBack);
        main().idle();
        assertEquals(List.of(UnitAdResult.OPEN, UnitAdResult.SHOW), results);
        assertEquals(1, controller.videoContainer.getChildCount());
        assertEquals("Ad insert-feed", adText(controller.videoContainer));
    }

    @Test
    public void rewardOpensInPlaceOfTheSplashAndSendsTheRewardStats() {
        Guda.otherAdJson = null;
        unite.showSplash(callBack);
        main().idle();
        unite.showAdForReward(callBack);
        main().idle();
        assertEquals(List.of(UnitAdResult.OPEN, UnitAdResult.OPEN), results);
        assertEquals(1, controller.videoContainer.getChildCount());
        assertEquals("Ad reward-video", adText(controller.videoContainer));
        assertTrue(Guda.otherAdJson.has("vm"));
    }

    @Test
    public void backToGameShowsAtMostOnceIn30Seconds() {
        idleFor(30_001); // System.currentTimeMillis() is the uptime here: the game has run for 30 s
        unite.showAdForBackGame(callBack);
        main().idle();
        idleFor(29_999);
        unite.showAdForBackGame(callBack);
        main().idle();
        assertEquals(List.of(UnitAdResult.OPEN), results);
        idleFor(30_001);
        unite.showAdForBackGame(callBack);
        main().idle();
        assertEquals(List.of(UnitAdResult.OPEN, UnitAdResult.OPEN), results);
        assertEquals("Ad back-game", adText(controller.videoContainer));
    }

    @Test
    public void loopShowsAnAdEveryRefreshInAfterTheFirstFiveSeconds() {
        long start = SystemClock.uptimeMillis();
        unite.showAdByLoop(callBack);
        awaitThat(() -> main().getLastScheduledTaskTime().toMillis() == start + 5000);
        idleFor(4999);
        assertTrue(results.isEmpty());
        idleFor(1);
        awaitThat(() -> results.size() == 1 && main().getLastScheduledTaskTime().toMillis() == start + 65_000);
        assertEquals("Ad loop-banner", adText(controller.bannerContainer));
        idleFor(59_999);
        assertEquals(1, results.size());
        idleFor(1);
        awaitThat(() -> results.size() == 2);
        assertEquals(List.of(UnitAdResult.SHOW, UnitAdResult.SHOW), results);
        assertEquals(1, controller.bannerContainer.getChildCount());
    }

    @Test
    public void handleConfigShieldsWithoutAddataFailsOnMalformedAddataAndSkipsCodesNotStartingWith2() throws Exception {
        unite.handleConfig("{}", callBack, AdType.INSERT);
        unite.handleConfig("{\"addata\":\"miTNative\"}", callBack, AdType.INSERT);
        unite.handleConfig("{\"addata\":\"miTNative:1slot\"}", callBack, AdType.INSERT);
        idleFor(BaseAdHandler.TIMEOUT);
        assertEquals(List.of(UnitAdResult.SHIELD, UnitAdResult.ERROR), results);
    }
}
