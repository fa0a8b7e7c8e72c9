/*
 * Runs playlist work on one background worker fed by a queue of intents. It loads a playlist file,
 * adds tracks from string-array resources to the loaded playlist (expanding it), and saves a
 * playlist back to a file, reporting each outcome through local broadcasts. Each step records a
 * LoadStatus both in a volatile field and in private SharedPreferences, so the static checks such
 * as isLoadingOrExpanding work from any component without a service instance. The playlist from
 * the last successful load or expand is held in a static field that expand and save read, so a
 * load has to succeed first. Cancellation comes through onStartCommand, which flags the instance
 * and cancels the live loader or expander while the worker is busy.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27135_PlaylistManager extends IntentService
{
	
	static final String ACTION_PREFIX          = "com.ralsator.surahalbaqarahsheikhalijaber.Podcast27135.PlaylistManager.";
	static final String ACTION_LOAD            = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND          = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE            = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PREFIX       = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR        = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PREFIX         = "com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.";
	static final String EXTRA_FILENAME         = EXTRA_PREFIX+"extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID      = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX+"extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS         = EXTRA_PREFIX +"extra.STATUS";
	public static final String STATUS_KEY     = "STATUS";
	public static final String PREFERENCES_FILE_NAME  = "com.ralsator.surahalbaqarahsheikhalijaber.Podcast27135.PlaylistManager";
	
	/**
	 * Shared by all instances. The two broadcast helpers and setLoadedPlaylist replace it, and the
	 * helpers do so just before broadcasting.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Mirrors the persisted status. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set to true only in onStartCommand for a CANCEL intent, and read by the worker between
	 * steps.
	 */
	private volatile boolean cancelled;
	/**
	 * The current job's loader and expander are kept in fields so that onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Podcast27135_PlaylistManager()
	{
		super("Podcast27135_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
	 * used however old it is.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27135_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns null when the file is stale, missing or unreadable, leaving STALE, NOT_FOUND or
	 * ERROR_LOADING in status. A cancelled or failed read also returns null, but without changing
	 * the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec)
	{
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile == null)
		{
			return playlist;
		}
		try
		{
			long last_modified = 0;
			long now = System.currentTimeMillis();
			this.playlistFile.read(this, filename);
			if (this.playlistFile.isCancelled() || this.playlistFile.isFailed())
			{
				return playlist;
			}
			last_modified = this.playlistFile.timestamp;
			// A negative age means the stored timestamp is later than now. Example: with
			// maxAgeMillisec 86,400,000, a file written 90,000,000 ms ago is STALE and one written
			// 3,600,000 ms ago is loaded.
			long age_millisec = (now - last_modified);
			boolean load_playlist = true;
			if (maxAgeMillisec > 0  &&  (age_millisec < 0 || age_millisec > maxAgeMillisec))
			{
				this.setStatus(LoadStatus.STALE);
				load_playlist = false;
			}
			if (load_playlist)
			{
				playlist = this.playlistFile.toPlaylist(this);
				// FRESH is stored and AudioService is notified before onHandleIntent sends the
				// loaded broadcast.
				this.setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			this.setStatus(LoadStatus.NOT_FOUND);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			this.setStatus(LoadStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				status = LoadStatus.valueOf( prefs.getString(STATUS_KEY, status.name()) );
			}
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	static void setLoadedPlaylist(Playlist newPlaylist)
	{
		Podcast27135_PlaylistManager.loadedPlaylist = newPlaylist;
	}
	/**
	 * A null playlist, a null or empty filename, or an IOException from write all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null  &&  filename != null  &&  ! "".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.write(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus( LoadStatus.ERROR_SAVING );
		broadcastError(filename, null);
	}
	/**
	 * Every status change goes through here, so the field and the stored copy are updated
	 * together. Other components see only the stored copy.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		persistStatus( Podcast27135_PlaylistManager.STATUS_KEY, status );
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void persistStatus(String key, LoadStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is on disk before the worker's
				// next step or broadcast.
				editor.commit();
			}
		}
	}
	/**
	 * Callers set the failure status first, because the broadcast carries the current status name
	 * as EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	/**
	 * These checks read the persisted status, not an instance field, so any component can call
	 * them.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return ( Podcast27135_PlaylistManager.readStatus(context) == LoadStatus.EXPANDING );
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		LoadStatus currentStatus = Podcast27135_PlaylistManager.readStatus(context);
		return (currentStatus == LoadStatus.LOADING || currentStatus == LoadStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		LoadStatus currentStatus = Podcast27135_PlaylistManager.readStatus(context);
		return (currentStatus == LoadStatus.SAVING || currentStatus == LoadStatus.EXPANDING);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// Marks a read or write in progress as cancelled, except while SAVING, so that a write is
		// left to finish.
		if (status != LoadStatus.SAVING  &&  playlistFile != null)
		{
			if (playlistFile.isReading() || playlistFile.isWriting())
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is checked, so even a request rejected below
			// leaves a status behind.
			setStatus(LoadStatus.LOADING);
			String filename    = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age: one day
			long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null  || "".equals(filename))
			{
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
			// Checked after loadPlaylist because a CANCEL handled on the main thread may arrive
			// during the read. The expander clause applies when an earlier EXPAND on this instance
			// was cancelled.
			if (this.cancelled  ||
					(this.playlistFile != null && this.playlistFile.isCancelled())  ||  
					(this.expander     != null && this.expander.isCancelled())       )
			{
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				sendPlaylistLoadedBroadcast(filename, playlist);
			}
			else
			{
				// A null playlist without cancellation can mean stale, missing or unreadable, and
				// EXTRA_STATUS tells receivers which status was last set.
				Intent intentPlaylistNotLoaded = new Intent();
				intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
				intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(LoadStatus.EXPANDING);
			// Expansion works on the static playlist, so without a prior load or expand it reports
			// ERROR_EXPANDING with no id.
			Playlist loaded_playlist = Podcast27135_PlaylistManager.getLoadedPlaylist();
			String playlistId = null;
			if (loaded_playlist != null)
			{
				playlistId = loaded_playlist.id;
			}
			else
			{
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist expandedplaylist = null;
			// Each id must name a string-array resource, because all four are passed to
			// getStringArray below.
			int files_array_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_array_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_array_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_array_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save_after_expanding = false;
			// A null filename also passes this test, so saving can be requested without a name;
			// savePlaylist then reports ERROR_SAVING.
			if (! "".equals(filename) )
			{
				save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (this.cancelled)
			{
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, loaded_playlist.id);
				return;
			}
			else if (loaded_playlist != null  &&  getResources() != null)
			{
				this.expander = new Playlist.PlaylistExpander(loaded_playlist.id, loaded_playlist.title);
				if (this.expander != null)
				{
					Resources res = getResources();
					String[] files        = res.getStringArray(files_array_id);
					String[] titles       = res.getStringArray(titles_array_id);
					String[] descriptions = res.getStringArray(descriptions_array_id);
					String[] track_types  = res.getStringArray(track_types_array_id);
					
					// Artist, album, link and cover are copied from the loaded playlist so the
					// expanded one keeps them. Id and title go through the constructor.
					this.expander.artist=loaded_playlist.artist;
					this.expander.album=loaded_playlist.album;
					this.expander.link=loaded_playlist.link;

					this.expander.cover = loaded_playlist.cover;
				
					expandedplaylist = (expander.addTracks(files, titles, descriptions, track_types)).build();
				}
			}
			// A CANCEL that arrives during addTracks or build wins over a playlist that has
			// already been built.
			if (this.expander != null && this.expander.isCancelled())
			{
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (expandedplaylist != null)
			{
				setStatus(LoadStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedplaylist);
			}
			else
			{
				this.setStatus( LoadStatus.ERROR_EXPANDING );
				broadcastError(null, playlistId);
				return;
			}
			// The expanded broadcast goes out before saving, so listeners get the playlist even if
			// the save then fails.
			sendPlaylistExpandedBroadcast(filename, expandedplaylist);
			if (save_after_expanding)
			{
				savePlaylist(expandedplaylist, filename);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever the static field holds, which after an expand is the expanded
			// playlist.
			setStatus(LoadStatus.SAVING);
			Playlist playlist = Podcast27135_PlaylistManager.getLoadedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService runs queued intents on one worker thread, so a CANCEL handled in
		// onHandleIntent would wait behind the job it should stop. It is acted on here on the main
		// thread instead, and stopSelf leads to onDestroy.
		if (intent != null  &&  ACTION_CANCEL.equals( intent.getAction() ) )
		{
			this.cancelled = true;
			if (this.playlistFile != null)
			{
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * The static playlist is replaced before broadcasting, so a receiver calling getLoadedPlaylist
	 * gets this one.
	 */
	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intentPlaylistLoaded = new Intent();
			intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
			intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			Podcast27135_PlaylistManager.setLoadedPlaylist(playlist);
			intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
			intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intentPlaylistLoaded);
		}
	}
	/**
	 * Also replaces the static playlist first, and the intent carries only the playlist id.
	 */
	private void sendPlaylistExpandedBroadcast(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Podcast27135_PlaylistManager.setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
}
