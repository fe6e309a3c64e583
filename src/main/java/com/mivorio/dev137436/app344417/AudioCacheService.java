/*
 * Runs as an Android service that fronts an in-memory audio cache map, forwarding reads and writes
 * to it and turning download, delete, save and load requests into work for other services.
 * Requests arrive as onStartCommand intents or as direct calls on a bound instance. Downloads go
 * to FileDownloader and persistence goes to AudioCacheSaver and AudioCacheLoader; each reports
 * back by broadcast to one of three inner receivers, which update the map and re-broadcast an
 * AudioCache.broadcast.* intent. The saving and loading file names, loadedFile and pendingFile are
 * shared by those receivers and by saveCache, loadCache and switchCache, so switching cache files
 * saves the current one first and loads the new one only after the save ends. onCreate registers
 * the receivers; onDestroy unregisters them, saves the loaded file and sets the map to null, after
 * which the delegating methods return empty defaults or do nothing.
 */
package com.mivorio.dev137436.app344417;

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

public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    /**
     * Set to true when a save is started; the saver receiver, onCreate and onDestroy reset it to
     * false.
     */
    private boolean saving;
    /**
     * Set to true when a load is started; the loader receiver, onCreate and onDestroy reset it to
     * false.
     */
    private boolean loading;
    /**
     * Name of the file whose save is in flight, or "" when none. saveCache uses it to skip a
     * repeat request, and the saver receiver acts only on broadcasts whose FILENAME equals it.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight, or "" when none. It works like savingFile, but for
     * loadCache and the loader receiver.
     */
    private String loadingFile;
    /**
     * File whose contents the map now holds. It starts empty, so the first switchCache loads
     * without saving, and it is set only when a LOADED broadcast matches loadingFile.
     */
    private String loadedFile = "";
    /**
     * File that switchCache wants loaded next. A saver result for the current file picks it up and
     * passes it to loadCache.
     */
    private String pendingFile = "";
    /**
     * Single external listener; the wrapper listeners installed on the map forward each status
     * change to it after broadcasting STATUS_CHANGE.
     */
    private CacheStore.Listener listener;
    /**
     * Backing map, replaced by the parcelled map from a LOADED broadcast and set to null in
     * onDestroy. saveCache casts it to AudioCacheMap, so it must always hold that type.
     */
    private CacheStore cache = new AudioCacheMap();

    /**
     * Each delegating getter returns a neutral default when the map is null (after onDestroy): an
     * empty item, "", false, -1 or NONE.
     */
    @Override
    public final CacheItem getItem(String key) {
        return this.cache != null?this.cache.getItem(key):CacheItem.empty();
    }

    @Override
    public final String getName() {
        return this.cache != null?this.cache.getName():"";
    }

    /**
     * Stores one listener only, so a second call replaces the first rather than adding to it.
     */
    @Override
    public final void addListener(CacheStore.Listener l) {
        this.listener = l;
    }

    /**
     * Each put method quietly does nothing when the map is null, so writes after onDestroy are
     * dropped.
     */
    @Override
    public final void putInt(String key, int value) {
        if(this.cache != null) {
            this.cache.putInt(key, value);
        }

    }

    @Override
    public final void putIntWithType(String key, int value, CacheItem.Type type) {
        if(this.cache != null) {
            this.cache.putIntWithType(key, value, type);
        }

    }

    @Override
    public final void putType(String key, CacheItem.Type type) {
        if(this.cache != null) {
            this.cache.putType(key, type);
        }

    }

    @Override
    public final void putString(String key, String value) {
        if(this.cache != null) {
            this.cache.putString(key, value);
        }

    }

    @Override
    public final void putBoolean(String key, boolean value) {
        if(this.cache != null) {
            this.cache.putBoolean(key, value);
        }

    }

    /**
     * Returns true when an existing file is reused or a download service is started. It returns
     * false for a null or empty URI, when caching is disabled, or after onDestroy.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay) {
        if(this.cache != null && from != null && from.length() > 0) {
            // Shortcut: with overwrite false, a downloaded entry whose stored path still exists is
            // marked READY and announced as ALREADY_IN_CACHE with no network work. If the file has
            // vanished, control falls through and queues a fresh download.
            if(!overwrite && this.cache.isDownloaded(from)) {
                String cachedPath = this.cache.getStringValue(from);
                if((new File(cachedPath)).exists()) {
                    this.cache.putType(from, CacheItem.Type.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory("android.intent.category.DEFAULT");
                    cachedIntent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", from);
                    cachedIntent.putExtra("com.mivorio.dev137436.app344417.extra.TO_PATH", cachedPath);
                    cachedIntent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(cachedIntent);
                    return true;
                }
            }

            // With caching disabled nothing is queued and false is returned, even for a URI that
            // would otherwise be downloaded.
            boolean canDownload = CacheSettings.isCachingEnabled();
            if(canDownload) {
                this.cache.putType(from, CacheItem.Type.QUEUED);
                // Creates the directory named by the map's getName; mkdirs' result is ignored, so
                // a directory that already exists is fine.
                File cacheDir = new File(this.cache.getName());
                cacheDir.mkdirs();
                // The download path is stored as the entry's string value and then passed as
                // TO_PATH, so the existence check above reads that same string on a later call.
                String url = this.cache.getDownloadPath(from);
                this.cache.putString(from, url);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev137436.app344417.extra.TO_PATH", this.cache.getStringValue(from));
                intent.putExtra("com.mivorio.dev137436.app344417.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false; the caller's overwrite flag only
                // decides whether the existing-file shortcut above is skipped.
                intent.putExtra("com.mivorio.dev137436.app344417.extra.OVERWRITE", false);
                intent.putStringArrayListExtra("com.mivorio.dev137436.app344417.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // The result of the download is not known here; it arrives later through
                // FileDownloaderReceiver as DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                this.startService(intent);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Generic error with an empty FILE extra. It is used when no message is available: a
     * downloader error without a message, or any loader or saver error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app344417.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * Sent from the wrapper listeners installed on the map; the status travels as the enum
     * constant's name string.
     */
    final void broadcastStatus(String fileName, CacheItem.Type status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app344417.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app344417.extra.FILE", fileName);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(String from) {
        return this.cache != null?this.cache.isCached(from):false;
    }

    @Override
    public final boolean isDownloaded(String from) {
        return this.cache != null?this.cache.isDownloaded(from):false;
    }

    @Override
    public final int getInt(String from) {
        return this.cache != null?this.cache.getInt(from):-1;
    }

    @Override
    public final CacheItem.Type getType(String from) {
        return this.cache != null?this.cache.getType(from):CacheItem.Type.NONE;
    }

    @Override
    public final String getStringValue(String from) {
        return this.cache != null?this.cache.getStringValue(from):"";
    }

    @Override
    public final String getFilePath(String from) {
        return this.cache != null?this.cache.getFilePath(from):"";
    }

    @Override
    public final String getDownloadPath(String from) {
        return this.cache != null?this.cache.getDownloadPath(from):"";
    }

    /**
     * Hands the whole map, cast to AudioCacheMap, to AudioCacheSaver as a parcelable extra; null
     * or empty names are ignored. Starting a save of file b while file a is still saving
     * overwrites savingFile, so the receiver then ignores a's result.
     */
    final void saveCache(String file) {
        if(file != null && file.length() > 0) {
            if(this.cache != null) {
                // A save of the same file is already running
                if(!file.equals(this.savingFile)) {
                    Intent saveCache = new Intent(this, AudioCacheSaver.class);
                    saveCache.putExtra("com.mivorio.dev137436.app344417.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
                    saveCache.putExtra("com.mivorio.dev137436.app344417.extra.FILENAME", file);
                    this.saving = true;
                    this.savingFile = file;
                    this.startService(saveCache);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader with only the file name; the map is not replaced until a matching
     * LOADED broadcast arrives.
     */
    final void loadCache(String file) {
        if(file != null && file.length() > 0) {
            if(this.cache != null) {
                // A load of the same file is already running
                if(!file.equals(this.loadingFile)) {
                    Intent loadCache = new Intent(this, AudioCacheLoader.class);
                    loadCache.putExtra("com.mivorio.dev137436.app344417.extra.FILENAME", file);
                    this.loading = true;
                    this.loadingFile = file;
                    this.startService(loadCache);
                    // Loading the pending file here fulfils the switch request, so pendingFile is
                    // cleared to keep a later saver result from loading it twice.
                    if(file.equals(this.pendingFile)) {
                        this.pendingFile = "";
                    }

                }
            }
        }
    }

    /**
     * Example: with loadedFile "a.dat", switchCache("b.dat") sets pendingFile to b.dat and saves
     * a.dat, and the saver result for a.dat then loads b.dat. With nothing loaded yet, b.dat is
     * loaded straight away. Asking for the loaded file just clears any pending switch.
     */
    public final void switchCache(String file) {
        if(file.length() > 0) {
            if(this.loadedFile != null && this.loadedFile.length() != 0) {
                if(!file.equals(this.loadedFile)) {
                    // Save the current cache first; the pending one is loaded once saving ends
                    this.pendingFile = file;
                    this.saveCache(this.loadedFile);
                } else {
                    this.pendingFile = "";
                }
            } else {
                this.loadCache(file);
            }

        }
    }

    /**
     * Only an entry whose type is DOWNLOADING gets a CANCEL sent to FileDownloader, so QUEUED
     * entries are left alone. Any confirmation comes back as a CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if(this.cache != null && uri != null && uri.length() > 0) {
            CacheItem.Type status = this.cache.getType(uri);
            if(status == CacheItem.Type.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app344417.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", uri);
                this.startService(intent);
            }

        }
    }

    /**
     * Returns true as soon as a downloaded entry is found, before the asynchronous delete has
     * finished; the outcome arrives later as a DELETED or ERROR broadcast. An entry with an empty
     * path also returns true with nothing changed. Returns false when caching is disabled, the
     * entry is not downloaded, the URI is null or empty, or after onDestroy.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean ok = false;
        if(this.cache != null && uri != null && uri.length() > 0) {
            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            if(cachingEnabled) {
                if(this.cache.isDownloaded(uri)) {
                    ok = true;
                    final String toPath = this.cache.getStringValue(uri);
                    if(toPath != null && toPath.length() > 0) {
                        File f = new File(toPath);
                        if(f.exists()) {
                            // On success the callback clears the entry's boolean flag (the one
                            // DOWNLOADED sets to true), resets its type to READY and broadcasts
                            // DELETED. On failure it broadcasts ERROR with the formatted message
                            // and leaves the entry unchanged.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    if(deleted) {
                                        AudioCacheService.this.cache.putBoolean(uri, false);
                                        AudioCacheService.this.cache.putType(uri, CacheItem.Type.READY);
                                        AudioCacheService.this.broadcastDeleted(uri, toPath);
                                    } else {
                                        String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{toPath});
                                        AudioCacheService.this.broadcastFailed(uri, message);
                                    }

                                }
                            });
                            deleteTask.execute(new String[]{toPath});
                        } else {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            this.cache.putBoolean(uri, false);
                            this.cache.putType(uri, CacheItem.Type.READY);
                        }
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Reports a finished delete with both the source URI and the removed path.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app344417.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but carries ERROR_MESSAGE and FROM_URI instead
     * of an empty FILE extra.
     */
    void broadcastFailed(String uri, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev137436.app344417.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", uri);
        this.sendBroadcast(i);
    }

    /**
     * Re-broadcasts the downloader's progress start under this service's own action name.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app344417.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }

    /**
     * Carries AUTOPLAY through from the original download request, so a listener can start
     * playback when the file arrives.
     */
    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app344417.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    /**
     * Sent only after the loaded map has replaced the old one and has its listener attached.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app344417.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Sent when the saver confirms the file matching savingFile, just before any pending load
     * starts.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app344417.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads and keyed by FILENAME. A cancelled download instead
     * builds its own CANCELLED intent keyed by FROM_URI.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app344417.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new WeakLocalBinder built around this service instance, which a bound
     * client uses to reach the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new WeakLocalBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so it only gets broadcasts
     * from this app or the system. Earlier versions use the plain two-argument registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Replaces a null or EMPTY map, then installs a listener that turns every map status change
     * into a STATUS_CHANGE broadcast and forwards it to the external listener.
     */
    @Override
    public void onCreate() {
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        CacheStore.Listener cacheListener = new CacheStore.Listener() {
            @Override
            public final void onChanged(String fileName, CacheItem.Type status) {
                AudioCacheService.this.broadcastStatus(fileName, status);
                if(AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onChanged(fileName, status);
                }

            }
        };
        this.cache.addListener(cacheListener);
        // The null checks keep each receiver from being registered twice if onCreate runs again
        // before onDestroy.
        if(this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev137436.app344417.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev137436.app344417.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev137436.app344417.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev137436.app344417.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if(this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev137436.app344417.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev137436.app344417.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev137436.app344417.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, saverFilter);
                // Clearing the in-flight state here means a service that was just created accepts
                // any save or load request.
                this.saving = false;
                this.savingFile = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev137436.app344417.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev137436.app344417.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev137436.app344417.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFile = "";
            }
        }

    }

    /**
     * Unregisters the receivers before saving, so the final save of loadedFile runs without
     * anything here hearing its result. An empty loadedFile makes saveCache return without saving.
     */
    @Override
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }

        if(this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        this.saveCache(this.loadedFile);
        if(this.cache != null) {
            // Passes null as the listener so the map has no listener from this service once the
            // service is gone.
            this.cache.addListener((CacheStore.Listener)null);
        }

        this.cache = null;
    }

    /**
     * START and SET_ITEM do no work. SAVE_CACHE and LOAD_CACHE fall back to the default file name
     * when FILENAME is missing or empty. DOWNLOAD and DELETE read FROM_URI and pass it on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev137436.app344417.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if(action.equals("com.mivorio.dev137436.app344417.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev137436.app344417_cache.dat";
            }

            this.saveCache(fileName);
        } else if(action.equals("com.mivorio.dev137436.app344417.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev137436.app344417_cache.dat";
            }

            this.loadCache(fileName);
        } else if(!action.equals("com.mivorio.dev137436.app344417.AudioCache.action.SET_ITEM")) {
            if(action.equals("com.mivorio.dev137436.app344417.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app344417.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", false);
                this.download(fromUri, overwrite, autoplay);
            } else if(action.equals("com.mivorio.dev137436.app344417.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                this.deleteCachedFile(fromUri);
            }
        } else {
            // SET_ITEM is accepted but does nothing here
        }

        // START_NOT_STICKY means Android will not recreate the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Every branch acts only on URIs the map already holds (isCached), so broadcasts for unknown
     * entries change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is checked in its own if, so the chain below still runs for the same
            // intent, though no action can match both.
            if("com.mivorio.dev137436.app344417.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.isCached(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.TO_PATH");
                    AudioCacheService.this.cache.putType(fromUri, CacheItem.Type.DOWNLOADING);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if("com.mivorio.dev137436.app344417.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.isCached(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.TO_PATH");
                    // The boolean flag is set to true before the type changes to DOWNLOADED; the
                    // delete path clears this same flag.
                    AudioCacheService.this.cache.putBoolean(fromUri, true);
                    AudioCacheService.this.cache.putType(fromUri, CacheItem.Type.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", false);
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if("com.mivorio.dev137436.app344417.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.isCached(fromUri)) {
                    AudioCacheService.this.cache.putType(fromUri, CacheItem.Type.CANCELLED);
                    // The download-cancel broadcast carries FROM_URI rather than the FILENAME that
                    // broadcastCancelled uses.
                    Intent cancelledIntent = new Intent("com.mivorio.dev137436.app344417.AudioCache.broadcast.CANCELLED");
                    cancelledIntent.addCategory("android.intent.category.DEFAULT");
                    cancelledIntent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", fromUri);
                    AudioCacheService.this.sendBroadcast(cancelledIntent);
                }
            } else if("com.mivorio.dev137436.app344417.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.isCached(fromUri)) {
                    AudioCacheService.this.cache.putType(fromUri, CacheItem.Type.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.ERROR_MESSAGE");
                    // A non-empty downloader message produces an ERROR carrying URI and text;
                    // otherwise the generic error with an empty FILE is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastFailed(fromUri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Each branch returns early unless FILENAME equals loadingFile, so results for an earlier or
     * unrelated load leave the state alone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app344417.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile1 = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
                if(cacheFile1 == null || !cacheFile1.equals(AudioCacheService.this.loadingFile)) {
                    return;
                }

                AudioCacheService.this.loadedFile = cacheFile1;
                // The service now works on the map object taken from the broadcast; the cast
                // requires the extra to be an AudioCacheMap.
                AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev137436.app344417.extra.AUDIO_CACHE");
                if(cacheFile1.equals(AudioCacheService.this.pendingFile)) {
                    AudioCacheService.this.pendingFile = "";
                }

                // The new map has none of the old map's listeners, so a wrapper is attached again
                // to keep STATUS_CHANGE broadcasts and external forwarding working.
                CacheStore.Listener cacheListener = new CacheStore.Listener() {
                    @Override
                    public final void onChanged(String fileName, CacheItem.Type type) {
                        AudioCacheService.this.broadcastStatus(fileName, type);
                        if(AudioCacheService.this.listener != null) {
                            AudioCacheService.this.listener.onChanged(fileName, type);
                        }

                    }
                };
                AudioCacheService.this.cache.addListener(cacheListener);
                AudioCacheService.this.broadcastLoaded(cacheFile1);
                AudioCacheService.this.loading = false;
                AudioCacheService.this.loadingFile = "";
            } else if("com.mivorio.dev137436.app344417.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFile3 = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
                if(cacheFile3 == null || !cacheFile3.equals(AudioCacheService.this.loadingFile)) {
                    return;
                }

                AudioCacheService.this.broadcastCancelled(cacheFile3);
                AudioCacheService.this.loading = false;
                AudioCacheService.this.loadingFile = "";
            } else if("com.mivorio.dev137436.app344417.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
                if(cacheFile == null || !cacheFile.equals(AudioCacheService.this.loadingFile)) {
                    return;
                }

                AudioCacheService.this.broadcastError();
                AudioCacheService.this.loading = false;
                AudioCacheService.this.loadingFile = "";
            }

        }
    }

    /**
     * SAVED, CANCELLED and ERROR all clear the save state and then load pendingFile if one is set.
     * For example, a failed save of a.dat still goes on to load b.dat after switchCache("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app344417.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile2 = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
                if(cacheFile2 != null && cacheFile2.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastSaved(cacheFile2);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if("com.mivorio.dev137436.app344417.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile3 = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
                if(cacheFile3 != null && cacheFile3.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(cacheFile3);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if("com.mivorio.dev137436.app344417.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
                if(cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }

        }
    }
}
