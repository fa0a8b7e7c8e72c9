package com.ralsator.surahalbaqarahsheikhalijaber;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the row click and long-press listener
 * for both PlaylistAdapter and TrackViewHolder, so a row tap ends in onItemSelected and a
 * long-press ends in populateContextMenu.
 */
public class Audio215164 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateContextMenuListener,
		TrackViewHolder.OnItemClickListener, TrackViewHolder.OnCreateContextMenuListener
{
	/**
	 * These three codes are passed to setSoundWithPermission and requestPermissions and are
	 * switched on again in onRequestPermissionsResult, where each maps to one RingtoneManager
	 * type; they must stay distinct from codes that other code sends to the super implementation.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult recognises the return by this value and then resumes the pending sound
	 * request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Context menu items carry the action in their group id and the playlist index in their item
	 * id; onContextItemSelected decodes both. populateContextMenu adds the track info, ringtone,
	 * notification, alarm and share groups, and the remaining groups are handled whenever a menu
	 * item carries them.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog
	 * id is package-private so other classes in the package can refer to it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final String EVENT_CATEGORY = "Audio";

	/**
	 * File name handed to the playlist manager for load, save and expand requests and for the load
	 * intent built for download-and-play, so all of them read and write the same saved playlist.
	 */
	private static final String SAVED_PLAYLIST = "Audio215164_playlist.json";

	private static boolean initialLaunch = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set by audioConnection when binding completes and cleared in onDestroy; most methods test it
	 * for null because commands issued before the connection arrives are dropped.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cache synchronisation task; onStop cancels it and clears the reference.
	 */
	private CacheStatusTask cacheTask;
	private View trackInfoView;
	/**
	 * The track info dialog's text lives in these fields so that it outlives the dialog:
	 * fillTrackInfo writes them, onPrepareDialog shows them, and onSaveInstanceState and onCreate
	 * carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The context menu sets it, onPrepareDialog starts the
	 * fetch for it, showTrackInfo clears it, and it is saved as a parcelable so that a recreated
	 * activity repeats the fetch.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info fetch. Cancelling the progress dialog or destroying the activity cancels it,
	 * and showTrackInfo clears it once the result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * canFetchStatus returns false for a uri equal to this value, which makes the info dialog skip the
	 * Shoutcast fetch for that stream. The value is kept across recreation.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the resource track list needs expansion by the playlist manager. It decides
	 * between loading and building in onCreate, and it gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * reads it, and it is saved in instance state.
	 */
	private boolean startRefreshWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item and leaves refreshMenuItem null, so
	 * start and stop of the spinner become flag changes only.
	 */
	private boolean needsRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel
	 * listeners clear it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the theme has not yet been resolved; onCreate then asks AppUtils for it, and the
	 * share text passes it to AppUtils.getAppName.
	 */
	int themeId = -1;
	/**
	 * -1 in both fields means no sound request is pending. pendingListIndex holds the playlist
	 * index of the chosen track; setAsSound receives it as listIndex.
	 */
	private int pendingRequestCode = -1;
	private int pendingListIndex = -1;
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindRequested is set as soon as bindService is called, while serviceBound waits for
	 * onServiceConnected. onStop unbinds on bindRequested, so a bind whose connection never
	 * arrived is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Toggled by each blinker tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler() attaches to the looper of the thread that builds the activity, which is the main
	 * thread, so runnables posted from the info callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * consumed by whichever comes first, onServiceConnected or updateAdapter with a bound service,
	 * and is reset to -1 there so it plays only once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries the service instance; the cast assumes that the bound service is
			// an AudioService.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			// Refreshes the controls at once, since anything shown before the connection reflected
			// no service.
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// Three cases: the service holds this same playlist, so we adopt its instance; it
				// holds nothing or an empty list, so we give it ours; or it holds a different
				// non-empty playlist, which is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Take over the service's playlist if it is the same one
					if (playlist.isSameAs(servicePlaylist))
					{
						// Sharing the service's instance means cursor and state changes made by
						// the service appear in the adapter without copying.
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setResumePlayback(isCachingEnabled());

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					// isCachingEnabled returns the constant false, so resume playback is switched
					// off on the service here.
					audioService.setResumePlayback(isCachingEnabled());
				}

				// An explicit track from the intent wins over autoPlayFirst. Both are cleared so
				// that a later reconnection does not restart playback.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// bindRequested stays set, so onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Connecting selects the shared cache file first and then merges this activity's own
			// cache file into it; the two calls keep that order.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio215164_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Losing the cache connection also drops cacheHelper.
			cacheHelper = null;
		}
	};

	/**
	 * used to blink the current time display when paused
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while playback runs. It reposts itself on the seek bar only
	 * while isPlaying is true, so the poll ends by itself on pause or stop, and updatePlaybackUi
	 * or a Playing broadcast starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getCurrentPosition();

					// -1 is the service's "position unknown" value; the label then shows 0:00
					// instead of formatting it.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(formatTime(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}

					return;
				}
			}
		}
	};

	/**
	 * Builds the share sentence for one track. The title is followed by whichever of artist, album
	 * and year exist, in brackets and separated by commas, and remote tracks get their uri
	 * appended. For example, title "T", artist "X", album "Y" and no year give "T (X, Y)". Without
	 * a title the uri alone is used, and the result is wrapped in the listening_to string.
	 */
	private String describeTrack(final AudioItem audioItem)
	{
		String subject = "";

		if (audioItem != null)
		{
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String title = trackTitle + " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
					trackTitle = title;
				}

				// Remote tracks get their uri appended after a space so the recipient can open the
				// stream.
				if (audioItem.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}

					trackTitle += audioItem.uri;
				}

				subject = trackTitle;
			}
			else
			{
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
				{
					subject = audioItem.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, subject);
	}

	/**
	 * listIndex is a playlist index. If the storage permission is already granted, the sound is
	 * set at once and the pending values are cleared; otherwise the work continues in
	 * onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(int requestCode, final int listIndex)
	{
		// The pending pair is stored before anything else because the rationale dialog's OK button
		// and onRequestPermissionsResult read it later, when only the request code is at hand.
		pendingRequestCode = requestCode;
		pendingListIndex = listIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			boolean requestPermission = true;

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				requestPermission = false;

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio215164.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// The user cancelled the request, so don't continue and don't try again...
										pendingRequestCode = -1;
										pendingListIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingListIndex = -1;
							}
						});
			}

			if (requestPermission)
			{
				// no explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission already granted: the request code picks the sound type directly. A code
			// other than the three matches no case and does nothing.
			switch (requestCode)
			{
				case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
				{
					setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				{
					setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				{
					setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingListIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxTrackAgeMillis
	 * as an extra; callers pass 86400000 ms (24 hours) or 0. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxTrackAgeMillis)
	{
		Intent loadIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.action.LOAD",
				null, this, Audio215164_PlaylistManager.class);
		loadIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
		loadIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTrackAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the dialog fields from the item and, when real Shoutcast metadata is present, adds the
	 * current song and a five-line status summary. Artist, album and year are set to empty here,
	 * so after this runs onPrepareDialog hides those three sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
		String shoutcastSummary;

		// The comparison with ShoutcastMetadata.empty() is by reference, so only a metadata object
		// other than that instance counts as a result.
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			String newLine = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, a blank line, then the
			// song; without one it is just the item title.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
			shoutcastSummary = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastSummary = "";
		}

		trackInfoShoutcast = shoutcastSummary;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Entry point for the info callbacks once a fetch has finished. The task and pending item are
	 * cleared at once so a later save does not repeat the fetch, and the dialog work is posted to
	 * the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// of it builds a fresh dialog with a fresh cancel listener.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					// A new result always opens scrolled to the top; only a restored dialog reuses
					// a saved scroll offset.
					trackInfoScrollY = 0;

					// Now create and show the dialog:
					showingTrackInfo = true;
					Audio215164.this.showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary color and SHUFFLE tints the current icon
	 * with the accent color, so the color alone signals the mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the local playlist and the service's playlist, persists it
	 * under PLAYLIST_MODE, and shows the message when one is given; the options menu passes null,
	 * so it stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service reuses our order when its list is empty or has as many items as our
				// order. For example, an order of 10 entries is copied to a service list of 10
				// items, while a service list of 12 items is reshuffled on its own.
				boolean useOurs = false;

				if (playlist != null)
				{
					// reuse our shuffle order if it fits the service's playlist
					if (playlist != null && playlist.shuffleOrder != null &&
							(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
									playlist.shuffleOrder.size() == servicePlaylist.items.size()))
					{
						// The copy keeps a later reshuffle of our playlist from changing the
						// service's order.
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						useOurs = true;
					}
				}

				if (!useOurs)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getPlayerPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode called right after reads the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color, ONE_TRACK switches to the repeat-one
	 * icon, and ONE_TRACK and ALL_TRACKS end tinted with the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, then persists it under
	 * REPEAT_MODE so that getRepeatMode, the indicator and the menu checks agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPlayerPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, so callers switch on the button id; dismissing with
	 * back or outside reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * playing means playback is running, so pause is shown and play hidden. It is forced false unless
	 * the service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise it
	 * checks for the file inside the cache service's directory.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * A null uri cannot be fetched. A uri equal to lastBad7Html is refused, so that stream's
	 * dialog opens with empty Shoutcast data.
	 */
	private boolean canFetchStatus(String uri)
	{
		return uri != null && !uri.equals(lastBad7Html);
	}

	private static String formatTime(int position)
	{
		return TimeFormat.formatMillis(position);
	}

	/**
	 * On Android 6.0 and later, changing system sounds needs the user to grant write-settings on a
	 * system screen. OK opens that screen for this package, and onActivityResult later resumes
	 * through setSoundWithPermission using the pending pair stored here.
	 */
	private void requestWriteSettings(final int requestCode, final int listIndex)
	{
		pendingRequestCode = requestCode;
		pendingListIndex = listIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// The user cancelled the request, so don't continue and don't try again...
								pendingRequestCode = -1;
								pendingListIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingListIndex = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its place. The shown
	 * callers assign the field before calling, so playlist and newPlaylist are the same object
	 * there. A service playing an unrelated playlist returns early and keeps its own.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// validate runs before the playlist is compared or searched.
				newPlaylist.validate();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// keep the player at the same track in the new playlist
					int currentTrack = servicePlaylist.getCurrentIndex();

					// When the service's index still names the item it plays, that index number is
					// reused for the new playlist. Otherwise the playing item is looked up in the
					// new playlist by identity, then by uri, and -1 results when it cannot be
					// found.
					if (currentTrack == -1 || !audioService.getCurrentItem().isSameAs(servicePlaylist.getItem(currentTrack)))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();

						if (nowPlayingItem != null)
						{
							currentTrack = newPlaylist.indexOf(nowPlayingItem);

							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					// An index that is -1 or out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Carries the player state over so the new playlist reports the same playing,
				// paused or stopped state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * One Toast is created and reused, so quick successive messages replace the text instead of
	 * queueing; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 means "not given". The toolbar theme's primary text color is then used,
	 * and if there is no toolbar theme accentColor keeps its previous value. The secondary color
	 * comes from the toolbar theme and falls back to the accent. Buttons, times and title get the
	 * accent; the shuffle and repeat indicators get the secondary color.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			// Use the toolbar theme's text color if it's not specified
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemeWrapper(this, toolbarThemeId));
				accentColor = textColor;
			}
		}
		else
		{
			accentColor = textColor;
		}

		secondaryColor = accentColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemeWrapper(this, toolbarThemeId), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)	{ textView.setTextColor(accentColor); }

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)	{ textView.setTextColor(accentColor); }

		ImageView imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)	{ textView.setTextColor(accentColor); }
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, the
	 * track not a live stream, and telephony present when a ringtone is wanted. Each failure shows
	 * its own toast. On success the work is handed to SetRingtoneService with the item, the
	 * playlist's audio folder and the RingtoneManager type.
	 */
	private void setAsSound(int listIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Starts playback of one row. It moves the local cursor, fetches the item through the adapter,
	 * so the index must be valid for the adapter, and pushes the playlist to the service before
	 * sending the play intent with TRACK_INDEX. Without a bound service it binds using the same
	 * intent; otherwise it refreshes the controls at once.
	 */
	private void playTrack(int listIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(listIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(listIndex) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TRACK_INDEX", listIndex);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi's null check true, so the next
			// refresh writes the service's now-playing text into the title.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	/**
	 * Maps the three RingtoneManager types used here to their display names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * statusText mirrors the last title shown; it is saved in instance state and compared with the
	 * no_track string to decide whether a title needs replacing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to expand the resource track list. The playlist settings travel
	 * through the manager's static current playlist and the track data as resource array ids, the
	 * result is saved after expanding, and the refresh spinner starts. PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast stops the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio215164_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio215164/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio215164_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.FILES_RES_ID", R.array.Audio215164_track_files);
		intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio215164_track_titles);
		intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio215164_track_descriptions);
		intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio215164_track_types);
		intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
		intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist into it after that, restores the
	 * saved scroll position, and runs pending auto-play once a service is bound.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so auto-play happens when the service is stopped, or
				// paused on a different playlist; playback in progress is not interrupted.
				// autoPlayTrack is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * The file name does not contain this class's name, unlike the getPreferences file used for
	 * list state, so any code opening the same name shares the saved shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.ralsator.surahalbaqarahsheikhalijaber.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns OFF rather than null when nothing is stored, so the playlist and
	 * service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; the
	 * stored value comes from setRepeatMode, which writes name().
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences settings = getPlayerPreferences();

		return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences settings = getPlayerPreferences();

		return settings != null
				? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListState; the default 0 scrolls to the
	 * top.
	 */
	private void restoreListIndex()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the scroll position in this activity's private preferences and, when a playlist
	 * exists, its player state and current index. findFirstCompletelyVisibleItemPosition returns
	 * -1 when no row is fully visible, as with an empty list, and that case is stored as 0.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The seek bar reference is found lazily; resetting also writes 0:00 to the current time.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * The gate for most playback UI: true only when a bound service exists and its playlist
	 * isSameAs ours.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 there is no user-granted write-settings switch, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
	 * manager counts as a phone. Ringtone actions depend on this.
	 */
	private boolean hasTelephony()
	{
		boolean retval = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			retval = false;
		}

		return retval;
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the menu is inflated, startRefreshWhenReady records the request and onCreateOptionsMenu
	 * starts the animation; once it has started, the flag is cleared.
	 */
	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view is what shows the spinner; the flag then
		// records that nothing is waiting.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startRefreshWhenReady = false;
		}
		else
		{
			// start it once the menu item exists
			startRefreshWhenReady = true;
		}
	}

	/**
	 * Collapsing the action view ends the spinner, and clearing the flag stops onCreateOptionsMenu
	 * from restarting it.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startRefreshWhenReady = false;
	}

	/**
	 * Rebuilds the controls from the service. When this playlist is playing it enables seeking,
	 * sets the seek range to the track duration, fills the title if none is shown, sets both times
	 * and restarts the poller while playing. Otherwise it disables seeking, resets times and
	 * title, stops blinking and redraws the rows.
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
		{
			return;
		}

		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);

			// Before the service is prepared, duration and position have no meaning, so only the
			// progress is reset.
			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());

				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				String positionLabel;

				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					positionLabel = TimeFormat.formatMillis(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
					positionLabel = "0:00";
				}

				setCurrentTimeText(positionLabel);

				int duration = audioService.getDuration();

				setTotalTimeText(duration != -1 ? TimeFormat.formatMillis(duration) : "0:00");

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// A fresh listener is installed on each refresh. It seeks only for user drags while
			// this playlist plays, and it updates the time label even when no seek is sent.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(formatTime(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// We're not playing this playlist, so reset everything
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The save intent carries only the file name; the playlist itself reaches the manager through
	 * its static setCurrentPlaylist, which must be called before the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.action.SAVE",
				null, this, Audio215164_PlaylistManager.class);
		saveIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
		Audio215164_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Reads the effective modes, preferences first, and repaints both indicators.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView's -1 for "no position", are ignored.
	 */
	@Override
	public void onItemSelected(int listIndex)
	{
		if (listIndex < 0)
		{
			return;
		}

		playTrack(listIndex);
	}

	/**
	 * The header uses the track title when the item exists, and only then is the track info entry
	 * added. Each action carries the row index as its item id for onContextItemSelected. The
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int listIndex)
	{
		if (playlist != null && playlist.isValidIndex(listIndex))
		{
			AudioItem item = playlist.getItem(listIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio215164_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_CATEGORY;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The "material" key is passed to the shared navigation checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * When the write-settings screen returns, a grant resumes the pending sound request through
	 * the storage permission step; a refusal drops the pending pair.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingListIndex != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingListIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingListIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play and pause always go to the service, and prev and next go
	 * to it only when it plays this playlist. Without the service those two move the local cursor
	 * and redraw the rows, so the highlighted track changes without sound.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;

						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Without a playlist, track 0 is requested.
						playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYER_TYPE", 0);
						startService(playIntent);
					}

					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					// Toggles between the two shuffle modes, each with a toast.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				}

				case R.id.indicator_repeat:
				{
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
					// the new mode.
					Playlist.RepeatMode repeatMode = getRepeatMode();

					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}

					break;
				}
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the playlist index. Item id -1 and
	 * unknown groups go to the superclass. Handled actions return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);

				if (audioItem != null)
				{
					// The fetch itself starts in onPrepareDialog for the progress dialog, which
					// reads pendingInfoItem, so the field must be set before showDialog.
					pendingInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId)
		{
			// Setting a sound takes up to two grants in order: write-settings first, through
			// requestWriteSettings and onActivityResult, then storage permission through
			// setSoundWithPermission, which finally calls setAsSound.
			case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
					}
					else
					{
						requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
					}
					else
					{
						requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SHARE:
			{
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							// describeTrack already wraps the text in the listening_to string; the
							// app name is used when the subject is empty.
							String subject = describeTrack(audioItem);

							// Finally, if we don't have the status, set default text
							if (subject.length() == 0)
							{
								subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					// Only downloadable, non-live items are downloaded; other items fall through
					// without feedback.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise be matched to
						// one existing PendingIntent, mixing up tracks.
						int pendingIntentId = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// intent that plays the track once the download is complete
						Intent playIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYLIST_MANAGER_PREFIX", Audio215164_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TITLE", title);
						}

						// The play intent also carries a PendingIntent that reloads the saved
						// playlist, handed to the service with the playlist id and manager prefix.
						Intent loadIntent = Audio215164_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST);
						playIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent intentToPlayIfDownloadComplete = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

						if (intentToPlayIfDownloadComplete != null)
						{
							// A bound cache service takes the request directly; otherwise an
							// explicit DOWNLOAD intent starts AudioCacheService with the same
							// auto-play PendingIntent.
							if (cacheService != null)
							{
								cacheService.downloadAudio(audioItem.uri, false, true, intentToPlayIfDownloadComplete);
							}
							else
							{
								Intent downloadIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.AUTOPLAY_INTENT", intentToPlayIfDownloadComplete);
								startService(downloadIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Plain download without auto-play, by direct call when the cache service
						// is bound, or by intent otherwise.
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.downloadAudio(audioItem.uri, false);
						}
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_NOW:
			{
				playTrack(itemId);
				break;
			}

			case CONTEXT_MENU_GROUP_PAUSE:
			{
				// Pause and stop act only when the service plays this playlist and the row is its
				// current track; the resume flag is cleared first.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
				{
					audioService.errorCount = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case CONTEXT_MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
				{
					audioService.errorCount = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case CONTEXT_MENU_GROUP_RESET_POSITION:
			{
				if (audioService != null && playlist != null)
				{
					boolean refreshList = false;

					// For the current track the player seeks to 0 and the cached progress is
					// reset. For other tracks only the cached progress is reset, which needs the
					// cache service. The rows are redrawn after either change.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
					{
						audioService.errorCount = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}

						refreshList = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
						refreshList = true;
					}

					if (refreshList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_DELETE_CACHE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						// Deleting cached audio goes through a DELETE intent when the cache
						// service is not bound.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCached(audioItem.uri);
						}
					}
				}

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the controls and list, restores saved dialog and refresh state, reads the auto-play
	 * request, and chooses where the playlist comes from. If the manager is idle, an expandable
	 * list is loaded from the saved file and a plain list is built from the resource arrays and
	 * shown at once. If the manager is busy, the code waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio215164_activity_title);

		// The music controls live in a ViewStub. NO_ID keeps the inflated layout's own id, and a
		// failed inflate hides the stub.
		ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);

		if (placeholder != null)
		{
			placeholder.setLayoutResource(R.layout.music_controls);
			placeholder.setInflatedId(View.NO_ID);

			if (placeholder.inflate() == null)
			{
				placeholder.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its size, which
		// skips relayout of the list itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = AppUtils.getThemeId(this);
		}

		boolean trackInfoRequested;

		if (savedInstanceState != null)
		{
			// A saved pending item means a fetch was under way, so it counts as a track info
			// request and later makes the playlist load skip the age limit.
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingInfoItem != null)
			{
				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoRequested = false;
		}

		Intent intent = getIntent();

		// A recreated activity has consumed the request already.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Auto-playing the first track is off for this screen; only an explicit AutoPlayTrack
		// starts playback.
		autoPlayFirst = false;

		if (!Audio215164_PlaylistManager.isLoading(this))
		{
			// Expandable lists need the manager service, so needsRefreshAction is set and a
			// refresh item will appear in the menu.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio215164_track_types, R.array.Audio215164_track_files);

			if (playlistExpandable)
			{
				needsRefreshAction = true;

				// reload immediately when restoring track info, else accept a playlist up to a day old
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the saved modes and shown through updateAdapter.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio215164/playlist_0";
				Playlist.Builder tracksBuilder = builder.loadTracks(this, R.array.Audio215164_track_files, R.array.Audio215164_track_titles,
						R.array.Audio215164_track_descriptions, R.array.Audio215164_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a first launch decides expandability here; a recreated activity already
				// restored the flags from its saved state.
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio215164_track_types, R.array.Audio215164_track_files);
			}

			// startRefreshWhenReady may have been cleared before recreation, so a running expansion
			// restarts the spinner here.
			if (Audio215164_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set the volume keys to control the stream volume by default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// remember the display rotation for this activity
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme colors until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. The progress
	 * dialog's cancel listener stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling with no task running leaves the dialog as it is.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The share item is pinned to the action bar with an icon. The refresh item is kept only when
	 * needsRefreshAction is set, and a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needsRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startRefreshWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch. onSaveInstanceState normally runs before this, so clearing
	 * pendingInfoItem here does not lose the saved copy.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handled items return true. The shuffle items return false even after acting, so they also
	 * reach super.onOptionsItemSelected, as do unknown ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so updateAdapter can restore it
				// when the expanded list arrives.
				saveListState();
				expandPlaylist();
				retval = true;
				break;
			}

			// The three repeat items act only with a playlist present; without one they fall
			// through to the superclass.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
					break;
				}

				retval = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
					break;
				}

				retval = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
					break;
				}

				retval = false;
				break;
			}

			case R.id.share:
			{
				String subject = "";

				// Share text comes from the service's now-playing text plus a remote uri when the
				// service is prepared, otherwise from describeTrack on the local current track,
				// and finally from the app name.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						subject = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (subject.length() > 0)
						{
							subject += " ";
						}

						subject += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					subject = describeTrack(playlist.getCurrentItem());
				}

				// Finally, if we don't have the status, set default text
				if (subject.length() == 0)
				{
					subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);

				retval = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retval = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retval = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				retval = true;
				break;
			}

			default:
			{
				retval = false;
				break;
			}
		}

		return retval || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of the five sections is shown only when its text is non-empty,
	 * otherwise its heading, rule and text are hidden. For the progress dialog, it starts the
	 * fetch that fits the pending item, and each branch returns once a task or result is under
	 * way.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleView != null)
					{
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)	{ artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null)	{ artistLine.setVisibility(View.VISIBLE); }
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)	{ artistHeading.setVisibility(View.GONE); }
						if (artistLine != null)	{ artistLine.setVisibility(View.GONE); }
						if (artistView != null)	{ artistView.setVisibility(View.GONE); }
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)	{ albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null)	{ albumLine.setVisibility(View.VISIBLE); }
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)	{ albumHeading.setVisibility(View.GONE); }
						if (albumLine != null)	{ albumLine.setVisibility(View.GONE); }
						if (albumView != null)	{ albumView.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)	{ yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null)	{ yearLine.setVisibility(View.VISIBLE); }
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)	{ yearHeading.setVisibility(View.GONE); }
						if (yearLine != null)	{ yearLine.setVisibility(View.GONE); }
						if (yearView != null)	{ yearView.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)	{ shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null)	{ shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)	{ shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null)	{ shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastView != null)	{ shoutcastView.setVisibility(View.GONE); }
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)	{ descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null)	{ descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// restore the saved scroll position
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)	{ descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null)	{ descriptionLine.setVisibility(View.GONE); }
						if (descriptionView != null)	{ descriptionView.setVisibility(View.GONE); }
					}
				}

				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingInfoItem;

				if (item != null)
				{
					// Live streams get Shoutcast status data unless this uri failed before, in
					// which case the dialog opens with the empty metadata object.
					if (item.type.isLiveStream())
					{
						if (canFetchStatus(item.uri))
						{
							pendingInfoItem = item;
							ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoCallback(this, item));
							infoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}

						// this stream's status page has failed once already
						showTrackInfo(item, ShoutcastMetadata.empty());
						return;
					}

					pendingInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);

					// Bundled tracks are opened from assets under the playlist's audio folder. For
					// example, folder "audio" and uri "t1.mp3" give "audio/t1.mp3", and an empty
					// or null folder uses the uri alone. openFd throws for assets stored
					// compressed, which lands in the catch.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;

						try
						{
							String uri = item.uri;
							String folder = playlist.audioFolder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;

							if (handler != null)
							{
								// On failure the pending state is cleared and an error runnable is
								// posted instead of the info dialog.
								handler.post(new AssetErrorRunnable(this, item));
							}

							return;
						}
					}

					// Tracks that are neither live nor bundled assets are read by StreamInfoTask
					// from their uri.
					StreamInfoTask task = new StreamInfoTask(callback);
					infoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// Without a pending item, as when the dialog is re-prepared after the fetch
				// completed, a no-track runnable is posted.
				if (handler != null)
				{
					handler.post(new NoTrackSelectedRunnable(this));
				}

				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes every time the
	 * menu opens; any repeat mode other than the two named ones checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Toggle the shuffle mode checkbox
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null)
		{
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

			if (repeatModeMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int checkedId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = repeatModeMenu.findItem(checkedId);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * pendingListIndex supplies the track index, because the permission result carries only the
	 * request code. The pending values are cleared on every outcome: denial, an empty grantResults
	 * from an interrupted request, and unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// grantResults may be empty when the request was interrupted, so its length is
				// checked before reading the first entry.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingListIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingListIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingListIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingListIndex = -1;
	}

	/**
	 * Returning to a stopped activity refreshes an expandable playlist: a manager status of
	 * EXPANDED re-expands it, SAVED reloads the saved file if it is at most a day old, and other
	 * statuses leave it alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();
			LoadStatus status = Audio215164_PlaylistManager.getStatus(this);

			if (status == LoadStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == LoadStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, status and refresh state that onCreate reads back. The info dialog's
	 * scroll offset is read from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service with a START intent unless a bind is already pending or done,
	 * registers the three local receivers, and refreshes the controls. Each receiver is registered
	 * only when its field is null, so a repeated onStart does not register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.STATE_CHANGED");
			filter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.ERROR");
			// add CATEGORY_DEFAULT so it can receive implicit intents
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.SetRingtoneService.ERROR");
			// add CATEGORY_DEFAULT so it can receive implicit intents
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.ERROR");
			// add CATEGORY_DEFAULT so it can receive implicit intents
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the connection arrives, this shows the reset, not-playing state.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds, unregisters the receivers, and forgets cached views so they are looked up again
	 * after restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio215164_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (bindRequested)
		{
			// Unbinding with bindRequested rather than serviceBound also releases a bind whose
			// connection never arrived.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// This also clears startRefreshWhenReady, which onCreate compensates for by checking
		// isExpanding.
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 means the swatch has no background color, so only the text colors are
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.ralsator.surahalbaqarahsheikhalijaber.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ralsator.surahalbaqarahsheikhalijaber.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * field, keeps the saved shuffle and repeat modes, is synchronised to the service and shown. A
	 * failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean pushToService = true;

			if ("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service gets the playlist directly only if it exists and holds nothing or
				// the same playlist as the old field; the test runs before the field is replaced.
				// A null service also sets the flag false, which keeps the later setPlaylist call
				// from running without a service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					pushToService = false;
				}

				// Modes are read before the field changes, so the stored preferences, not the
				// loaded file, decide the modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio215164_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateModeIndicators();
					// A freshly loaded playlist is saved back at once; the expanded branch does
					// not save, since its request asked the manager to save after expanding.
					savePlaylist();

					if (pushToService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}

				return;
			}

			if ("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// show the refresh indicator and expand the playlist
				expandPlaylist();
				return;
			}

			// Same handling as a load, without the save, and the refresh spinner is stopped
			// whether or not a playlist arrived.
			if ("com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					pushToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio215164_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateModeIndicators();

					if (pushToService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			if (!"com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The error's STATUS extra names a LoadStatus. Only ERROR_EXPANDING triggers an
				// action, stopping the spinner, and other statuses are ignored.
				String statusName = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// valueOf throws on a name that is not a LoadStatus.
					LoadStatus status = LoadStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Follows the audio service's broadcasts, but only while the service plays this playlist, so
	 * events for another playlist leave this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// react only to intents for the current playlist
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.STATE");
				intent.getIntExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState; Enum.valueOf throws on null or
				// unknown names.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows pause and a zeroed position. Stopped clears the title unless
					// it already shows no_track. Playing refreshes all controls. Paused shows play
					// and starts the blinking time. Each state then redraws the rows.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A position broadcast without the extra moves the seek bar to 0.
					int seekPos = intent.getIntExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(formatTime(seekPos));
					return;
				}

				return;
			}

			if ("com.ralsator.surahalbaqarahsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.NOW_PLAYING_TEXT");

				// An empty now-playing text becomes the no_track string. A non-empty one is
				// blanked while the service is stopped and a track title is showing, which matches
				// what the Stopped case does to the title.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
				return;
			}

			if (!"com.ralsator.surahalbaqarahsheikhalijaber.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ralsator.surahalbaqarahsheikhalijaber.broadcast.ERROR".equals(action))
			{
				// An error message, when present, replaces the track title.
				String message = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the files on disk and the player.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = playlist;
			boolean changed = false;

			if (currentPlaylist != null && cacheService != null)
			{
				boolean storageReadable = StorageState.isReadable();
				boolean storageWritable = StorageState.isWritable();

				if (audioService != null)
				{
					// The current item comes from the service only when it plays this playlist;
					// otherwise AudioItem.empty() stands in, which the loop compares against.
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);

								// A downloaded entry whose file is gone or unreadable is unlocked.
								// An entry marked DOWNLOADED but not flagged is locked if its file
								// exists and reset to NONE if not; for example, a DOWNLOADED entry
								// with its file present becomes locked.
								if (cacheItem.downloaded)
								{
									if (!(storageReadable && cachedFileExists(cacheItem.fileName)))
									{
										cacheService.setLocked(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageReadable && cachedFileExists(cacheItem.fileName))
									{
										cacheService.setLocked(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued entries start downloading once storage is writable.
								// Entries still marked PLAYING or STREAMING that are no longer the
								// service's current track are set to STOPPED.
								if (storageWritable && status == CacheItem.CacheStatus.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										cacheService.downloadAudio(audioItem.uri, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playingThisPlaylist || !isCurrent))
								{
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current track's entry takes the player's status: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped player leaves
							// the entry unchanged through continue.
							if (playingThisPlaylist && isCurrent)
							{
								CacheItem.CacheStatus playerStatus;

								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										playerStatus = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										playerStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}

									playerStatus = CacheItem.CacheStatus.PAUSED;
								}

								cacheService.setStatus(uri, playerStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file-presence checks run; an entry whose
					// file is present and readable, or that is neither downloaded nor DOWNLOADED,
					// is skipped without counting as a change.
					int count = playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									if (storageReadable && cachedFileExists(cacheItem.fileName))
									{
										continue;
									}

									cacheService.setLocked(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if (storageReadable && cachedFileExists(cacheItem.fileName))
									{
										cacheService.setLocked(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean produced by doInBackground.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
