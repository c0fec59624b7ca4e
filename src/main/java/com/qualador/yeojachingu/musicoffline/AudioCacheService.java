/*
 * Keeps an in-memory map of audio download state and exposes it through the CacheStore methods,
 * which act on whichever map is current and fall back to neutral values once it is gone.
 * Downloads, deletions and saving or loading the map to a named file are handed to other services
 * or a task, and their results come back as broadcasts. Three inner receivers turn those results
 * into map updates and re-broadcast them under this service's own actions. Flags allow one save
 * and one load at a time, and a load asked for during a save is held and started when the save
 * ends. onCreate must run before the receivers work, and onDestroy writes the map back to the last
 * loaded file before dropping it.
 */
package com.qualador.yeojachingu.musicoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.qualador.yeojachingu.musicoffline.CacheItem.CacheStatus;
import com.qualador.yeojachingu.musicoffline.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Replaced by the map carried in each accepted LOADED broadcast and set to null in onDestroy,
     * which is why every delegate below checks it for null first.
     */
    CacheStore cache;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * External listener, kept on the service rather than on the map, so it survives a map swap;
     * the listener installed on each map forwards to it.
     */
    private CacheListener listener;
    /**
     * saving and savingFile describe the one save in flight; a save result is acted on only when
     * its file name equals savingFile.
     */
    private boolean saving;
    private String savingFile;
    /**
     * Load counterpart of saving and savingFile; loadCache skips a second request for the file
     * already in loadingFile.
     */
    private boolean loading;
    private String loadingFile;
    /**
     * Name of the file most recently loaded with success; onDestroy saves the map back to it.
     */
    String loadedFile = "";
    /**
     * At most one deferred load: a newer request made during a save replaces an older one, so
     * loadCache("a") then loadCache("b") while saving leaves only "b" to be loaded.
     */
    String pendingFile = "";

    /**
     * Called from the listener installed on each map, so every status change of any key becomes a
     * STATUS_CHANGE broadcast; the status is sent as the enum's name() string, which receivers can
     * turn back with CacheStatus.valueOf.
     */
    final void broadcastStatus(String uri, final CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.STATUS", status.name());
        intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILE", uri);

        sendBroadcast(intent);
    }

    /**
     * Sends ERROR with no ERROR_MESSAGE extra, unlike the delete-failure path, which supplies a
     * localized message and the uri.
     */
    final void broadcastError() {
        final String errorMsg = "";

        Intent intent = new Intent();
        intent.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILE", errorMsg);

        sendBroadcast(intent);
    }

    /**
     * Uses the FILENAME extra where status and error broadcasts use FILE.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME", file);

        sendBroadcast(intent);
    }

    /**
     * When cache is null the getters return neutral results: CacheItem.empty(), false,
     * CacheStatus.NONE or an empty string; the setters below do nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        return (null != cache ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final boolean contains(String key) {
        return (null != cache && cache.contains(key));
    }

    @Override
    public final boolean isCached(String key) {
        return (null != cache && cache.isCached(key));
    }

    @Override
    public final CacheStatus getStatus(String key) {
        return (null == cache ? CacheStatus.NONE : cache.getStatus(key));
    }

    @Override
    public final String getPath(String key) {
        return (null != cache ? cache.getPath(key) : "");
    }

    @Override
    public final String getOutputName(String inputFile) {
        return (null != cache ? cache.getOutputName(inputFile) : "");
    }

    @Override
    public final String getAudioCacheDir() {
        return (null != cache ? cache.getAudioCacheDir() : "");
    }

    @Override
    public final String createPath(String inputFile) {
        return (null != cache ? cache.createPath(inputFile) : "");
    }

    @Override
    public final void setStatus(String key, final CacheStatus status) {
        if (null != cache) cache.setStatus(key, status);
    }

    @Override
    public final void setStatusWithProgress(String key, int progress, final CacheStatus status) {
        if (null != cache) cache.setStatusWithProgress(key, progress, status);
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (null != cache) cache.setProgress(key, progress);
    }

    @Override
    public final void setPath(String key, String path) {
        if (null != cache) cache.setPath(key, path);
    }

    /**
     * Stored on the service and not passed to the map, because the map's own listener is the
     * internal one that fans out to this field.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setSaved(String key, boolean isSaved) {
        if (null != cache) cache.setSaved(key, isSaved);
    }

    /**
     * A call for the file already being saved is dropped, but a call for another file starts a
     * second save and overwrites savingFile. For saveCache("a") then saveCache("b"), the SAVED
     * result for "a" no longer matches and is ignored by the saver receiver.
     */
    final void saveCache(String toFile) {
        if (toFile == null || toFile.length() <= 0 || null == cache) return;

        if (toFile.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast requires the current map to be an AudioCacheMap, which both the constructor and
        // the loader receiver provide.
        intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME", toFile);
        // saving is set before the service starts so that a loadCache arriving before the result
        // is deferred into pendingFile.
        saving = true;
        savingFile = toFile;
        startService(intent);
    }

    /**
     * Same single-flight rule as saveCache, keyed on loadingFile. While a save is in flight the
     * file is kept as pendingFile and loaded once the saver reports back. The map is replaced only
     * when the LOADED broadcast arrives, not here.
     */
    final void loadCache(String fromFile) {
        if (fromFile == null || fromFile.length() <= 0 || null == cache) return;

        if (fromFile.equals(loadingFile)) return;

        // The load waits until the saver receiver reports SAVED, CANCELLED or ERROR, so a file is
        // not read while the map may still be writing to it.
        if (saving) {
            pendingFile = fromFile;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME", fromFile);
        loading = true;
        loadingFile = fromFile;
        startService(intent);

        // Reached when the saver receiver starts the deferred load; pendingFile is cleared so the
        // same file is not queued twice.
        if (fromFile.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Returns true when the item is reported as already cached or a download has been started.
     * Returns false for a null map, a null or empty uri, or when Connectivity.isAvailable()
     * returns false.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
        if (null == cache || uri == null || uri.length() <= 0) return false;

        // A cached entry whose file has vanished from disk does not return here; it falls through
        // and is downloaded again.
        if (!overwrite && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                // Setting READY fires the map listener, so a STATUS_CHANGE broadcast goes out
                // along with ALREADY_IN_CACHE.
                cache.setStatus(uri, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI", uri);
                intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.TO_PATH", path);
                intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);
                return true;
            }
        }

        if (Connectivity.isAvailable()) {
            // The item is QUEUED and given its target path before the downloader starts, so it is
            // known to the map when the downloader's broadcasts come back.
            cache.setStatus(uri, CacheStatus.QUEUED);

            File cacheDir = new File(cache.getAudioCacheDir());
            // The result of mkdirs is not checked; it returns false both on failure and when the
            // directory already exists.
            cacheDir.mkdirs();

            String toFile = cache.createPath(uri);
            cache.setPath(uri, toFile);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI", uri);
            // The path is read back from the map, so the downloader gets whatever setPath stored
            // for this uri.
            intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.TO_PATH", cache.getPath(uri));
            intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.OVERWRITE", false);

            ArrayList<String> badMimeTypeValues = new ArrayList<String>();
            badMimeTypeValues.add("text/html");
            intent.putStringArrayListExtra("com.qualador.yeojachingu.musicoffline.extra.UNACCEPTABLE_MIME_TYPES",
                    badMimeTypeValues);

            startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Returns false for a null map, a null or empty uri, an uncached uri, or when
     * Connectivity.isAvailable() returns false; otherwise true. That includes an empty stored
     * path, where nothing is changed, and a delete still running, whose outcome arrives later
     * through the callback.
     */
    public final boolean deleteCache(String uri) {
        if (null != cache && uri != null && uri.length() > 0 && Connectivity.isAvailable()) {
            if (cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        final DeleteTask delTask = new DeleteTask(new DeleteCallback() {
                            // Runs after the task ends and writes, through the service's null-safe
                            // delegates, to whatever map is current at that moment, which may have
                            // been swapped by a load in between or dropped by onDestroy.
                            @Override
                            public final void onFinished(final boolean deleted) {
                                // On success the entry stays in the map but is marked unsaved and
                                // READY, and DELETED carries both the uri and the removed path.
                                if (deleted) {
                                    setSaved(uri, false);
                                    setStatus(uri, CacheStatus.READY);

                                    Intent intent = new Intent();
                                    intent.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI", uri);
                                    intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.TO_PATH", path);

                                    sendBroadcast(intent);
                                } else {
                                    // The localized message embeds the path, while FILE carries
                                    // the uri so receivers can match the entry.
                                    String errorMsg = getString(R.string.unable_to_delete_file, path);
                                    Intent intent = new Intent();
                                    intent.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.ERROR_MESSAGE", errorMsg);
                                    intent.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILE", uri);

                                    sendBroadcast(intent);
                                }
                            }
                        });
                        // Runs with the captured path, so a later setPath for this uri does not
                        // change which file is deleted.
                        delTask.execute(new String[]{path});
                    } else {
                        // The file is already gone from disk, so the flags are reset at once and
                        // no DELETED or ERROR broadcast is sent.
                        cache.setSaved(uri, false);
                        cache.setStatus(uri, CacheStatus.READY);
                    }
                }
            } else return false;
        } else return false;

        return true;
    }

    private final Handler handler;

    /**
     * A map exists from construction on; onCreate replaces it only if it is null or the shared
     * EMPTY instance.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    /**
     * On API 33 and above the receivers are registered as not exported, so broadcasts from other
     * apps do not reach them; older versions use the overload without flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // Reference comparison with AudioCacheMap.EMPTY, so only that shared instance is treated
        // as unset.
        if (null == this.cache || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // This listener is installed only on the current map; the loader receiver installs an
        // identical one on each map it loads, or status broadcasts would stop after a load.
        cache.setListener(new CacheListener() {

            @Override
            public final void onStatusChanged(String key, CacheStatus status) {
                broadcastStatus(key, status);
                if (null != listener) {
                    listener.onStatusChanged(key, status);
                }
            }

        });

        // Each receiver is registered at most once per instance, because the null checks skip any
        // that are already set.
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.qualador.yeojachingu.musicoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.qualador.yeojachingu.musicoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.qualador.yeojachingu.musicoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerAppReceiver(saverReceiver, filter);
                // The save and load flags are reset when their receivers are registered, so a new
                // instance starts with no save or load in flight.
                saving = false;
                savingFile = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.qualador.yeojachingu.musicoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.qualador.yeojachingu.musicoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.qualador.yeojachingu.musicoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Receivers are unregistered and the flags cleared before the final save. Clearing savingFile
     * means a save of loadedFile still in flight does not make this one be skipped, and no result
     * can come back to a receiver afterwards.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (null != loaderReceiver) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFile = "";
        }

        // Must run before cache is set to null, since saveCache returns at once when there is no
        // map.
        saveCache(loadedFile);

        if (null != cache) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Handles the loader's results, acting only on those whose FILENAME equals loadingFile;
     * results for a superseded load are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualador.yeojachingu.musicoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String savedFile = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
                // loadingFile "x" with a LOADED for "y" changes nothing; a LOADED for "x" replaces
                // the map and clears the load flags.
                if (null != savedFile && savedFile.equals(loadingFile)) {
                    loadedFile = savedFile;
                    // The previous map is dropped, not merged, so any entries or statuses it held
                    // that the file lacks are gone.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.qualador.yeojachingu.musicoffline.extra.AUDIO_CACHE");
                    if (savedFile.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The loaded map is a different object, so the status fan-out must be attached
                    // again here.
                    cache.setListener(new CacheListener() {

                        @Override
                        public final void onStatusChanged(String key, CacheStatus status) {
                            broadcastStatus(key, status);
                            if (null != listener) {
                                listener.onStatusChanged(key, status);
                            }
                        }

                    });

                    // Tells clients the swap is done; LOAD_CACHE itself only starts the loader.
                    Intent br = new Intent();
                    br.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.LOADED");
                    br.addCategory(Intent.CATEGORY_DEFAULT);
                    br.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME", savedFile);
                    sendBroadcast(br);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.qualador.yeojachingu.musicoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String unsavedFile = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
                if (null != unsavedFile && unsavedFile.equals(loadingFile)) {
                    broadcastCancelled(unsavedFile);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.qualador.yeojachingu.musicoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String unsavedFile = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
                if (null != unsavedFile && unsavedFile.equals(loadingFile)) {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }

    }


    /**
     * SAVED, CANCELLED and ERROR for the current savingFile all end the save the same way: flags
     * cleared, then any deferred load started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualador.yeojachingu.musicoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String savedFile = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
                if (null != savedFile && savedFile.equals(savingFile)) {
                    Intent br = new Intent();
                    br.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.SAVED");
                    br.addCategory(Intent.CATEGORY_DEFAULT);
                    br.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME", savedFile);
                    sendBroadcast(br);

                    // saving must be false before loadCache runs, otherwise loadCache would store
                    // pendingFile again and return without loading.
                    saving = false;
                    savingFile = "";

                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.qualador.yeojachingu.musicoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String unsavedFile = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
                if (null != unsavedFile && unsavedFile.equals(savingFile)) {
                    broadcastCancelled(unsavedFile);

                    saving = false;
                    savingFile = "";

                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.qualador.yeojachingu.musicoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String unsavedFile = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
                if (null != unsavedFile && unsavedFile.equals(savingFile)) {
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Maps the downloader's broadcasts onto entry statuses by FROM_URI, ignoring any uri the
     * current map does not contain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI");
                // cache is used without a null check here, unlike the delegate methods.
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

                    Intent br = new Intent();
                    br.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.DOWNLOADING");
                    br.addCategory(Intent.CATEGORY_DEFAULT);
                    br.putExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI", fromUri);
                    br.putExtra("com.qualador.yeojachingu.musicoffline.extra.TO_PATH", toPath);

                    sendBroadcast(br);
                }
            }
            // A separate if, not an else-if; for a DOWNLOADING action none of the conditions in
            // this chain match, so each action is handled once.
            if ("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.TO_PATH");
                    cache.setSaved(fromUri, true);
                    cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    // The autoplay flag given to startDownload comes back through the downloader
                    // and is passed on to clients.
                    final boolean autoplay = intent.getBooleanExtra("com.qualador.yeojachingu.musicoffline.extra.AUTOPLAY", false);

                    Intent br = new Intent();
                    br.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.DOWNLOADED");
                    br.addCategory(Intent.CATEGORY_DEFAULT);
                    br.putExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI", fromUri);
                    br.putExtra("com.qualador.yeojachingu.musicoffline.extra.TO_PATH", toPath);
                    br.putExtra("com.qualador.yeojachingu.musicoffline.extra.AUTOPLAY", autoplay);

                    sendBroadcast(br);
                }
            } else if ("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Cancellation shows up only as the STATUS_CHANGE sent by the map listener.
                    cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheStatus.ERROR);
                    final String errMsg = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out in the FILE extra; without one,
                    // broadcastError sends the generic ERROR.
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent br = new Intent();
                        br.setAction("com.qualador.yeojachingu.musicoffline.AudioCache.broadcast.ERROR");
                        br.addCategory(Intent.CATEGORY_DEFAULT);
                        br.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILE", errMsg);

                        sendBroadcast(br);
                    } else {
                        broadcastError();
                    }
                }
            }
        }

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the action string; for SAVE_CACHE and LOAD_CACHE a missing or empty
        // FILENAME falls back to the shared default cache file name.
        String action = intent.getAction();
        if (action.equals("com.qualador.yeojachingu.musicoffline.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.qualador.yeojachingu.musicoffline.AudioCache.action.SAVE_CACHE")) {
            String toFile = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
            if (toFile == null || toFile.length() == 0) {
                toFile = "com.qualador.yeojachingu.musicoffline_cache.dat";
            }

            saveCache(toFile);
        } else if (action.equals("com.qualador.yeojachingu.musicoffline.AudioCache.action.LOAD_CACHE")) {
            String fromFile = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
            if (fromFile == null || fromFile.length() == 0) {
                fromFile = "com.qualador.yeojachingu.musicoffline_cache.dat";
            }

            loadCache(fromFile);
        } else if (action.equals("com.qualador.yeojachingu.musicoffline.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.qualador.yeojachingu.musicoffline.AudioCache.action.DOWNLOAD")) {
            // The boolean results of startDownload and deleteCache are not passed back to the
            // caller of the start command.
            startDownload(
                    intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.qualador.yeojachingu.musicoffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.qualador.yeojachingu.musicoffline.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.qualador.yeojachingu.musicoffline.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

}
