/*
 * Runs an Android service that keeps a map of audio cache entries keyed by source URL. It hands
 * downloads, deletions, and saving or loading of the whole map to other services or tasks.
 * Requests arrive as onStartCommand actions or direct calls. Outcomes come back as broadcasts to
 * the three receivers registered in onCreate, which update entry states and re-broadcast
 * AudioCache intents. The fields loadingFileName, savingFileName and pendingFileName are shared by
 * the requesters and receivers, and they chain switchCache's save-then-load sequence. The cache
 * field is replaced by each successful load and cleared in onDestroy, after one last save.
 */
package com.mivorio.dev710560.app757509;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that fronts a CacheSession and delegates to the map in "cache". It starts the saver,
 * loader and downloader services and follows their results through broadcasts. Only one save and
 * one load are tracked at a time, each by its file name.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Name of the cache file whose load last completed; only the LOADED broadcast sets it. While
     * it is empty, onDestroy's final save is skipped, because saveCache ignores empty names.
     */
    private String loadedFileName = "";
    /**
     * File that switchCache wants loaded once the save of loadedFileName finishes; the saver
     * receiver consumes it on SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Single external listener; it gets the state changes forwarded by the internal listener
     * attached to the current map.
     */
    private CacheSession.Listener listener;
    /**
     * Backing map that all CacheSession calls use; a LOADED broadcast replaces it with a new
     * parcelled map, and onDestroy sets it to null.
     */
    private CacheSession cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the save in flight; a repeat request for the same name is dropped, and saver
     * broadcasts naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight; used the same way as savingFileName, for loader broadcasts.
     */
    private String loadingFileName;
    private boolean saving;
    private boolean loading;
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // Replaces a null map or the shared EMPTY instance so a listener can be attached below.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }

        // The internal listener turns each state change into a STATUS_CHANGE broadcast and then
        // passes it on to the external listener, if one is set.
        cache.addListener(new CacheSession.Listener() {
            @Override
            public final void onTypeChanged(String filename, CacheItem.CacheState type) {
                broadcastStatus(filename, type);

                if (listener != null) {
                    listener.onTypeChanged(filename, type);
                }
            }
        });

        if (downloaderReceiver == null) {
            // Listens for all four downloader outcomes; the default category is needed because
            // every matching broadcast sent here adds it too.
            IntentFilter i = new IntentFilter("com.mivorio.dev710560.app757509.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.mivorio.dev710560.app757509.FileDownloader.broadcast.DOWNLOADING");
            i.addAction("com.mivorio.dev710560.app757509.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev710560.app757509.FileDownloader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, i);
            }
        }

        if (saverReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev710560.app757509.AudioCacheSaver.broadcast.SAVED");
            i.addAction("com.mivorio.dev710560.app757509.AudioCacheSaver.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev710560.app757509.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, i);
                // Each receiver's tracking state starts cleared, so the first save or load request
                // is never treated as a duplicate.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev710560.app757509.AudioCacheLoader.broadcast.LOADED");
            i.addAction("com.mivorio.dev710560.app757509.AudioCacheLoader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev710560.app757509.AudioCacheLoader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, i);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) a runtime receiver has to declare whether it is exported;
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system. Older
     * versions take the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast reaches a service that is being
        // torn down.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName here keeps the duplicate guard in saveCache from blocking
            // the final save below. That save's SAVED broadcast is no longer handled, because the
            // receiver is already gone.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Must run before cache is set to null, since saveCache returns early when there is no map
        // to parcel.
        saveCache(loadedFileName);

        if (cache != null) {
            // Passes null to the map's addListener before the reference is dropped.
            cache.addListener(null);
        }

        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only cause the service to be
        // started, and unknown actions are ignored.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev710560.app757509.AudioCache.action.START")) {
            // No work needed for this action.
        } else if (action.equals("com.mivorio.dev710560.app757509.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default cache file, so a bare
            // SAVE_CACHE intent saves the map under the default name.
            String f = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");
            final String fileName =
                    ((f == null) || (f.length() == 0)) ? "com.mivorio.dev710560.app757509_cache.dat" : f;
            saveCache(fileName);
        } else if (action.equals("com.mivorio.dev710560.app757509.AudioCache.action.LOAD_CACHE")) {
            String f = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");
            final String fileName =
                    ((f == null) || (f.length() == 0)) ? "com.mivorio.dev710560.app757509_cache.dat" : f;
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev710560.app757509.AudioCache.action.SET_ITEM")) {
            // No work needed for this action.
        } else if (action.equals("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false. A missing FROM_URI makes download return
            // false without doing anything.
            download(intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev710560.app757509.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false));
        } else if (action.equals("com.mivorio.dev710560.app757509.AudioCache.action.DELETE")) {
            // The boolean result is dropped; callers learn the outcome only through the DELETED or
            // ERROR broadcasts.
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Acts only when the cache is available and isCached is true for the entry; otherwise returns
     * false. A true result means the request was handled. It does not mean the file is gone,
     * because deletion runs asynchronously. An empty stored path counts as done and changes
     * nothing.
     */
    public final boolean deleteCachedFile(final String filename) {
        if ((cache == null) || (filename == null) || (filename.length() <= 0) ||
                (!CacheSettings.isCacheAvailable()) || !cache.isCached(filename)) {
            return false;
        }

        // The stored string value is the local path that download() recorded for this URL.
        String downloadPath = cache.getStringValue(filename);

        if ((downloadPath == null) || (downloadPath.length() <= 0)) {
            return true;
        }

        File cachedFile = new File(downloadPath);

        // When the file is already gone from disk, the entry is reset at once with no DELETED
        // broadcast. Listeners still see READY through STATUS_CHANGE.
        if (!cachedFile.exists()) {
            cache.putBoolean(filename, false);
            cache.putType(filename, CacheItem.CacheState.READY);
            return true;
        }

        // Runs when the task finishes. On success the entry is marked not cached and READY, and
        // DELETED is sent with the URL and path. On failure only an ERROR broadcast goes out, and
        // the entry stays cached.
        FileDeleteTask.FileDeleteCallback done = new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onResult(boolean result) {
                if (result) {
                    cache.putBoolean(filename, false);
                    cache.putType(filename, CacheItem.CacheState.READY);
                    broadcastDeleted(filename, downloadPath);
                } else {
                    broadcastError(
                            filename,
                            getString(R.string.unable_to_delete_file, downloadPath));
                }
            }
        };
        // The task gets a one-element array holding only this entry's path.
        FileDeleteTask t = new FileDeleteTask(done);
        String[] filenames = {downloadPath};
        t.execute(filenames);
        return true;
    }

    /**
     * Sends DELETED with the source URL in FROM_URI and the removed local path in TO_PATH.
     */
    final void broadcastDeleted(final String fileUrl, final String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", fileUrl);
        broadcast.putExtra("com.mivorio.dev710560.app757509.extra.TO_PATH", filePath);
        sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with a message and the file it concerns, in the same extras the downloader
     * receiver uses for failures that carry a message.
     */
    final void broadcastError(final String fileUrl, final String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILE", fileUrl);
        sendBroadcast(broadcast);
    }

    /**
     * Generic ERROR for save or load failures and downloader errors without a message. FILE is
     * empty and ERROR_MESSAGE is absent.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    final void broadcastStatus(final String filename, final CacheItem.CacheState type) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as the enum constant's name (for example "DOWNLOADING"), so
        // receivers can turn it back with valueOf.
        broadcast.putExtra("com.mivorio.dev710560.app757509.extra.STATUS", type.name());
        broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILE", filename);
        sendBroadcast(broadcast);
    }

    /**
     * Only entries in the DOWNLOADING state get a CANCEL request sent to FileDownloader. The
     * entry's state changes later, when the downloader's CANCELLED broadcast sets it to CANCELLED.
     * Entries in any other state, QUEUED included, are not changed.
     */
    public final void cancelDownload(final String filename) {
        if ((cache == null) || (filename == null) || (filename.length() <= 0)) {
            return;
        }

        CacheItem.CacheState type = cache.getType(filename);

        if (type == CacheItem.CacheState.QUEUED) {
            // Queued downloads are left untouched.
        } else if (type == CacheItem.CacheState.DOWNLOADING) {
            // Explicit intent: the CANCEL action is addressed straight to the FileDownloader
            // component.
            Intent download = new Intent("com.mivorio.dev710560.app757509.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            download.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", filename);
            startService(download);
        }
    }

    /**
     * Returns false for an empty URL, a cleared map or an unavailable cache. Returns true when the
     * file is already cached or a download was started.
     */
    public final boolean download(final String filename,
                                  final boolean overwrite, final boolean autoplay) {
        if ((cache == null) || (filename == null) || (filename.length() <= 0)) {
            return false;
        }

        // Without overwrite, an entry that has isCached true and whose file exists is reported as
        // ALREADY_IN_CACHE. Nothing is downloaded. This check runs before the cache-availability
        // check.
        if (!overwrite) {
            if (cache.isCached(filename)) {
                String downloadPath = cache.getStringValue(filename);
                File cachedFile = new File(downloadPath);

                if (cachedFile.exists()) {
                    // Setting READY also fires STATUS_CHANGE through the internal listener before
                    // ALREADY_IN_CACHE goes out with the stored path and the autoplay flag.
                    cache.putType(filename, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", filename);
                    broadcast.putExtra("com.mivorio.dev710560.app757509.extra.TO_PATH", downloadPath);
                    broadcast.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
        }

        if (!CacheSettings.isCacheAvailable()) {
            return false;
        }

        // Marks the entry QUEUED and creates the directory named by getName. It then stores the
        // computed download path as the entry's string value, which later delete and
        // already-cached checks read back. The entry's cached flag stays unset until the
        // DOWNLOADED broadcast.
        cache.putType(filename, CacheItem.CacheState.QUEUED);
        (new File(cache.getName())).mkdirs();
        String path = cache.getDownloadPath(filename);
        cache.putString(filename, path);

        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", filename);
        // Reads back the path just stored, so TO_PATH always matches the entry's string value.
        download.putExtra("com.mivorio.dev710560.app757509.extra.TO_PATH", cache.getStringValue(filename));
        download.putExtra("com.mivorio.dev710560.app757509.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE as false; this method's overwrite argument only
        // decides whether the already-cached check above runs.
        download.putExtra("com.mivorio.dev710560.app757509.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        download.putStringArrayListExtra("com.mivorio.dev710560.app757509.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypes);
        startService(download);
        return true;
    }

    /**
     * The CacheSession methods below delegate to "cache". Once onDestroy has cleared it, writes are
     * dropped and reads return "", false, NONE or an empty item.
     */
    @Override
    public final void putInt(String filename, int value) {
        if (cache != null) {
            cache.putInt(filename, value);
        }
    }

    @Override
    public final String getDownloadPath(String filename) {
        return (cache != null) ? cache.getDownloadPath(filename) : "";
    }

    @Override
    public final String getPath(String filename) {
        return (cache != null) ? cache.getPath(filename) : "";
    }

    @Override
    public final String getStringValue(String filename) {
        return (cache != null) ? cache.getStringValue(filename) : "";
    }

    @Override
    public final CacheItem.CacheState getType(String filename) {
        return (cache != null) ?
                cache.getType(filename) :
                CacheItem.CacheState.NONE;
    }

    @Override
    public final boolean isCached(String filename) {
        return (cache != null) ? cache.isCached(filename) : false;
    }

    @Override
    public final boolean contains(String filename) {
        return (cache != null) ? cache.contains(filename) : false;
    }

    @Override
    public final void putBoolean(String filename, boolean value) {
        if (cache != null) {
            cache.putBoolean(filename, value);
        }
    }

    @Override
    public final void putString(String filename, String value) {
        if (cache != null) {
            cache.putString(filename, value);
        }
    }

    @Override
    public final void putType(String filename, CacheItem.CacheState value) {
        if (cache != null) {
            cache.putType(filename, value);
        }
    }

    @Override
    public final void putIntTyped(String filename, int value, CacheItem.CacheState type) {
        if (cache != null) {
            cache.putIntTyped(filename, value, type);
        }
    }

    @Override
    public final String getName() {
        return (cache != null) ? cache.getName() : "";
    }

    @Override
    public final void addListener(Listener listener) {
        // Keeps a single listener and replaces any earlier one. It is not attached to the map; the
        // map's internal listener calls it.
        this.listener = listener;
    }

    @Override
    public final CacheItem getItem(String filename) {
        return (cache != null) ? cache.getItem(filename) : CacheItem.empty();
    }

    /**
     * Shared by save and load cancellations. Both report the cache file name in the FILENAME
     * extra.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    /**
     * Ignores empty names, a cleared map and a repeat of the load in flight. It does not wait for
     * a save to finish; switchCache does that sequencing through pendingFileName.
     */
    final void loadCache(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0) ||
                (cache == null)) {
            return;
        }

        if (fileName.equals(loadingFileName)) {
            return;
        }

        Intent export = new Intent(this, AudioCacheLoader.class);
        export.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", fileName);
        loading = true;
        // loadingFileName must be set before the loader starts, so the result broadcast for this
        // name is recognised.
        loadingFileName = fileName;
        startService(export);

        // Clears a queued switch to this same file so it is not loaded twice.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map parcelled into the intent under the given file
     * name. It is skipped for empty names, a cleared map or a save already running under that
     * name.
     */
    private void saveCache(String fileName) {
        if (fileName == null) {
            return;
        }

        if (fileName.length() <= 0) {
            return;
        }

        if ((cache == null) || fileName.equals(savingFileName)) {
            return;
        }

        Intent export = new Intent(this, AudioCacheSaver.class);
        // Every assignment to cache shown here stores an AudioCacheMap, which is what makes this
        // cast and the parcel extra valid.
        export.putExtra("com.mivorio.dev710560.app757509.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        export.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(export);
    }

    /**
     * Sets up a save-then-load sequence: with "a.dat" loaded, switchCache("b.dat") stores "b.dat"
     * as pending and saves "a.dat". The saver receiver then calls loadCache("b.dat"). When nothing
     * is loaded yet, the file loads directly. Asking for the file that is already loaded cancels
     * any pending switch.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if ((loadedFileName == null) || (loadedFileName.length() == 0)) {
            loadCache(fileName);
        } else {
            if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Handles results only for the file in savingFileName. SAVED, CANCELLED and ERROR each free
     * the save slot and then start the pending load, so a switch goes ahead even when the save
     * failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app757509.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");

                if ((fName != null) && fName.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", fName);
                    sendBroadcast(broadcast);

                    // The slot is cleared before the pending load starts, so a later save of the
                    // same file is not mistaken for a duplicate.
                    saving = false;
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");

                if ((fName != null) && fName.equals(savingFileName)) {
                    broadcastCancelled(fName);

                    saving = false;
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");

                if ((fName != null) && fName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results only for the file in loadingFileName. CANCELLED and ERROR leave the current
     * map and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app757509.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");

                if ((fName != null) && fName.equals(loadingFileName)) {
                    loadedFileName = fName;
                    // The loaded map replaces the current one outright. Entries held only in
                    // memory before this point are not merged in.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev710560.app757509.extra.AUDIO_CACHE");

                    if (fName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The new map object has no listener yet, so the same forwarding listener as
                    // in onCreate is attached before LOADED is broadcast.
                    cache.addListener(new CacheSession.Listener() {
                        @Override
                        public final void onTypeChanged(String filename, CacheItem.CacheState type) {
                            broadcastStatus(filename, type);

                            if (listener != null) {
                                listener.onTypeChanged(filename, type);
                            }
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", fName);
                    sendBroadcast(broadcast);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev710560.app757509.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");

                if ((fName != null) && fName.equals(loadingFileName)) {
                    broadcastCancelled(fName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev710560.app757509.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");

                if ((fName != null) && fName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Matches downloader outcomes to entries by the source URL in FROM_URI. An empty URL, or one
     * contains() does not know, is ignored, so unrelated downloads leave the map unchanged.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app757509.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FROM_URI");

                if ((filename == null) || (filename.length() <= 0)) {
                    return;
                }

                // The broadcast is ignored when contains returns false for this URL.
                if (!cache.contains(filename)) {
                    return;
                }

                String directory = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.TO_PATH");
                // Moves the entry to DOWNLOADING, which fires STATUS_CHANGE, then re-broadcasts
                // the event with the downloader's target path.
                cache.putType(filename, CacheItem.CacheState.DOWNLOADING);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", filename);
                broadcast.putExtra("com.mivorio.dev710560.app757509.extra.TO_PATH", directory);
                sendBroadcast(broadcast);
            }

            // This if is separate from the DOWNLOADING check above, but the action can match only
            // one of them, so at most one branch runs.
            if ("com.mivorio.dev710560.app757509.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FROM_URI");

                if ((filename == null) || (filename.length() <= 0)) {
                    return;
                }

                if (!cache.contains(filename)) {
                    return;
                }

                String directory = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.TO_PATH");
                // The cached flag is set before the state changes, so the entry already reads as
                // cached when DOWNLOADED is announced. The re-broadcast passes the autoplay flag
                // along.
                cache.putBoolean(filename, true);
                cache.putType(filename, CacheItem.CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", filename);
                broadcast.putExtra("com.mivorio.dev710560.app757509.extra.TO_PATH", directory);
                broadcast.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            } else if ("com.mivorio.dev710560.app757509.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FROM_URI");

                if ((filename == null) || (filename.length() <= 0)) {
                    return;
                }

                if (!cache.contains(filename)) {
                    return;
                }

                // A cancelled download only changes the entry's state; apart from STATUS_CHANGE,
                // no AudioCache broadcast is sent.
                cache.putType(filename, CacheItem.CacheState.CANCELLED);
            } else if ("com.mivorio.dev710560.app757509.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FROM_URI");

                if ((filename == null) || (filename.length() <= 0)) {
                    return;
                }

                if (!cache.contains(filename)) {
                    return;
                }

                // The entry moves to ERROR. An ERROR broadcast naming the file is sent when the
                // downloader supplied a message, and the generic ERROR broadcast otherwise.
                cache.putType(filename, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");

                if ((errorMessage == null) || (errorMessage.length() <= 0)) {
                    broadcastError();
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app757509.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE", errorMessage);
                    broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILE", filename);
                    sendBroadcast(broadcast);
                }
            }
        }
    }
}
