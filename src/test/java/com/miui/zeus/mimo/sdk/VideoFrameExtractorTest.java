package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoFrameExtractorTest {
    private static int color = 1;

    private static Bitmap bitmap() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000 | color++);
        return bitmap;
    }

    private static void assertSame(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getPixel(0, 0), actual.getPixel(0, 0));
    }

    @Test
    public void grabsFirstAndLastFrameFromPathAndUrl() {
        DataSource path = DataSource.toDataSource("/sdcard/ad.mp4");
        Bitmap first = bitmap(), last = bitmap();
        ShadowMediaMetadataRetriever.addFrame(path, 0, first);
        ShadowMediaMetadataRetriever.addFrame(path, 7000 * 1000, last);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        assertSame(first, VideoFrameExtractor.create().setSourceType(VideoFrameExtractor.SOURCE_PATH)
                .setDataSource("/sdcard/ad.mp4").extractFrame(VideoFrameExtractor.FRAME_FIRST));
        assertSame(last, VideoFrameExtractor.create().setSourceType(VideoFrameExtractor.SOURCE_PATH)
                .setDataSource("/sdcard/ad.mp4").extractFrame(VideoFrameExtractor.FRAME_AT_TIME));

        String url = "http://127.0.0.1/ad.mp4";
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        Bitmap end = bitmap();
        ShadowMediaMetadataRetriever.addFrame(remote, 3000 * 1000, end);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        assertSame(end, VideoFrameExtractor.create().setSourceType(VideoFrameExtractor.SOURCE_WITH_HEADERS)
                .setDataSource(url).extractFrame(VideoFrameExtractor.FRAME_AT_TIME));
    }

    @Test
    public void missingDurationFallsBackToFirstFrame() {
        DataSource path = DataSource.toDataSource("/sdcard/nodur.mp4");
        Bitmap first = bitmap();
        ShadowMediaMetadataRetriever.addFrame(path, 0, first);
        assertSame(first, VideoFrameExtractor.create().setSourceType(VideoFrameExtractor.SOURCE_PATH)
                .setDataSource("/sdcard/nodur.mp4").extractFrame(VideoFrameExtractor.FRAME_AT_TIME));
        assertNull(VideoFrameExtractor.create().setSourceType(VideoFrameExtractor.SOURCE_PATH)
                .setDataSource("/sdcard/nodur.mp4").extractFrame(2));
    }
}
