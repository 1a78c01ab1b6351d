/*
 * Grabs one video frame as a Bitmap through Android's MediaMetadataRetriever. Callers create an
 * instance, set the source kind and source string, then call extractFrame once. That call gives
 * the source to the retriever, fetches the frame at time zero or the frame nearest the reported
 * duration, and releases the retriever whether or not it succeeded.
 */
package com.miui.zeus.mimo.sdk;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class VideoFrameExtractor {
    public static final int SOURCE_PATH = 1;
    public static final int SOURCE_WITH_HEADERS = 2;
    public static final int FRAME_FIRST = 1;
    public static final int FRAME_AT_TIME = 3;

    private int sourceType;
    private String dataSource;
    /**
     * Created in the constructor, then released and nulled after the first extractFrame, so each
     * instance serves one extraction.
     */
    private MediaMetadataRetriever retriever;

    private VideoFrameExtractor() {
        retriever = new MediaMetadataRetriever();
    }

    public static VideoFrameExtractor create() {
        return new VideoFrameExtractor();
    }

    public VideoFrameExtractor setSourceType(@SourceType int sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public VideoFrameExtractor setDataSource(String dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public Bitmap extractFrame(@FrameType int frameType) {
        try {
            // A sourceType other than the two constants gives the retriever no source, so the
            // frame fetch below fails and null is returned.
            switch (sourceType) {
                case SOURCE_PATH:
                    retriever.setDataSource(dataSource);
                    break;
                case SOURCE_WITH_HEADERS:
                    // Passes an empty header map.
                    retriever.setDataSource(dataSource, new HashMap<String, String>());
                    break;
            }
            switch (frameType) {
                case FRAME_FIRST:
                    return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                case FRAME_AT_TIME:
                    long duration = 0;
                    String metaData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        duration = Long.parseLong(metaData);
                    } catch (Exception e) {
                        // duration stays 0 when the metadata is missing or malformed
                    }
                    // Duration metadata is in milliseconds and getFrameAtTime takes microseconds,
                    // so a 5000 ms video asks for 5,000,000 µs, the frame closest to the end.
                    return retriever.getFrameAtTime(duration * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (null != retriever) {
                try { retriever.release(); } catch (Exception e) { /* release() throws IOException since API 29 */ }
                // After this, a second extractFrame call throws inside the try block and returns
                // null.
                retriever = null;
            }
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FrameType {
    }
}
