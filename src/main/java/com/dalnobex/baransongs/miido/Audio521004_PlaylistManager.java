/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, EXPAND builds a larger
 * playlist from string-array resources, and SAVE writes the current playlist to a private file.
 * Intents are handled one at a time on the worker thread, while CANCEL is caught earlier in
 * onStartCommand on the main thread and flips shared volatile flags that the worker checks. Each
 * step records a PlaylistStatus in memory and in shared preferences, so the static helpers can
 * report progress to other components. Outcomes go to AudioService callbacks and to local
 * broadcasts named from the action prefix, and the static currentPlaylist links a load to later
 * expand and save requests.
 */
package com.dalnobex.baransongs.miido;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521004_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a single service instance. Successful load and expand set it, and
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Replaced on every load and save; onStartCommand and onDestroy mark it cancelled from the main
   * thread.
   */
  private volatile Playlist.FileHandler playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  /**
   * Set only by a CANCEL intent. Nothing here resets it, so every later intent handled by the same
   * service instance sees it.
   */
  private volatile boolean cancelled;
  
  public Audio521004_PlaylistManager() {
    super(Audio521004_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  // Stop loading or expanding the playlist.
  @Override
  public void onDestroy() {
    // Leaves the loader alone while saving, so a write in progress is not marked cancelled.
    if (status != PlaylistStatus.SAVING && playlistLoader != null &&
           (playlistLoader.state == Playlist.FileHandler.State.PENDING ||
            playlistLoader.state == Playlist.FileHandler.State.RUNNING)) playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
    if (playlistExpander != null && 
          (playlistExpander.state == Playlist.Expander.State.PENDING ||
           playlistExpander.state == Playlist.Expander.State.RUNNING)) playlistExpander.cancel();

    super.onDestroy();
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, which applies only when maxAgeMs is
   * above 0.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio521004_PlaylistManager.class);
    intent.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Prefix for actions and broadcasts; without its trailing dot it also names the shared
   * preferences file.
   */
  public static String getActionPrefix() {
    return "com.dalnobex.baransongs.miido.Audio521004.PlaylistManager.";
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the load was cancelled or
   * failed; in the first three cases the status records why. Example: a timestamp 10 seconds old
   * with maxAgeMs 5000 gives STALE, and so does a timestamp in the future, which makes the age
   * negative.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMs) {

    playlistLoader = new Playlist.FileHandler();

    if (playlistLoader != null) {
      try {
        final long nowTime = System.currentTimeMillis();
        playlistLoader.load(this, fileName);
        if (! playlistLoader.isCancelled() && ! (playlistLoader.state == Playlist.FileHandler.State.FAILED)) {
          Playlist locPlaylist;
          final long playlistAge = (nowTime - playlistLoader.timestamp);
          if (maxAgeMs > 0 && (playlistAge < 0 || playlistAge > maxAgeMs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            locPlaylist = new Playlist(playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent decides whether to
            // broadcast it, so a cancel arriving now still leaves the service notified.
            AudioService.onPlaylistLoaded(locPlaylist);
            return locPlaylist;
          }
        }
      } catch (final FileNotFoundException nfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  private void savePlaylist(final Playlist playlist, final String fileName) {
    // A null or empty file name is reported as ERROR_SAVING, and nothing is written.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      playlistLoader = new Playlist.FileHandler(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.state = Playlist.FileHandler.State.RUNNING;

          DataOutputStream dataOS = null;

          try {
            // MODE_PRIVATE writes into the app's private files directory and replaces any existing
            // file of that name.
            dataOS = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            playlistLoader.write(dataOS);
            playlistLoader.state = Playlist.FileHandler.State.FINISHED;
          } catch (final IOException ioe) {
            // Rethrows so the outer catch reports ERROR_SAVING; the finally block still flushes
            // and closes, and an IOException there reaches the same catch.
            playlistLoader.state = Playlist.FileHandler.State.FAILED;
            throw ioe;
          } finally {
            if (dataOS != null) {
              dataOS.flush();
              dataOS.close();
            }
          }

          // Reached only after writing, flushing and closing have all succeeded.
          setStatus(PlaylistStatus.SAVED);
          final Intent intent = new Intent();
          intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(intent);
        } catch (final IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  /**
   * Updates both the field and preferences. commit() writes synchronously, so a getStatus call
   * made right after sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // The preferences name is the action prefix without its final dot, the same name getStatus
    // reads.
    final SharedPreferences preferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", this.status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra carries the current field, so callers set the status before broadcasting.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) intent.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null) intent.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reads the status from preferences rather than from a service instance, so any component can
   * call it while the service is idle or gone. A stored name that is not an enum constant makes
   * valueOf throw.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    // the last status is kept in shared preferences
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Also set by onHandleIntent after a successful load or expansion.
   */
  static void setCurrentPlaylist(final Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  /**
   * This method runs on a background thread, so we don't block the main thread.
   */
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Actions are told apart by exact string match against the prefix; an intent with an unknown
      // action changes nothing.
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        Playlist playlist = null;
        final String fileName = intent.getStringExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.FILENAME");

        // The default of one day applies only when the extra is absent; createLoadIntent always
        // passes 0, which turns off the age check.
        long maxAgeMs = intent.getLongExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else { // attempt to load from local file
          playlist = loadPlaylist(fileName, maxAgeMs);
          // Cancellation is checked after the load. A CANCEL during the read turns the outcome
          // into CANCELLED_LOADING even when a playlist was produced.
          if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
              && (playlistExpander == null || !playlistExpander.isCancelled())) {
            // broadcast loaded playlist if any
            if (playlist != null) {
              final Intent intent2 = new Intent();
              intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              intent2.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.FILENAME", fileName);
              intent2.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(intent2);
            } else {
              final Intent intent2 = new Intent();
              intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
              // tell why nothing loaded.
              intent2.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.STATUS", this.status.name());
              intent2.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.FILENAME", fileName);
              this.broadcastManager.sendBroadcast(intent2);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Local snapshot of the static field, which stays fixed even if setCurrentPlaylist runs
        // while expanding.
        final Playlist currentPlaylist = Audio521004_PlaylistManager.currentPlaylist;

        String playlistId = null;
        int filesResId = 0;
        int titlesResId = 0; String[] titles=null;
        int descriptionsResId = 0; String[] descriptions=null;
        if (currentPlaylist != null) {
          playlistId = currentPlaylist.id;
          filesResId = intent.getIntExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String fileName = intent.getStringExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a non-empty name; a null name passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist = null;
          // A CANCEL received before this intent skips expansion and reports CANCELLED_EXPANDING
          // at once.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          } else if (currentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
                playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                String[] files=null;
              if (playlistExpander != null) {
                // Resource ids default to 0 when their extras are absent.
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // copy the properties of the original playlist to the expander
                  playlistExpander.title = currentPlaylist.title;
                  playlistExpander.category = currentPlaylist.category;
                  playlistExpander.summary = currentPlaylist.summary;
                  playlistExpander.artwork = currentPlaylist.artwork;
                  // addTracks takes the four string arrays together, and the expander it returns
                  // builds the expanded playlist.
                  Playlist.Expander expander = playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                playlist = expander.build(); // returns expanded playlist
              }
            }
          }
          // A cancelled expander is reported as cancelled, even if a playlist was built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final Intent intent2 = new Intent();
              intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              intent2.putExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(intent2);
            }
            // The expanded playlist is already current and broadcast before any save starts, so a
            // failed save does not undo the expansion.
            if (saveAfterExpanding) {
              savePlaylist(playlist, fileName);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Without a loaded current playlist there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = Audio521004_PlaylistManager.currentPlaylist;
        final String fileName = intent.getStringExtra("com.dalnobex.baransongs.miido.PlaylistManager.extra.FILENAME");
        // Saves whatever the static playlist holds; when nothing was loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(playlist, fileName);
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent joins the queue, so CANCEL takes effect at once
   * instead of waiting behind pending intents. The intent is still queued afterwards and then does
   * nothing in onHandleIntent.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
