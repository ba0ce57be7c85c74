/*
 * Reads the tags of one asset file descriptor on a background thread and hands the result to a
 * listener on the UI thread. doInBackground forwards to loadMetadata, which points a
 * MediaMetadataRetriever at the descriptor's byte range, builds a TrackInfo2 through readTags and
 * releases the retriever in a finally block. When nothing could be read, TrackInfo2.empty() is
 * returned in place of null. onPostExecute delivers the result only if the task was not cancelled
 * and the listener is still set, and onCancelled clears that listener.
 */
package com.mivorio.dev710560.app757509;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads track metadata
 */
public final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo2> implements TrackInfoTask {

    /**
     * Not final because onCancelled sets it to null, so a cancelled task no longer reaches the
     * listener.
     */
    private TrackInfoTask.Listener callback;

    public AssetMetadataTask(TrackInfoTask.Listener callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... params) {
        return loadMetadata(params);
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        // After cancel() AsyncTask normally calls onCancelled instead of this method; the check
        // also stops delivery once the listener has been cleared.
        if (isCancelled() || callback == null) {
            return;
        }

        callback.onTrackInfo(trackInfo);
    }

    /**
     * The tags of the source the retriever was given; bundled and remote tracks share this.
     */
    static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
        // If the artist tag is null, the album artist tag is used instead; any other missing tag
        // reaches the builder as null.
        return new TrackInfo2.Builder()
                .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                        ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
    }

    /**
     * Reads metadata and returns TrackInfo
     *
     * @param params parameters (one item expected)
     * @return TrackInfo structure
     */
    private static TrackInfo2 loadMetadata(AssetFileDescriptor... params) {
        // Reads the metadata of the given asset file descriptor

        TrackInfo2 trackInfo = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (params[0] != null) {
            try {
                // Reads only the asset's slice, from its start offset for its length, because the
                // underlying file descriptor can cover more than this one asset.
                retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
                trackInfo = readTags(retriever);
            }

            catch (IllegalArgumentException e) {
                // A source the retriever rejects is only logged, so trackInfo stays null and the
                // empty fallback below applies.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs whether reading succeeded or threw, so the retriever's native resources
                    // are freed in both cases.
                    retriever.release();
                } catch (IOException e) {
                    // Declared from API 29 on.
                    e.printStackTrace();
                }
            }
        }

        // Callers get TrackInfo2.empty() rather than null when nothing could be read.
        if (trackInfo == null) {
            trackInfo = TrackInfo2.empty();
        }

        return trackInfo;
    }
}
