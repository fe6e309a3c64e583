/*
 * Shows an episode playlist in a RecyclerView with a play, pause and stop strip, a long-press menu
 * for each episode and a track info dialog. onStart binds the playback service and the audio cache
 * service and registers four broadcast receivers, and onStop releases all of them; the connection
 * callbacks hand the activity's playlist to the playback service and start a CacheSyncTask that
 * brings the stored cache state in line with the list. The list is built from resource arrays, or,
 * when it is expandable, comes from a playlist manager service that loads a saved JSON file or
 * expands the feed and answers by broadcast. Long-press actions travel as menu group ids into
 * onContextItemSelected, and the sound actions pass through write-settings and storage permission
 * steps that park the request in pendingRequestCode and pendingItemId.
 */
package com.mivorio.dev137436.app344417;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast8004 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener, AudioCallbacks.PlaybackCallback,
        AudioCallbacks.CacheCallback {
    /**
     * Static, so it is shared by every instance of this screen; when false, onCreateEpisodeMenu
     * leaves out the "download and play" and "download" entries.
     */
    private static boolean downloadOptionsEnabled = true;
     
    /**
     * Static helper that isParentReachable asks, with this activity and the key "material",
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new ThemeHelper();

    /**
     * -1 means the index has not been looked up yet; onCreate then resolves it through
     * ActivityUtils. It names this screen's title for the fallback share text "listening to
     * <title>".
     */
    int activityIndex = -1;
    /**
     * Sound action waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound.
     * -1 means nothing is waiting. It is reset to -1 whenever a dialog is declined or cancelled
     * and after the action runs.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the item the waiting sound action applies to; -1 when nothing waits.
     * onActivityResult resumes the request only while both this and pendingRequestCode differ from
     * -1.
     */
    private int pendingItemId = -1;
    /**
     * Refreshed in onStart from the stored play mode preference.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;    
    private Toast toast = null;
    private int noSeekPosition = -536870913;
    private int noStatusCode = -536870913;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop. Together with
     * audioServiceBinding it keeps bindAudioService and playTrack from binding a second time.
     */
    private boolean audioServiceBound;
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * True from the moment bindService is called until onStop unbinds. It is not cleared on
     * connect, so onStop unbinds a connection that is still pending as well as a bound one.
     */
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBinding = false;
    /**
     * When set, the first of the audio connection or bindAdapter that finds both a playlist and
     * the service starts track 0 and clears it. onCreate always starts with it false.
     */
    private boolean pendingAutoPlay;
    // These three gate the long-press menu's sound entries (ringtone, notification, alarm).
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * Set while the activity is being recreated for a configuration change, through
     * onRetainCustomNonConfigurationInstance, and cleared in onPause.
     */
    private boolean configChangePending;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase for the elapsed time label; timeBlinker flips it on each tick.
     */
    private boolean timeVisible = false; 
    /**
     * Whether the options menu keeps the refresh entry. It is true for an expandable playlist and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * When true the list comes from the playlist manager service: onCreate loads the saved file,
     * onStop saves it again and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * The track info dialog's contents live in these fields so that onSaveInstanceState can store
     * them and onPrepareDialog can refill a freshly built dialog after recreation. Empty or null
     * fields hide their section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last live stream URI whose Shoutcast lookup gave no usable answer; isNotKnownBad compares
     * against it. Declared volatile so that a write from another thread is visible on the main
     * thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadUri;
    /**
     * True while track info dialog 2 is shown. The OK button and cancel clear it. When it is
     * restored as true, onCreate loads the playlist with a maximum age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is running or about to start. It is parcelled into the saved state,
     * so that after recreation onPrepareDialog for dialog 3 can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; cancelling progress dialog 3 and onDestroy cancel it.
     */
    Cancellable trackInfoTask;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Last text shown in the track title view, saved and restored so it survives recreation.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheStore cacheData;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The most recent cache reconciliation run. Several places start a new one over this field,
     * and onStop cancels only the one it still holds.
     */
    private CacheSyncTask cacheSyncTask;
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int screenRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation was asked for before the refresh menu item existed; onCreateOptionsMenu
     * replays it. It is saved across recreation.
     */
    private boolean refreshAnimationPending;
    /**
     * Last toolbar color reported by onToolbarSwatchReady; -1 reports are ignored.
     */
    private int toolbarColor;

    /**
     * Each tick shows the elapsed time label when timeVisible is true and hides it when false,
     * then flips the flag, so consecutive ticks alternate visible and invisible. Nothing happens
     * until the label has been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            if (timeVisible) {
              currentTimeView.setVisibility(View.VISIBLE);
            } else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }

            timeVisible = !timeVisible;
          }
        }
    });      

    /**
     * Three cases on connect. If the service has no playlist or an empty one, it is given this
     * screen's list. If it already plays the same list, the activity adopts the service's instance
     * so that current index and playback state match what is playing, and the adapter is pointed
     * at it. If it plays a different list, that list is left alone. A cache sync, any pending
     * autoplay and a button update follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // The service comes from the binder's reference and may be null, so the block below checks
        // it; the options menu is rebuilt in every case.
        audioService = (AudioService) ((WeakLocalBinder) service).reference.get();
        audioServiceBound = true;

        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
          } else if (playlist.isSamePlaylist(servicePlaylist)) {
            // From here on the activity and the service share one Playlist object, so index
            // changes made by either are seen by both.
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }

          // The sync needs both the list and the service's current item, so it runs again now that
          // the service is known.
          cacheSyncTask = new CacheSyncTask();
          if (cacheSyncTask != null) {
            cacheSyncTask.execute();
          }

          // Autoplay that bindAdapter could not start because the service was not connected yet is
          // carried out here.
          if (pendingAutoPlay) {
            playTrack(0);
            pendingAutoPlay = false;
          }
          // The strip shows Pause or Play from the service's state as soon as it is known, without
          // waiting for a STATE_CHANGED broadcast.
          updatePlayPauseButtons(audioService.getPlaybackState());
        }

        // goto_current_track visibility depends on audioService, so the options menu is prepared
        // again.
        supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; the audioService field keeps its last value.
        audioServiceBound = false;
      }
    };

    /**
     * On connect the cache service loads this screen's cache file; its LOADED broadcast for
     * "Podcast8004_cache.dat" makes AudioCacheServiceReceiver run another sync and redraw the
     * list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        audioCacheService = (AudioCacheService) ((WeakLocalBinder) service).reference.get();
        cacheServiceBound = true;

        // The loaded data answers the isDownloaded, getType and getInt queries that the menu,
        // playTrack and CacheSyncTask make per URI.
        audioCacheService.loadCache("Podcast8004_cache.dat");

        // If the service already plays this list, autoplay is switched on for it.
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            audioService.setAutoPlay(true);
          }
        }

        // The adapter reads cache state through the service; onStop and a disconnect set it back
        // to null.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setCacheStore(audioCacheService);
        }

        // Runs now with the cache service available; the run started by the audio connection skips
        // all work while audioCacheService is null.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        // The adapter is detached from the cache as well; the audioCacheService field keeps its
        // last value.
        cacheData = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setCacheStore(null);
        }
      }
    };

    /**
     * Shows the service's position on the seek bar and in the time label, reposting itself every
     * 1000 ms while the service is playing and stopping once it is not. A position of -1 sets the
     * bar to -1 and the label to "0:00". Both views are optional: the label is looked up lazily,
     * and without a seek bar nothing happens.
     */
    private Runnable progressUpdater = new Runnable() { 
      @Override
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int position = audioService.getPosition();

            if (position != -1) {
              seekBar.setProgress(position);

              if (currentTimeView == null) {
                currentTimeView = (TextView)findViewById(R.id.time_current);
              }

              if (currentTimeView != null) {
                currentTimeView.setText(FormatUtils.formatMillis(position));
              }
            } else {
              seekBar.setProgress(position);

              if (currentTimeView == null) {
                currentTimeView = (TextView)findViewById(R.id.time_current);
              }

              if (currentTimeView != null) {
                currentTimeView.setText("0:00");
              }
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    };    

    /**
     * Builds share text in the form "Title (Artist, Album, Date) uri", leaving out the parts that
     * are empty. For example, title "Ep 1", artist "Host", no album and a date give "Ep 1 (Host,
     * <date>) <uri>". With an empty title only the URI is used and artist, album and date are
     * dropped. A null item, or one with neither title nor URI, gives "", so that callers fall back
     * to their own text.
     */
    private String describeItem(AudioItem item) {
      String text = "";
      if (item != null) {
        String title = item.title;
        if (title != null && title.length() > 0) {
          String artist = item.artist;
          String album = item.album;
          String date = item.pubDate;
          boolean hasArtist = artist != null && artist.length() > 0;
          boolean hasAlbum = album != null && album.length() > 0;
          boolean hasDate = date != null && date.length() > 0;

          // Parts after the first are joined with ", ". For example, no artist, album "Season 2"
          // and a date give "Ep 1 (Season 2, <date>)", and only a date gives "Ep 1 (<date>)".
          if (hasArtist || hasAlbum || hasDate) {
            title += " (";

            if (hasArtist) {
              title += artist;

              if (hasAlbum) {
                title += ", " + album;
              }

              if (hasDate) {
                // The feed's date text is parsed and then formatted for the device locale as an
                // abbreviated date without time.
                Date parsedDate = DateParser.parse(date);
                String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                title += ", " + formattedDate;                  
              }
            } else if (hasAlbum) {
              title += album;

              if (hasDate) {
                Date parsedDate = DateParser.parse(date);
                String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                title += ", " + formattedDate;                  
              }
            } else if (hasDate) {
              Date parsedDate = DateParser.parse(date);
              String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              title += formattedDate;
            }

            title += ")";
          }        

          text = title;
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        } else {
          String uri = item.uri;
          if (uri != null && uri.length() > 0) {
            text = item.uri;
          } else {
            text = "";
          }
        }
      }

      // A non-empty result is wrapped in the R.string.listening_to format; "" stays "" so that
      // callers can test its length and use their own fallback.
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the pending sound action and then takes one of three paths. Without the storage
     * permission it either explains the need in a dialog first, when Android asks for a rationale,
     * or requests the permission at once; the answer then arrives in onRequestPermissionsResult
     * under the same request code. With the permission already granted it sets the sound straight
     * away and clears the pending state. Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM.
     */
    private void ensureStoragePermission(final int requestCode, final int itemId) {
      pendingRequestCode = requestCode;
      pendingItemId = itemId;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          String message;

          message = getString(R.string.file_save_permission_request);

          showPermissionDialog(message,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      // Uses pendingRequestCode as it stands when the button is pressed.
                      ActivityCompat.requestPermissions(Podcast8004.this,
                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                          pendingRequestCode);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel and any other button drop the request, so a later permission result
                    // finds nothing pending.
                    default:
                      pendingRequestCode = -1;
                      pendingItemId = -1;
                      break;
                  }
                }
              },
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingItemId = -1;
                }
              });
        } else {
          ActivityCompat.requestPermissions(Podcast8004.this,
              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
      } else {
        // A code other than 1, 2 or 3 sets nothing, but the pending state is cleared all the same.
        switch (requestCode) {
          case 1:
            setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            break;
          case 2:
            setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
          case 3:
            setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    }

    /**
     * Codes 1 to 3 set the matching sound only when the first result is a grant; a denial or an
     * empty result array does nothing. Every path, including the default one that defers to the
     * superclass, ends with the pending state cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
      switch (requestCode) {
        case 1:
        {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
        case 2:
        {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
        case 3:
        {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
          }
          break;
        }
        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      pendingRequestCode = -1;
      pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to read "Podcast8004_playlist.json", accepting it only
     * within maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the feed instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.action.LOAD", null,
          this, Podcast8004_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", "Podcast8004_playlist.json");
      intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(intent);
    }

    /**
     * Clears the lookup state at once, then on the main thread through handler closes progress
     * dialog 3, fills the info fields and opens dialog 2. With a track the title gains its stream
     * title after a blank line: item "Radio" and track "Song" give "Radio", an empty line, then
     * "Song". The Shoutcast text holds online or offline (status not 0 means online), current and
     * unique listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final PlaylistTrack track) {
      trackInfoTask = null;
      pendingTrackItem = null;

      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);

            // Without stream metadata the title is the item's own and the Shoutcast section is
            // left empty, which hides it in onPrepareDialog.
            if (track == null || track == PlaylistTrack.empty()) {
              trackInfoTitle = item.title;
              trackInfoShoutcast = "";
            } else {
              String newline = System.getProperty("line.separator");

              if (track.getTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + track.getTitle();
              } else {
                trackInfoTitle = item.title;
              }

              trackInfoShoutcast =
                getString(track.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners,
                    track.currentListeners, track.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, track.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, track.maxListeners) + newline
                + getString(R.string.metadata_bitrate, track.bitrate);
            }

            // Artist, album and year are always blanked here, so onPrepareDialog hides those three
            // sections; the description comes from the playlist item.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            // A new dialog opens at the top; only a restored dialog uses a saved scroll offset.
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);

            isNotKnownBad(item.uri);
          }
        });
      }
    }

    /** The lookup has ended: its task and item are let go. */
    void clearLoadingState() {
      trackInfoTask = null;
      pendingTrackItem = null;
    }

    /** A new track's info opens scrolled to its top. */
    void refreshTrackInfo() {
      trackInfoScrollY = 0;
    }

    /** The info dialog of this screen shows no track image, so there is nothing to prepare. */
    void prepareTrackInfo() {
    }

    /**
     * The group id of each entry is the action code onContextItemSelected switches on, and the
     * item id carries the playlist index. Remote, downloadable items not yet in the cache get
     * download and stream actions; all others get play, pause and stop. Without a bound cache
     * service only track info, the sounds and Share can appear.
     */
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
        AudioItem item = playlist.getItem(index);

        if (item != null) {
          menu.setHeaderTitle(item.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
          // Remote downloadable items not yet downloaded get the download-related entries; local
          // files, items that cannot be downloaded and downloaded items take the else branch.
          if (item != null && item.isDownloadable() && !item.isLocalFile()
              && !audioCacheService.isDownloaded(item.uri)) {
            if (downloadOptionsEnabled) {
              boolean canDownload = false;

              if (audioCacheService != null) {
                CacheItem.Type cacheStatus =
                    audioCacheService.getType(item.uri);
                // Download is offered only when the item is not queued, downloading, downloaded or
                // playing. For example, a STOPPED item gets both "download and play" and
                // "download", a STREAMING item only "download".
                canDownload = cacheStatus != CacheItem.Type.QUEUED
                    && cacheStatus != CacheItem.Type.DOWNLOADING
                    && cacheStatus != CacheItem.Type.DOWNLOADED
                    && cacheStatus != CacheItem.Type.PLAYING;
              }

              if (canDownload) {
                if (audioCacheService.getType(item.uri) != CacheItem.Type.STREAMING) {
                  menu.add(11, index, 0,
                      R.string.audio_context_menu_download_and_play);
                }

                menu.add(12, index, 0,
                    R.string.audio_context_menu_download);
              }
            }

            // Cancel appears only while this item is actually downloading.
            boolean downloading = audioCacheService != null
                && audioCacheService.getType(item.uri)
                    == CacheItem.Type.DOWNLOADING;
            if (downloading) {
              menu.add(13, index, 0,
                  R.string.audio_context_menu_cancel_download);
            }

            boolean canStream = false;

            if (audioCacheService != null) {
              CacheItem.Type streamStatus = audioCacheService.getType(item.uri);
              // Stream is offered unless the item is already streaming, downloading, downloaded or
              // playing.
              canStream = streamStatus != CacheItem.Type.STREAMING
                  && streamStatus != CacheItem.Type.DOWNLOADING
                  && streamStatus != CacheItem.Type.DOWNLOADED
                  && streamStatus != CacheItem.Type.PLAYING;
            }

            if (canStream) {
              menu.add(14, index, 0,
                  R.string.audio_context_menu_stream);
            }

            // The playback entries below apply only when the service plays this very list and the
            // row is its current item.
            boolean playlistActive = audioService != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = playlistActive && playlist.isCurrent(index);

            if (isCurrentTrack) {
              if (audioService.isPlaying()) {
                menu.add(16, index, 0,
                    R.string.audio_context_menu_pause);
              }
            }

            // Stop is offered while the current item plays or is paused, together with Rewind once
            // its position is past 0. Any other row gets Rewind only when the cache holds a saved
            // position greater than 0 for its URI.
            if (isCurrentTrack && (audioService.isPlaying()
                  || audioService.isPaused())) {
              menu.add(17, index, 0,
                  R.string.audio_context_menu_stop);

              if (audioService != null && audioService.getPosition() > 0) {
                menu.add(18, index, 0,
                    R.string.audio_context_menu_rewind);
              }
            } else {
              if (audioCacheService.getInt(item.uri) > 0) {
                menu.add(18, index, 0,
                    R.string.audio_context_menu_rewind);
              }
            }
          } else {
            // For local and downloaded items the state comes from playlist.playbackState, the
            // state that syncServicePlaylist copies from the service, rather than from the service
            // directly.
            boolean playlistActive = audioService != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = playlistActive && playlist.isCurrent(index);
            AudioService.PlaybackState status = playlist.playbackState;

            // Play is shown unless this row is the current one and is playing, so a paused or
            // stopped current row can be resumed.
            if (!isCurrentTrack
                || status != AudioService.PlaybackState.Playing) {
              menu.add(15, index, 0,
                  R.string.audio_context_menu_play);
            }

            if (isCurrentTrack) {
              if (status == AudioService.PlaybackState.Playing
                  || status == AudioService.PlaybackState.Preparing) {
                menu.add(16, index, 0,
                    R.string.audio_context_menu_pause);
              }

              // Stop stays available in every state of the current row except Stopped.
              if (status != AudioService.PlaybackState.Stopped) {
                menu.add(17, index, 0,
                    R.string.audio_context_menu_stop);
              }

              if (audioService != null && audioService.getPosition() > 0) {
                menu.add(18, index, 0,
                    R.string.audio_context_menu_rewind);
              }                
            } else {
              if (audioCacheService.getInt(item.uri) > 0) {
                menu.add(18, index, 0,
                    R.string.audio_context_menu_rewind);
              }
            }

            if (item != null) {
              // Delete appears only for items whose file is in the cache.
              if (audioCacheService.isDownloaded(item.uri)) {
                menu.add(19, index, 0,
                    R.string.audio_context_menu_delete);
              }
            }
          }
        }

        // Track info, the three sounds and Share do not depend on the cache service; each can
        // still be switched off by its flag.
        if (item != null) {
          menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        if (ringtoneEnabled) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
          menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
          menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(4, index, 0,
              R.string.audio_context_menu_share);
        }
      }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
     return getString(R.string.Podcast8004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
      return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
      // The parent screens' class names come from the activity_000_classes array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
      return false;
    }

    /**
     * Asks the shared parentChecker, with the key "material", whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
      return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. On
     * return, if writing settings is now allowed and a sound action is still pending, it moves on
     * to the storage permission step; otherwise the pending request is dropped. The superclass
     * sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingItemId != -1) {
            ensureStoragePermission(pendingRequestCode, pendingItemId);
          }
        } else {
          pendingRequestCode = -1;
          pendingItemId = -1;
        }
      }

      super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
      super.onBackPressed();
    }

    /**
     * Play hands the whole playlist to the service and starts it at the list's current index.
     * Pause and stop send the service's own actions. Previous and next go through the service when
     * it plays this list; otherwise they only move this list's current index and redraw the rows,
     * and without a list they show an error toast. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each step showing its toast.
     */
    @Override
    public void onClick(View view) {
      if (view != null) {
        int id = view.getId();

        if (id == R.id.play) {
          if (audioService != null) {
            // The service gets this screen's list before the play intent, so the TRACK_INDEX extra
            // refers to positions in it; player type 2 is set both on the service and in the
            // intent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            int trackIndex = 0;

            if (playlist != null) {
              trackIndex = playlist.getCurrentIndex();
            }

            intent.putExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 2);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        } else if (id == R.id.pause) {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());

            startService(intent);
          }
        } else if (id == R.id.stop) {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());

            startService(intent);
          }
        } else if (id == R.id.prev) {
          // With the service playing this list, the service moves and its broadcasts redraw the
          // rows; otherwise the change is local and takes effect at the next play.
          if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null,
                this, audioService.getClass());

            startService(intent);
          } else if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();            
          }
        } else if (id == R.id.next) {
          if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getNextAction(), null,
                this, audioService.getClass());

            startService(intent);
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();            
          }
        } else if (id == R.id.indicator_shuffle) {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            getString(R.string.audio_shuffle_is_on);
          } else {
            getString(R.string.audio_shuffle_is_off);
          }
        } else if (id == R.id.indicator_repeat) {
          Playlist.RepeatMode mode = getRepeatMode();

          // Each tap advances to the next mode: ONE_TRACK after OFF, ALL_TRACKS after ONE_TRACK,
          // OFF after ALL_TRACKS. setRepeatMode stores the mode and shows the message.
          switch (mode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
              break;
          }
        }
      }
    }

    /**
     * The menu item's id is the playlist index written by onCreateEpisodeMenu and its group id is
     * the action. An id of -1 goes straight to the superclass. Every known group counts as handled
     * even when its guards stop it from acting, while an unknown group returns whatever the
     * superclass answers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      boolean handled = false;
      int groupId = item.getGroupId(); 
      int id = item.getItemId();

      if (id != -1) {
        // Groups: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16
        // pause, 17 stop, 18 rewind, 19 delete download, 6 track info, 1 to 3 the sounds, 4 share.
        switch (groupId) {
          case 11: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);

              // Live streams are never downloaded. With the cache service bound the download is
              // requested directly; otherwise a DOWNLOAD intent carries the URI and the autoplay
              // flag. Because autoplay is true here, the later DOWNLOADED broadcast makes
              // AudioCacheServiceReceiver start this track.
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true);
                } else {
                  Intent intent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", true);
                  startService(intent);        
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              }
            }

            break;
          }

          case 12: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);

              // Same as group 11 but without autoplay, so the finished download only updates the
              // rows.
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, false);
                } else {
                  Intent intent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", false);
                  startService(intent);          
                }
              }
            }

            break;
          }
          case 13: {
            if (playlist != null && audioCacheService != null) {      
              AudioItem audioItem = playlist.getItem(id);

              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }        
            }

            break;
          }

          // Stream and play take the same path; playTrack decides the start position from the
          // cache.
          case 14: {
            playTrack(id);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
          }

          // Stop and pause act only on the service's current track of this list; on any other row
          // they do nothing.
          case 17: {
            if (audioService != null && playlist != null) {
              boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean isCurrentTrack = playlistActive && playlist.isCurrent(id);

              if (isCurrentTrack) {
                audioService.playerType = 2;
                audioService.setAutoPlay(true);

                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());

                startService(intent);
              }
            }

            break;
          }

          case 15: {
            playTrack(id);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
          }

          case 16: {
            if (audioService != null && playlist != null) {
              boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean isCurrentTrack = playlistActive && playlist.isCurrent(id);

              if (isCurrentTrack) {
                audioService.playerType = 2;
                audioService.setAutoPlay(true);

                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());

                startService(intent);
              }
            }

            break;
          }

          // On the service's current track, playback seeks to 0 and the saved position is reset.
          // On other rows only the saved position is reset, which needs the cache service. For
          // example, a row saved at 90000 ms is stored as 0, so playTrack later sends SEEK_TO 0
          // and starts from the beginning; rows are redrawn only when something changed.
          case 18: {
            if (audioService != null && playlist != null) {
              boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean isCurrentTrack = playlistActive && playlist.isCurrent(id);

              boolean changed = false;
              if (isCurrentTrack) {
                audioService.playerType = 2;
                audioService.setAutoPlay(true);

                audioService.seekTo(0);

                if (audioCacheService != null) {
                  audioCacheService.putInt(playlist.getUri(id), 0);
                }

                changed = true;
              } else {
                if (audioCacheService != null) {
                  audioCacheService.putInt(playlist.getUri(id), 0);
                  changed = true;
                }
              }

              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          }

          case 19: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);

              if (audioItem != null) {
                // Without a bound cache service the deletion goes through a DELETE intent; the
                // DELETED broadcast then shows a toast if the URI is in this list.
                if (audioCacheService != null) {
                  audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                  Intent intent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", audioItem.uri);
                  startService(intent);        
                }
              }
            }

            break;
          }

          case 6: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);

              if (audioItem != null) {
                audioItem.sourceType.isLiveStream();
                // The item is parked for the progress dialog: showDialog(3) leads to
                // onPrepareDialog, which starts the actual lookup.
                pendingTrackItem = audioItem;
                showDialog(3);
              }
            }

            break;
          }

          // The sounds first need permission to write system settings. When it is already granted
          // the flow continues with the storage permission; otherwise the user is sent to the
          // system settings screen and onActivityResult resumes from there.
          case 1: {
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                ensureStoragePermission(1, id);
              } else {
                requestWriteSettingsPermission(1, id);
              }
            }

            break;
          }

          case 2: {
            if (notificationSoundEnabled) {
              if (canWriteSettings()) {
                ensureStoragePermission(2, id);
              } else {
                requestWriteSettingsPermission(2, id);
              }
            }

            break;
          }

          case 3: {
            if (alarmSoundEnabled) {
              if (canWriteSettings()) {
                ensureStoragePermission(3, id);
              } else {
                requestWriteSettingsPermission(3, id);
              }
            }

            break;
          }

          case 4: {
            Intent intent = null;

            if (shareEnabled) {
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null) {
                  // describeItem gives "" for an item with neither title nor URI, so the share
                  // text falls back to "listening to" this screen's title.
                  String text = describeItem(audioItem);
                  text = text.length() != 0 ? text
                      : getString(R.string.listening_to, ActivityUtils.getActivityTitle(this, activityIndex));

                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();            
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();            
              }

              if (intent != null) {
                startActivity(intent);
              }
            }
            break;
          }
     
          default:
            return super.onContextItemSelected(item);
        }

        handled = true;
      } else {
        handled = super.onContextItemSelected(item);
      }
  
      return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Podcast8004_activity_title);

      // The player controls fill the layout's stub, as on the radio; their buttons reach onClick
      // and track_title shows the status text.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The activity index is looked up only once for each instance.
      if (activityIndex == -1) {
        activityIndex = ActivityUtils.getActivityIndex(this);
      }

      boolean hasTrackInfo = false;

      if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

        // Saved-state keys must match those written in onSaveInstanceState; "LastBad7Html" holds
        // lastBadUri.
        lastBadUri = savedInstanceState.getString("LastBad7Html");
        pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

        // A lookup that was running when the activity was destroyed counts as showing track info,
        // so the playlist is loaded with a maximum age of 0.
        if (pendingTrackItem != null) {
          hasTrackInfo = true;
        }

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast =
            savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription =
            savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY =
            savedInstanceState.getInt("TrackInfoScrollY", 0);

        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null) {
          // The restored status text reaches the title view before the playlist arrives.
          setStatusText(statusText);
        }

        refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Autoplay is off on every create; nothing in onCreate turns it on.
      pendingAutoPlay = false;
      // If the manager is not already loading, an expandable list is loaded from its saved file
      // and a fixed list is built right here from the resource arrays. If a load is still running,
      // as after a rotation, its broadcast is awaited instead; a fresh start only works out
      // whether the list is expandable, and the refresh animation restarts if an expansion is
      // under way.
      if (!Podcast8004_PlaylistManager.isLoading(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast8004_track_types,
            R.array.Podcast8004_track_files);
        if (playlistExpandable) {
          needRefreshAction = true;

          if (!showingTrackInfo && !hasTrackInfo) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms: a saved list up to one day old is accepted.
            loadPlaylist(24 * 60 * 60 * 1000);
          } else {
            loadPlaylist(0);
          }
        } else {
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

          // Same asset path, sort order, repeat mode and episode screen that expandPlaylist gives
          // the manager, so both kinds of list open episodes the same way.
          expander.assetPath = "Podcast8004/podcast_playlist_344417_137436_8004";
          expander = expander.fromResources(this, R.array.Podcast8004_track_files, R.array.Podcast8004_track_titles,
                  R.array.Podcast8004_track_descriptions, R.array.Podcast8004_track_types);
          expander.sortOrder = Playlist.SortOrder.MANUAL;
          expander.shuffleMode = getShuffleMode();
          expander.repeatMode = Playlist.RepeatMode.OFF;
          expander.detailActivityClassName = "com.mivorio.dev137436.app344417.Podcast8004_Episode";
          playlist = expander.build();

          // A fixed list is shown at once; an expandable one is bound later by
          // PlaylistManagerReceiver.
          bindAdapter();
        }
      } else {
        if (savedInstanceState == null) {
          needRefreshAction = playlistExpandable =
              Playlist.isExpandable(this, R.array.Podcast8004_track_types, R.array.Podcast8004_track_files);
        }

        if (Podcast8004_PlaylistManager.isExpanding(this)) {
          startRefreshAnimation();
        }
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // The default display can be missing, in which case screenRotation stays -1.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        screenRotation = display.getRotation();
      }
    }

    /**
     * Managed dialogs are built once here and refilled in onPrepareDialog on each showDialog.
     * Dialog 2 shows the track info; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate wait shown during a
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
        case 2: {
          LayoutInflater layoutInflater = LayoutInflater.from(this);
          trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

          dialog = new android.support.v7.app.AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  // Closing the info dialog in either way clears showingTrackInfo, so a later
                  // recreation does not reopen it.
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              })
              .create();
          break;
        }

        case 3: {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);          
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling the wait aborts a running lookup and removes the dialog so that a later
              // showDialog(3) builds a new one. With no task, cancelling just closes it.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(3);
              }
            }
          });

          break;
        }

        default:
          dialog = super.onCreateDialog(id);
      }

      return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      // When enabled, Share is pinned to the toolbar with its icon; otherwise it is removed from
      // the menu.
      if (shareMenuEnabled) {
        MenuItem shareMenuItem = menu.findItem(R.id.share);

        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      } else {
        menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for an expandable list. Its reference is stored for start
      // and stop of the animation, and an animation requested before the menu existed is started
      // now.
      if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshAnimationPending) {
          startRefreshAnimation();
        }
      } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
      }
 
      return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();

      // The lookup is cancelled and its item dropped; the service reference is cleared, while
      // unbinding is left to onStop.
      if (trackInfoTask != null) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
      }
      pendingTrackItem = null;

      audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
        case R.id.share:
        {
          String text = "";

          // While the service has something playing, the text is its now-playing text wrapped as
          // "listening to", unless that text is empty or equals R.string.no_track, followed by the
          // current item's URI. Otherwise the playlist's current item is described. An empty
          // result falls back to "listening to" this screen's title.
          if (audioService != null && audioService.hasNowPlaying()) {
            String trackInfo = audioService.getNowPlayingText();
            if (trackInfo != null && trackInfo.length() > 0
                && !trackInfo.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, trackInfo);
            }

            AudioItem selected = audioService.getCurrentItem();
            if (selected != null) {
              if (text.length() > 0) {
                text += " ";
              }

              text += selected.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();

            text = describeItem(currentItem);
          }

          text = text.length() != 0 ? text
              : getString(R.string.listening_to, ActivityUtils.getActivityTitle(this, activityIndex));

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(intent);

          handled = true;
          break;
        }

        case R.id.preferences:
        {
          startActivity(new Intent(this, PodcastPreferences.class));
          handled = true;
          break;
        }

        case R.id.stop:
        {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());

            startService(intent);
          }

          handled = true;
          break;
        }

        case R.id.shuffle_mode_on:
        {
          break;
        }

        case R.id.shuffle_mode_off:
        {
          break;
        }

        // The repeat menu entries pass a null message, so unlike the repeat button they show no
        // toast.
        case R.id.repeat_mode_off:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
          }

          break;
        }

        case R.id.repeat_mode_single:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
          }

          break;
        }

        case R.id.repeat_mode_all: 
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
          }

          break;
        }

        // The scroll position is saved first so that bindAdapter can return to it when the
        // expanded list arrives.
        case R.id.refresh: 
        {
          saveListPosition();
          expandPlaylist();
          getAnalyticsEventName();
          getActivityTitleForAnalytics();

          handled = true;
          break;
        }

        case R.id.goto_current_track: 
        {
          // Opens the episode screen at the current index, clearing screens above it, but only
          // while the service plays this list. The playlist is placed in the manager's cached slot
          // before the start.
          if (playlist != null && audioService != null) {
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();

            if (playlistActive && currentTrack != -1) {
              Intent intent = new Intent(this, Podcast8004_Episode.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.putExtra("TRACK_INDEX", currentTrack);
              Podcast8004_PlaylistManager.setCachedPlaylist(playlist);
              startActivity(intent);
            } else {
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();            
            }
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();            
          }

          handled = true;
          break;
        }
      }

      // Anything this switch did not mark as handled, including the shuffle entries, goes to the
      // superclass.
      return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
      super.onPause();

      // Scroll position, playback state and current index are stored each time the screen leaves
      // the foreground.
      saveListPosition();

      configChangePending = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == 2) {
        // Each of the five sections (artist, album, year, Shoutcast, description) follows one
        // rule: heading, divider line and text are shown when the field is non-empty and set to
        // GONE otherwise. The title alone always shows, falling back to the "no title" text.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleTextView =
              (TextView)trackInfoView.findViewById(R.id.title_text);

          if (titleTextView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleTextView.setText(trackInfoTitle);
            } else {
              titleTextView.setText(getString(R.string.track_has_no_title));
            }
          }

          View line;
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          TextView detailTextView =
              (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (detailTextView != null) {
              detailTextView.setText(trackInfoArtist);
              detailTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (detailTextView != null) {
              detailTextView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          detailTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (detailTextView != null) {
              detailTextView.setText(trackInfoAlbum);
              detailTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (detailTextView != null) {
              detailTextView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          detailTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (detailTextView != null) {
              detailTextView.setText(trackInfoYear);
              detailTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (detailTextView != null) {
              detailTextView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          detailTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (detailTextView != null) {
              detailTextView.setText(trackInfoShoutcast);
              detailTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (detailTextView != null) {
              detailTextView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          detailTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (detailTextView != null) {
              detailTextView.setText(trackInfoDescription);
              detailTextView.setVisibility(View.VISIBLE);

              final ScrollView scrollView =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null) {
                // Scrolling is posted so that it runs after the dialog is laid out, when the
                // description's height is known; the offset is 0 for a new dialog and the saved
                // value after recreation.
                scrollView.post(new Runnable() { 
                  @Override
                  public void run() { 
                    scrollView.scrollTo(0, trackInfoScrollY); 
                  } 
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (detailTextView != null) {
              detailTextView.setVisibility(View.GONE);
            }
          }
        }
      } else if (id == 3) {
        // Starts the lookup for the item chosen in the context menu. Live streams query a
        // Shoutcast status page, and a null answer records the URI in lastBadUri. Other items
        // read audio metadata from an asset descriptor or from the URI.
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.sourceType.isLiveStream()) {
            // Stream URLs that previously returned unusable status pages are not queried again
            if (isNotKnownBad(item.uri)) {
              // The item stays pending while the lookup runs, so that a recreation during the
              // lookup can start it again.
              pendingTrackItem = item;
              ShoutcastInfoTask task = new ShoutcastInfoTask(new Podcast8004_ShoutcastInfoListener(this, item));
              trackInfoTask = task;
              task.execute(new String[] {item.uri});
            } else {
              showTrackInfo(item, PlaylistTrack.empty());
            }
          } else {
            pendingTrackItem = item;
            // The tags fill the info dialog; the playlist gives its title and description.
            MetadataListener listener = new Podcast8004_MetadataListener(this, item);

            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(listener);
              trackInfoTask = task;

              try {
                String trackUrl = item.uri;
                // Asset paths are relative to the playlist's audio folder. For example, folder
                // "audio" and uri "ep1.mp3" open "audio/ep1.mp3". A lookup restored before the
                // playlist has loaded, as after a rotation, takes the folder that this screen's
                // playlists are built with (see expandPlaylist).
                String path = playlist != null ? playlist.audioFolder : "Podcast8004";
                if (path != null && !"".equals(path)) {
                  trackUrl = path + "/" + trackUrl;
                }

                // openFd throws IOException when the asset is missing or stored compressed; the
                // catch then drops the lookup state and posts the fallback for the item.
                AssetFileDescriptor afd = getAssets().openFd(trackUrl);
                task.execute(new AssetFileDescriptor[] {afd});
              } catch (IOException e) {
                e.printStackTrace();

                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Podcast8004_TrackInfoFallback(this, item));
                }
              }
            } else {
              MetadataTask task = new MetadataTask(listener);
              trackInfoTask = task;
              // Non-asset items pass their URI to the metadata task directly.
              task.execute(new String[] {item.uri});
            }
          }
        } else {
          // With no pending item, as when a restored progress dialog outlives its lookup, the
          // progress dialog is dismissed and the failure told.
          if (handler != null) {
            handler.post(new Podcast8004_TrackInfoFailure(this));
          }
        }
      }
    }

    /**
     * True for a non-null URI that differs from lastBadUri. Only one bad URI is remembered: with
     * lastBadUri "a", "a" gives false, "b" true and null false.
     */
    private boolean isNotKnownBad(String uri) {
      return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Needs a bound cache service and a non-empty URI, then checks on disk whether the file at the
     * service's path for that URI exists. CacheSyncTask calls it from its background thread.
     */
    private boolean isFileCached(String uri) {
      return audioCacheService != null && uri != null && uri.length() > 0
          && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      // "Go to current track" is visible only while the service plays this list and the list has a
      // current index.
      MenuItem item = menu.findItem(R.id.goto_current_track);

      if (item != null) {
        if (playlist != null && audioService != null) {
          boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentTrack = playlist.getCurrentIndex();

          if (playlistActive && currentTrack != -1) {
            item.setVisible(true);
          } else {
            item.setVisible(false);
          }
        } else {
          item.setVisible(false);
        }
      }

      return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
      super.onRestart();

      // Only expandable lists act on restart. After an expansion the feed is expanded again; after
      // a save the saved file is reloaded when it is at most 24 * 3600 * 1000 = 86,400,000 ms old.
      // Other statuses leave the list as it is.
      if (playlistExpandable) {
        AdLoader.onActivityRestart();

        PlaylistStatus state = Podcast8004_PlaylistManager.readStatus(this);
        if (state == PlaylistStatus.EXPANDED) {
          expandPlaylist();
        } else if (state == PlaylistStatus.SAVED) {
          loadPlaylist(24 * 3600 * 1000);
        }
      }
    }

    @Override
    protected void onResume() {
      super.onResume();
    }

    /**
     * When the menu item is not created yet, the request is kept in refreshAnimationPending for
     * onCreateOptionsMenu to replay. The same flag is saved across recreation.
     */
    private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshAnimationPending = false;
      } else {
        refreshAnimationPending = true;
      }
    }

    /**
     * The pending flag is cleared even when no menu item exists, so a later onCreateOptionsMenu
     * does not start an animation for work that has finished.
     */
    private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      refreshAnimationPending = false;
    }

    /**
     * The current list is placed in the manager's cached slot, then the SAVE action writes it to
     * "Podcast8004_playlist.json".
     */
    private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.action.SAVE", null,
          this, Podcast8004_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", "Podcast8004_playlist.json");
      Podcast8004_PlaylistManager.setCachedPlaylist(playlist);

      startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is rebuilding the activity; nothing extra is retained.
      configChangePending = true;

      return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The parcelled item lets onPrepareDialog restart the lookup after recreation.
      if (pendingTrackItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

      outState.putString("LastBad7Html", lastBadUri);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog only while it is showing; otherwise no
      // offset is saved and onCreate reads 0.
      if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // Saved so that a refresh animation still pending, the refresh entry and the expandable flag
      // survive recreation.
      outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
      super.onStart();

      // The play mode preference is read again on every start.
      playerType = PodcastPreferences.getPlayMode(this);

      bindAudioService();

      // The cache service is bound once per start; onStop unbinds it and clears both flags.
      if (!cacheServiceBound && !cacheServiceBinding) {
        cacheServiceBinding = true;
        Intent intent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.START",
          null, this, AudioCacheService.class);

        bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only while its field is null; onStop unregisters it and sets
      // the field back to null, so there is one registration per start and stop.
      if (audioCacheReceiver == null) {
        // Cache events: download finished, status changed, already cached, deleted, cache file
        // loaded, cancelled and error.
        IntentFilter intentFilter = new IntentFilter(
            "com.mivorio.dev137436.app344417.AudioCache.broadcast.DOWNLOADED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.STATUS_CHANGE");
        intentFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.ALREADY_IN_CACHE");
        intentFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.DELETED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.LOADED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.CANCELLED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        audioCacheReceiver = new AudioCacheServiceReceiver();
        if (audioCacheReceiver != null) {
            registerReceiver(audioCacheReceiver, intentFilter);
        }
      }

      if (audioServiceReceiver == null) {
        // Playback events from the service; AudioServiceReceiver acts on them only while the
        // service plays this list.
        IntentFilter intentFilter = new IntentFilter(
            "com.mivorio.dev137436.app344417.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, intentFilter);
        }
      }

      if (ringtoneReceiver == null) {
        // Outcome of SetRingtoneService, which setAsRingtone starts.
        IntentFilter intentFilter = new IntentFilter(
            "com.mivorio.dev137436.app344417.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.mivorio.dev137436.app344417.SetRingtoneService.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, intentFilter);
        }
      }

      if (playlistReceiver == null) {
        // Answers to loadPlaylist, savePlaylist and expandPlaylist.
        IntentFilter intentFilter = new IntentFilter(
            "com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, intentFilter);
        }
      }
    }    

    @Override
    protected void onStop() {
      super.onStop();

      // An expandable list is written back to its file on each stop, unless the manager is saving
      // already.
      if (playlistExpandable) {
        if (!Podcast8004_PlaylistManager.isSaving(this)) {
          savePlaylist();
        }
      }

      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
      }

      // A connection still pending is unbound too; onStart binds again.
      if (audioServiceBound || audioServiceBinding) {
        unbindService(audioServiceConnection);
        audioServiceBound = false;
        audioServiceBinding = false;
      }

      // The adapter lets go of the cache service before it is unbound.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheStore(null);
      }

      if (cacheServiceBound || cacheServiceBinding) {
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        cacheServiceBinding = false;
      }

      if (audioCacheReceiver != null) {
        unregisterReceiver(audioCacheReceiver);
        audioCacheReceiver = null;
      }

      if (audioServiceReceiver != null) {
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
        unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
        unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
      }

      // Views are dropped so that setStatusText looks the title view up again after the next
      // start.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
    }

    /**
     * Marks the index as current, then starts the service on it only when the adapter's list has
     * an item there and the service is known. The PLAY intent carries the index and, when the
     * cache holds a saved position of 0 or more, a SEEK_TO extra, so a row saved at 90000 ms
     * resumes there. The service is bound with the same intent when not yet bound.
     */
    private void playTrack(int index) {
      if (playlist != null) {
        playlist.setCurrentIndex(index);
      }

      AudioItem item = null;

      PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
      if (pa != null) {
        if (pa.playlist != null) {
          item = pa.playlist.getItem(index);
        }
      }

      if (item != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);

        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());

        intent.putExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", index);

        if (audioCacheService != null) {
          int position = audioCacheService.getInt(item.uri);
          if (position >= 0) {
            intent.putExtra("com.mivorio.dev137436.app344417.extra.SEEK_TO", position);
          }
        }

        startService(intent);

        // The title view is looked up again at the next status update.
        trackTitleView = null;

        if (!audioServiceBound) {
          audioServiceBinding = true;
          bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
      }
    }

    private void setAsRingtone(int id, int type) {
      // Setting a sound needs mounted external storage, a list, a valid index and an item that is
      // not a live stream; each failing check shows its own toast naming the sound type.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        if (playlist != null) {
          AudioItem item = null;
          if (playlist.isValidIndex(id)) {
            item = playlist.getItem(id);
          }

          if (item != null) {
            if (item.sourceType.isLiveStream()) {
              Toast.makeText(Podcast8004.this,
                  getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                  Toast.LENGTH_LONG)
                  .show();
            } else {
              TelephonyManager tm =
                  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
              // A device without a phone radio cannot take a ringtone, though notification and
              // alarm sounds still work. A missing TelephonyManager counts as having a radio.
              boolean hasPhoneRadio = tm == null
                  || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

              if (!hasPhoneRadio && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Podcast8004.this, R.string.unable_to_set_ringtone_on_wifi,
                   Toast.LENGTH_LONG).show();
              } else {
                // The service gets the item, the playlist's audio folder and the RingtoneManager
                // type.
                Intent intent = new Intent(this,
                    SetRingtoneService.class);

                intent.putExtra("com.mivorio.dev137436.app344417.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev137436.app344417.SetRingtoneService.AUDIO_FOLDER",
                    playlist.audioFolder);
                intent.putExtra("com.mivorio.dev137436.app344417.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
              }
            }
          } else {
            Toast.makeText(Podcast8004.this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Toast.makeText(Podcast8004.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(Podcast8004.this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(type)),
            Toast.LENGTH_LONG)
            .show();
      }
    }

    /**
     * Only the three RingtoneManager types have names; anything else throws
     * IllegalArgumentException. The callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
      String name = "";

      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          name = getString(R.string.ringtone);
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          name = getString(R.string.notification_sound);
          break;
        case RingtoneManager.TYPE_ALARM:
          name = getString(R.string.alarm_sound);
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }

      return name;
    }

    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
      String name = "Podcast";
      return name.toLowerCase() + "_event";
    }

    /**
     * Records the pending sound action and explains the need first. OK opens the system screen for
     * writing settings for this package with request code 50, which onActivityResult handles;
     * cancel, back or any other button clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
      pendingRequestCode = requestCode;
      pendingItemId = itemId;

      String message = getString(R.string.write_settings_permission_request);

      showPermissionDialog(message, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev137436.app344417"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingItemId = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingItemId = -1;
        }
      });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; cancel
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message)
          .setPositiveButton(android.R.string.ok, onClickListener)
          .setNegativeButton(android.R.string.cancel, onClickListener)
          .setOnCancelListener(onCancelListener)
          .create()
          .show();
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so the answer is always true
     * there; from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
    }

    private void saveListPosition() {
      if (layoutManager != null) {
        // -1, meaning no row is fully visible or the list is empty, is stored as 0; bindAdapter
        // scrolls back to the "listIndex" value.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
          index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();

          if (editor != null) {
            editor.putInt("listIndex", index);

            if (playlist != null) {
              editor.putString("playbackState", playlist.playbackState.name());
              editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            // commit writes synchronously, so the values are stored before the method returns.
            editor.commit();
          }
        }
      }
    }

    /** As on the radio, the strip shows Pause while this playlist plays or prepares, else Play. */
    private void updatePlayPauseButtons(AudioService.PlaybackState state) {
      boolean playing = isPlaylistActive() && (state == AudioService.PlaybackState.Playing
          || state == AudioService.PlaybackState.Preparing);
      findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
      findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True only while the service is known and its playlist counts as the same list as this
     * screen's.
     */
    private boolean isPlaylistActive() {
      return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The mode is applied to the service and the list and stored under "REPEAT_MODE" as the enum
     * name in the shared preferences file named after SoundBoardActivity. A single Toast is
     * reused, so quick repeated taps replace its text instead of queueing several toasts; a null
     * or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
        audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
        playlist.repeatMode = mode;
      }

      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app344417.SoundBoardActivity",
          Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putString("REPEAT_MODE", mode.name());
          editor.commit();
        }
      }

      if (message != null && message.length() > 0) {
        if (message != null && message.length() > 0) {
          if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }

          if (toast != null) {
            toast.setText(message);
            toast.show();
          }
        }
      }
    }

	  /**
	   * The text is kept in statusText for the saved state; the title view is looked up lazily
	   * because onStop and playTrack drop it.
	   */
	  private void setStatusText(String text) {
      statusText = text;

      if (trackTitleView == null) {
        trackTitleView = (TextView)findViewById(R.id.track_title);
      }

	    if (trackTitleView != null) {
        trackTitleView.setText(text);
	    }
    }

    /**
     * Negative indexes are ignored. Otherwise the list is placed in the manager's cached slot and
     * the episode screen opens at that index, clearing screens above it, after an interstitial
     * when AdLoader shows one.
     */
    @Override
    public final void onEpisodeSelected(int index) {
      if (index >= 0) {
        Intent intent = new Intent(this,
              Podcast8004_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", index);
        Podcast8004_PlaylistManager.setCachedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
      }
    }

    /**
     * Moves the service onto a new copy of the list while keeping its place. If the service plays
     * a list that is neither equal in content to this screen's old list nor the same as the new
     * one, the service is left alone. Otherwise the current track is the service list's current
     * index when that still holds the service's item; if not, the item is looked up in the new
     * list by item and then by URI. For example, an index of -1 and a URI found at position 5 of
     * the new list give 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
        Playlist active = audioService.getPlaylist();
        if (active != null) {
          Playlist.ensureInitialized();
          if (!active.contentEquals(playlist) && !active.isSamePlaylist(newPlaylist)) {
            return;
          }

          int currentTrack = active.getCurrentIndex();
          if (currentTrack == -1
              || !AudioItem.isSameTrack(active.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              currentTrack = newPlaylist.indexOf(currentItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentTrack = -1;
            }
          }

          // An index that is not valid in the new list is not applied; the playback state is
          // copied from the service either way.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }

          newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // A service with no playlist yet simply receives the new one.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
      }
    }
    
  	/**
  	 * Brings cache entries in line with reality in the background. A downloaded flag is cleared
  	 * when storage is not ready or the file is gone. With the service known, queued items are
  	 * downloaded if auto download is on, items marked playing or streaming that are not the
  	 * service's current item are set to STOPPED, and the current item gets STREAMING, PLAYING or
  	 * PAUSED from the service. The run stops early between items once cancelled.
  	 */
  	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
  		public CacheSyncTask() {
  		}
  		
    	@Override
  		protected final Boolean doInBackground(Void... params)
  		{
      	boolean changed = false;
      	// The list the run started with; a load or an expansion may replace the field meanwhile.
      	final Playlist playlist = Podcast8004.this.playlist;
      	
  			if(playlist != null && audioCacheService != null) {
        	boolean storageReady = CacheSettings.isStorageReady();
        	boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
      		
          if(audioService != null) {
            boolean playlistActive;        		    	
        		
          	playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
          	
        		// When this list is not the one playing, items are compared with
        		// AudioItem.empty(); isCurrentItem is only used together with playlistActive, so
        		// this value does not change the outcome.
        		AudioItem currentItem =
  						playlistActive
  							? audioService.getCurrentItem()
  								: AudioItem.empty();
  						
        		int count = playlist.size();
        		for(int i = 0; i < count && !isCancelled(); i++) {
        			AudioItem item = 
        					playlist.getItem(i);
        			
        			if(item != null) {
        				String uri = item.uri;
        				boolean isCurrentItem = item.isSameTrack(currentItem);
        				if(audioCacheService.isCached(uri)) {
        					CacheItem cachedItem =
        							audioCacheService.getItem(uri);
        					
        					// Drop the downloaded flag when the cached file is no longer available
        					if(cachedItem.downloaded && !(storageReady && isFileCached(uri))) {
                    audioCacheService.putBoolean(uri, false);
          		      changed = true;
        					}
        					
        					CacheItem.Type cacheStatus = 
	      								cachedItem.type;
	      						
      						// Starting a queued download does not mark the result as changed; the
      						// cache service's own broadcasts redraw the rows.
      						if(isAutoDownloadEnabled
      								&& cacheStatus == CacheItem.Type.QUEUED) {
      							if(item.isDownloadable()
      				          && !item.sourceType.isLiveStream()) {
      								audioCacheService.download(item.uri, false, false);
      							}
      						} else if((cacheStatus == CacheItem.Type.PLAYING
      								|| cacheStatus == CacheItem.Type.STREAMING)
  	    							&& !(playlistActive && isCurrentItem)) {
	        					audioCacheService.putType(uri, CacheItem.Type.STOPPED);
  		          		changed |= true;        					        							
      						}
        				}
        					
        				if(playlistActive && isCurrentItem) {
          				if(audioService.isPlaying()) {
          					if(audioService.isStreaming()) {
    		        			audioCacheService.putType(uri, CacheItem.Type.STREAMING);
            				} else {
    		        			audioCacheService.putType(uri, CacheItem.Type.PLAYING);
            				}

          		      changed |= true;
          				} else if(audioService.isPaused()) {
    	        			audioCacheService.putType(uri, CacheItem.Type.PAUSED);
    		          	changed |= true;
          				}
        				}
        			}
        		}
          } else {
        		int count = playlist.size();
        		for(int i = 0; i < count && !isCancelled(); i++) {
        			AudioItem item = 
        					playlist.getItem(i);
        			
        			if(item != null) {
        				String uri = item.uri;
        				if(audioCacheService.isCached(uri)
        				    && audioCacheService.getItem(uri).downloaded
        				    && !(storageReady && isFileCached(uri))) {
                  audioCacheService.putBoolean(uri, false);
            		  changed = true;
        				}
        			}
        		}
          }
  			}
  			
  			return changed;
    	}

    	@Override
    	protected final void onCancelled()
    	{
    	}
    	
    	@Override
    	protected final void onPostExecute(Boolean changed)
    	{
    		// The rows are redrawn only when some entry changed.
    		if(!isCancelled() && changed) {
    			if(recyclerView != null) {
    		  	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		  	if(adapter != null) {
    		  		adapter.notifyDataSetChanged();
    		  	}
    			}      		
    		}
    	}  	  		
    }

    /**
     * Ignores every broadcast while the service plays another list. STATE_CHANGED switches the
     * Play and Pause buttons and redraws the rows; POSITION_CHANGED moves the seek bar and the
     * time label, defaulting to 0; ERROR shows its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (isPlaylistActive()) {
          if ("com.mivorio.dev137436.app344417.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra(
                "com.mivorio.dev137436.app344417.extra.STATE");
            // The state travels as the enum's name and is turned back with valueOf.
            updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state));

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else if ("com.mivorio.dev137436.app344417.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
              int position = intent.getIntExtra(
                "com.mivorio.dev137436.app344417.extra.SEEK_POSITION", 0);

              seekBar.setProgress(position);

              if (currentTimeView == null) {
                currentTimeView = (TextView)findViewById(R.id.time_current);
              }

              if (currentTimeView != null) {
                  currentTimeView.setText(FormatUtils.formatMillis(position));
              }
            }
          } else if ("com.mivorio.dev137436.app344417.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          } else if ("com.mivorio.dev137436.app344417.broadcast.TRACK_CHANGED".equals(action)) {
          } else if ("com.mivorio.dev137436.app344417.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.ERROR_MESSAGE");
            if(message != null) {
              setStatusText(message);
            }
          }
        }
      }
    }

    /**
     * STATUS_CHANGE redraws the rows. DOWNLOADED and ALREADY_IN_CACHE start playback of the
     * downloaded URI when the request asked for autoplay and the URI is in this list. DELETED
     * shows a toast for URIs in this list. LOADED for this screen's cache file runs a new sync.
     * ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev137436.app344417.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.DOWNLOADED".equals(action)
      		|| "com.mivorio.dev137436.app344417.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
          String uri =
            intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");

          if(uri != null && uri.length() > 0) {
            int currentTrackIndex = -1;

            if(playlist != null) {
  	          currentTrackIndex = playlist.indexOfUri(uri);
            }

            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", false);
            // Playback starts even when the service is not bound yet, because the PLAY intent goes
            // to the service directly; bindAudioService then connects so the screen follows it.
            if(currentTrackIndex != -1 && autoPlay) {
	            if(audioService != null) {
		            audioService.setPlaylist(playlist);
	              audioService.playerType = 2;
		            audioService.setAutoPlay(true);
	            }

  						Intent playIntent = new Intent("com.mivorio.dev137436.app344417.audio.action.PLAY", null, Podcast8004.this, AudioService.class);

  						playIntent.putExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", currentTrackIndex);
  						playIntent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 2);
  						startService(playIntent);

  	          bindAudioService();
            }
          }
        } else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.DELETED".equals(action)) {
          String uri =
            intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");

          if(uri != null && uri.length() > 0) {
            int currentTrackIndex = -1;

            if(playlist != null) {
  	          currentTrackIndex = playlist.indexOfUri(uri);
            }

            if(currentTrackIndex != -1) {
              Toast.makeText(Podcast8004.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        } else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.LOADED".equals(action)) {
          String filename =
            intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
          // Other screens' cache files also announce LOADED; only this screen's file triggers a
          // sync.
          if(filename != null && filename.equals("Podcast8004_cache.dat")) {
        	  cacheSyncTask = new CacheSyncTask();
        	  if(cacheSyncTask != null) {
        		  cacheSyncTask.execute();
        	  }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        } else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.ERROR".equals(action)) {
          final String message =
            intent.getStringExtra("com.mivorio.dev137436.app344417.extra.ERROR_MESSAGE");

          if(message != null && message.length() > 0) {
            Toast.makeText(Podcast8004.this, message, Toast.LENGTH_LONG).show();
          }
        }
      }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev137436.app344417.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if("com.mivorio.dev137436.app344417.SetRingtoneService.ERROR".equals(action)) {
        }
      }
    }

    /**
     * LOADED and EXPANDED adopt the manager's cached list, reapply the current repeat and shuffle
     * modes, move the service onto it and rebind the adapter. LOADED writes the list back again,
     * and EXPANDED ends the refresh animation. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING ends the animation with a toast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // Worked out against the old list, before the field is replaced; a service without any
          // playlist counts as active.
          boolean playlistActive = audioService != null
              && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
          // Read before the swap, since getRepeatMode reads the playlist field.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist incoming = Podcast8004_PlaylistManager.getCachedPlaylist();
          if (incoming != null) {
            playlist = incoming;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);

            bindAdapter();
            savePlaylist();

            // The service is handed the new list when it was playing the old one or had none.
            if (playlistActive) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }

            supportInvalidateOptionsMenu();
          }
        } else if ("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // With no saved file within the allowed age, the feed is expanded instead.
          expandPlaylist();
        } else if ("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          boolean playlistActive = audioService != null
              && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist incoming = Podcast8004_PlaylistManager.getCachedPlaylist();
          if (incoming != null) {
            playlist = incoming;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);

            // No save here: the expand request already asked the manager to save after expanding.
            bindAdapter();

            if (playlistActive) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }

            supportInvalidateOptionsMenu();
          }

          stopRefreshAnimation();
        } else if ("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.STATUS");
          if (status != null) {
            // The status arrives as the enum's name; statuses other than ERROR_EXPANDING are
            // ignored.
            PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
            switch (errorStatus) {
              case ERROR_EXPANDING:
              {
                stopRefreshAnimation();
                Toast.makeText(Podcast8004.this, R.string.podcast_feed_not_fetched, Toast.LENGTH_LONG).show();
                break;
              }

              default:
                break;
            }
          }
        }
      }
    }

    /**
     * Places a template list in the manager's cached slot, built with the same asset path, order
     * and episode screen as the fixed list in onCreate, then names the four resource arrays and
     * the file and asks for a save after expanding. The refresh animation starts now and ends on
     * PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.action.EXPAND", null, 
              getApplicationContext(), Podcast8004_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.assetPath = "Podcast8004/podcast_playlist_344417_137436_8004";
      expander.sortOrder = Playlist.SortOrder.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.detailActivityClassName = "com.mivorio.dev137436.app344417.Podcast8004_Episode";
      Podcast8004_PlaylistManager.setCachedPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast8004_track_files);
      intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast8004_track_titles);
      intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast8004_track_descriptions);
      intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast8004_track_types);
      
      intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", "Podcast8004_playlist.json");
      intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, plus the cache
     * service when known, then scrolls to the stored "listIndex". A pending autoplay starts track
     * 0 only when the service is stopped, or paused on a different list, and is cleared either way
     * once the list and the service are both present.
     */
    private void bindAdapter() {
      if (recyclerView != null) {
        if (recyclerView.getAdapter() == null) {
          recyclerView.setAdapter(new PlaylistAdapter(this, Podcast8004.this, Podcast8004.this, 
          		 playlist, audioCacheService));
        } else {
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if(adapter != null) {
            adapter.setPlaylist(playlist);
            if(audioCacheService != null) {
              adapter.setCacheStore(audioCacheService);
            }
          }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
          int index = prefs.getInt("listIndex", 0);

          if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
          }
        }

        if (pendingAutoPlay && playlist != null && audioService != null) {
          boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
            playTrack(0);
          }

          pendingAutoPlay = false;
        }
      }
    }

    /**
     * Binds at most once at a time; the START intent carries player type 2, and
     * audioServiceConnection does the rest once connected.
     */
    private void bindAudioService() {
      if(!audioServiceBound && !audioServiceBinding) {
        audioServiceBinding = true;

        Intent intent = new Intent("com.mivorio.dev137436.app344417.audio.action.START", null, 
              Podcast8004.this, AudioService.class);

        intent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 2);

        bindService(intent, audioServiceConnection,
                  Context.BIND_AUTO_CREATE);
      }
    }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // OFF when there is no list yet.
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  @Override
  protected void onToolbarSwatchReady(int color, int brightness) {
    // A color of -1 is ignored, so the last real color is kept.
    if (color != -1) {
      toolbarColor = color;
    }
  }
}
