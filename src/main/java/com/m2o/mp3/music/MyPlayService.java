/*
 * Runs music playback as a background Android service. onStartCommand calls playSong, which takes
 * the playlist's loading song and either asks VK's audio.getById for its stream URL or hands a
 * known URL to a fresh player that prepares asynchronously. onPrepared turns the loading position
 * into the playing position, starts playback, posts a foreground notification and broadcasts the
 * result; onCompletion and onError move on through nextSong. The static activePlaylist, the
 * shuffle flag and CurrentState are shared by all these paths, and a one-second handler tick
 * broadcasts position and duration to the UI.
 */
package com.m2o.mp3.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.m2o.mp3.music.model.Song;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class MyPlayService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Only the call listener sets Paused_PhoneCall, and only that state is resumed when the call
	 * ends; nextSong also sets Paused_User when the playlist runs out.
	 */
	public static enum PlayStates {
		Playing, Paused_User, Paused_PhoneCall,NotStarted
	};

	/**
	 * playMedia sets Playing only after start succeeds, so updateSeekPos ignores seeks until a
	 * song has started.
	 */
	PlayStates CurrentState = PlayStates.NotStarted;

	/**
	 * Replaced by a clone for each song in prepareMediaPlayer; the callbacks compare the reporting
	 * player with this field, so events from the previous player are ignored.
	 */
	private MyMediaPlayer mediaPlayer = new MyMediaPlayer();
	/**
	 * Flipped by shuffle() and read by nextSong to choose between the next index and a random one.
	 */
	boolean isShuffleOn = false;

	private final Handler handler = new Handler();

	/**
	 * 1 at start and after a plug event, 0 after an unplug event; read only by headsetReceiver's
	 * switch.
	 */
	private int headsetSwitch = 1;
	/**
	 * Holds the previous player after a swap until destroyOldMediaPlayer releases it, at the next
	 * prepare or the next playMedia call.
	 */
	MyMediaPlayer oldMediaPlayer=null;

	
	public final static Object PLAYLIST_LOCK = new Object();
	/**
	 * Static, so the activity and this service share one playlist; loadingSongPos marks the song
	 * being fetched (-1 once it is prepared) and playingSongPos the song last prepared.
	 */
	public static Playlist activePlaylist = new Playlist();
	/**
	 * Filled lazily by getFizyCookie, first from preferences and then from a remote fetch; stays
	 * null until that method runs.
	 */
	public static String FizyCookie=null;

	/**
	 * Monitor for getFizyCookie, so only one thread loads the cookie at a time.
	 */
	static String getCookieLock = "";
	
	static String TAG = MainActivity.appPackageName + ".MYPLAYSERVICE";

	/**
	 * Carries counter, mediamax and song_ended extras for the UI tick.
	 */
	Intent seekIntent;
	/**
	 * Its "result" extra is "Loading" when loading starts, "Executed" once prepared, or the error
	 * text on failure.
	 */
	Intent songLoadedIntent;

	/**
	 * Counts prepared songs; at 5 it sets showInterstitial and goes back to 0.
	 */
	public static int playedSongCount = 0;

	private static final int NOTIFICATION_ID = 1;

	static String LOG_TAG = "bff";

	public static boolean showInterstitial = false;
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor prefsEditor;

	int intSeekPos;
	String sntSeekPos;

	/**
	 * Double-checked lazy load: the outer null test skips the lock once a value exists, and the
	 * inner test stops a waiting thread from repeating the work. The stored preference is used
	 * first, then a network fetch is tried, which blocks the calling thread for up to
	 * readFromUrl's timeouts.
	 */
	String getFizyCookie(){
		if(FizyCookie==null){
			synchronized (getCookieLock) {
				// prefsEditor doubles as the flag that preferences were opened; both fields are
				// set together.
				if(prefsEditor==null){
					sharedPrefs = getSharedPreferences(MainActivity.AppPrefName, Context.MODE_PRIVATE);
					prefsEditor = sharedPrefs.edit();
				}
				if(FizyCookie==null){
					String ckTmp = sharedPrefs.getString("fizyCookie", null);
					if(ckTmp!=null){
						FizyCookie=ckTmp;
					}
					// If the fetch throws, ckTmp keeps the stored value, which then equals
					// FizyCookie and is not written again; with nothing stored, the method returns
					// null.
					try {
						ckTmp = readFromUrl("http://cookies.example/getCookie.php?site=fizy");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The fetched text is kept and saved only if it is non-empty, differs from the
					// current value and its first 20 characters (fewer for short text, via
					// Math.min) contain no "html" in any case, so a reply starting "<!DOCTYPE
					// html>" is rejected.
					if(ckTmp!=null && !ckTmp.equals("") && !ckTmp.substring(0,Math.min(20, ckTmp.length())).toLowerCase().contains("html") && !ckTmp.equals(FizyCookie)){
						FizyCookie=ckTmp;
						prefsEditor.putString("fizyCookie", FizyCookie);
						prefsEditor.commit();
					}
				}
			}
		}
		return FizyCookie;
	}
	
	/**
	 * Reads the whole body with the Apache HTTP client using 15-second connect and socket
	 * timeouts; it does not check the status code, so an error page comes back as text.
	 */
	public static String readFromUrlX(String urlstr) throws Exception
	{
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParameters = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);

	    	HttpGet request = new HttpGet(urlstr);
	    	HttpResponse r = client.execute(request);
	    	int val=-1;
	    	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(r.getEntity().getContent()));
	    	StringBuilder sb = new StringBuilder(1024);
	    	while((val=bufferedReader.read())!=-1){
	    	sb.append((char)val);
	    	}
	    	bufferedReader.close();
	    	return sb.toString();
	}

	/**
	 * Reads the whole body with HttpURLConnection and 10-second connect and read timeouts; any
	 * status other than 200 throws an Exception carrying the response message.
	 */
	public static String readFromUrl(String urlstr) throws Exception
	{
		BufferedReader bufferedReader  =null;
		HttpURLConnection urlConnection=null;
		int TIMEOUT_VALUE=10000;
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(TIMEOUT_VALUE);
			urlConnection.setReadTimeout(TIMEOUT_VALUE);
			if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception(urlConnection.getResponseMessage());
			}
			int val=-1;
			bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			while((val=bufferedReader.read())!=-1){
			sb.append((char)val);
			}			
			return sb.toString();
		}
		finally {
			if (urlConnection != null)
				try{urlConnection.disconnect();}catch(Exception e){e.printStackTrace();}
			if(bufferedReader!=null)
				try{bufferedReader.close();}catch(IOException e){e.printStackTrace();}

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		// Both intents are built once and reused, so each broadcast overwrites the extras of the
		// one before.
		seekIntent = new Intent(MainActivity.BROADCAST_ACTION);
		songLoadedIntent = new Intent(MainActivity.BROADCAST_SONG_LOADED);

		// This service handles every player event; the clones made in prepareMediaPlayer are
		// expected to carry these listeners over.
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.reset();
		
		// Both receivers are unregistered in onDestroy.
		registerReceiver(headsetReceiver, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));
		registerReceiver(broadcastReceiver, new IntentFilter(
				MainActivity.BROADCAST_SEEKBAR));
	}

	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;

	// Service started with startService method. if not closed, onCreate method
	// is never executed when service is started again
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The listener is created once per service instance, so repeated start commands do not
		// register it twice.
		if (phoneStateListener == null) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {

					// resume if paused due to phone call
					case TelephonyManager.CALL_STATE_IDLE:
						// Only a pause caused by a call is undone; a user pause stays paused.
						if (mediaPlayer != null && CurrentState == PlayStates.Paused_PhoneCall) {
							playMedia();
						}
						break;

					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:

						if (mediaPlayer != null
								&& CurrentState == PlayStates.Playing 
								&& mediaPlayer.isPlaying()) {
							pauseMedia();
							// pauseMedia sets Paused_User, so the state is overwritten afterwards
							// to allow the automatic resume.
							CurrentState = PlayStates.Paused_PhoneCall;
						}
						break;
					default:
					}
				}
			};
			
			// Register the listener with the telephony manager
			telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		}

		// Each start command loads whatever the playlist's loading song is; START_STICKY asks the
		// system to recreate the service if it is killed.
		playSong();

		return START_STICKY;
	}

	PowerManager.WakeLock wakeLock;

	/**
	 * Creates one partial wake lock lazily and acquires it only when not held, so repeated calls
	 * never stack and a single releaseWakeLock frees it.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm
					.newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}

		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Broadcasts "Loading", then for the loading song either requests its URL from VK or prepares
	 * the player directly; with no loading song nothing more happens. Progress goes to 5 on start
	 * and 10 once a URL is known, before buffering moves it on from 20.
	 */
	private void playSong() {
		songLoadedIntent.putExtra("result", "Loading");
		sendBroadcast(songLoadedIntent);
		if (activePlaylist != null) {

			Song songToLoad = activePlaylist.getLoadingSong();
			
			if (songToLoad != null) {
				// The wake lock is held from here so the CPU stays up while the stream is fetched
				// and buffered.
				acquireWakeLock();
				songToLoad.status=10;
				if(MainActivity.context!=null){
					MainActivity.context.setSongProgress(5);
				}
				

				// A null or empty URL sends the song to getVKSong, whose listener fills the URL
				// and calls prepareMediaPlayer.
				if (songToLoad.songurl == null
						|| songToLoad.songurl.equals("") ||
							songToLoad != activePlaylist.getLoadingSong()) {
					getVKSong(songToLoad);
				} else {
					
					if(MainActivity.context!=null){
						MainActivity.context.setSongProgress(10);
					}
					
					prepareMediaPlayer();
					setupHandler();
				}
			}
		}
	}

	/**
	 * Steps back from the loading position, or from the playing one when nothing is loading (-1);
	 * at index 0 nothing happens. Example: playing 3 with no load pending loads index 2.
	 */
	public void previousSong() {
		try {
				int curpos = activePlaylist.loadingSongPos;
				if (curpos < 0) {
					curpos = activePlaylist.playingSongPos;
				}
				if (curpos > 0) {
					activePlaylist.loadingSongPos = curpos - 1;
					playSong();
				}
		} catch (Exception ex) {
			handleException(ex);
		}

	}

	public void nextSong() {

		nextSong(false);
	}

	/**
	 * Starts from the loading position, or the playing one when nothing is loading. In order it
	 * advances by one and at the last song stops, marking Paused_User and releasing the wake lock.
	 */
	public void nextSong(boolean forceNext) {

		try {
			// Clears the outgoing song's status; a failure here, such as no playing song, is only
			// printed.
			activePlaylist.getPlayingSong().status=0;
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		try {
				int curpos = activePlaylist.loadingSongPos;
				if (curpos < 0) {
					curpos = activePlaylist.playingSongPos;
				}
				if (!isShuffleOn) {
					if (curpos < activePlaylist.songs.size() - 1) {
						activePlaylist.loadingSongPos = curpos + 1;
						playSong();
					}else{
						CurrentState = PlayStates.Paused_User;
						releaseWakeLock();
					}
				} else {
					// A one-song playlist in shuffle mode stops instead of replaying the song.
					if (activePlaylist.songs.size() > 1) {
						int newSongIndex = curpos;
						int tries=0;
						// At most six draws try to avoid the current index, so with 2 songs the
						// same song repeats with chance 1/64.
						while (newSongIndex == curpos) {
							if(tries>5){
								break;
							}
							tries++;
							newSongIndex = new Random(). 
			                        nextInt(activePlaylist.songs.size());
						}
						activePlaylist.loadingSongPos = newSongIndex;
						playSong();
					}else{
						CurrentState = PlayStates.Paused_User;
						releaseWakeLock();
					}
				}
		} catch (Exception ex) {
			releaseWakeLock();
			handleException(ex);
		}
	}
	
	/**
	 * Makes the current player the old one and continues with a reset clone that prepares the new
	 * URL asynchronously; onPrepared starts it. The old player is not stopped here, only released
	 * when playMedia starts the new one.
	 */
	private void prepareMediaPlayer() {
		Song songToLoad = activePlaylist.getLoadingSong();
		if (songToLoad != null && !songToLoad.songurl.equals("")) {

			try {
				destroyOldMediaPlayer();
				
					oldMediaPlayer=mediaPlayer;
					mediaPlayer=(MyMediaPlayer) oldMediaPlayer.clone();
					
					mediaPlayer.reset();
					mediaPlayer.setDataSourceAndPrepareAsync(this,
							Uri.parse(songToLoad.songurl));
				

				// record the song in the play history
				SQLiteHelper.addPlayHistory(songToLoad);

			} catch (Exception ex) {
				handleException(ex);
			}
		}
	}

	

	/**
	 * Reposts itself every 1000 ms, so once started it runs until removed in updateSeekPos or
	 * onDestroy.
	 */
	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			LogMediaPosition();
			handler.postDelayed(this, 1000); // 1 seconds
		}
	};

	private void setupHandler() {
		// Removing first keeps at most one pending tick, as playSong and seeks call this
		// repeatedly.
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 1000);
	}

	/**
	 * Sends position and duration in milliseconds as strings only while playing, so a paused
	 * player sends nothing.
	 */
	private void LogMediaPosition() {

		if (mediaPlayer.isPlaying()) {
			mediaPosition = mediaPlayer.getCurrentPosition();
			mediaMax = mediaPlayer.getDuration();
			seekIntent.putExtra("counter", String.valueOf(mediaPosition));
			seekIntent.putExtra("mediamax", String.valueOf(mediaMax));
			seekIntent.putExtra("song_ended", String.valueOf(songEnded));
			sendBroadcast(seekIntent);

		}

	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// Expects an "action" extra of "seek" or "controlMedia"; other values are ignored.
			String event = intent.getStringExtra("action");
			if (event.equals("seek")) {
				updateSeekPos(intent);
			} else if (event.equals("controlMedia")) {
				controlMedia(intent);
			}
		}
	};

	private static int songEnded;

	public void controlMedia(Intent intent) {
		String event = intent.getStringExtra("playState");
		if (event.equals("play")) {
			playMedia();
		} else if (event.equals("pause")) {
			pauseMedia();
		} else if (event.equals("previous")) {
			previousSong();
		} else if (event.equals("next")) {
			nextSong(true);
		} else if (event.equals("playPause")) {
			// pauseMedia returns false when nothing was playing, so playPause starts playback only
			// in that case.
			if (!pauseMedia()) {
				playMedia();
			}
		} else if (event.equals("shuffle")) {
			shuffle();
		}
	}

	/**
	 * Updates the activity's icon on its UI thread when the activity exists; icon errors are
	 * ignored.
	 */
	private void shuffle() {
		isShuffleOn = !isShuffleOn;
		if(MainActivity.context!=null){
			MainActivity.context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{
						MainActivity.imgShuffle.setImageResource(isShuffleOn ? R.drawable.shuffle_on
							: R.drawable.shuffle);
					}catch(Exception ex){
						
					}
				}
			});	
		}
		Toast.makeText(this, isShuffleOn ? getString(R.string.msg_shuffle_on) : getString(R.string.msg_shuffle_off), Toast.LENGTH_SHORT).show();
	}

	public void updateSeekPos(Intent intent) {

		try {
			// The seek happens only while Playing and once the player is past preparation and not
			// in error; the UI tick is stopped around it and restarted.
			int seekPos = intent.getIntExtra("seekpos", 0);

			if (CurrentState == PlayStates.Playing &&
						mediaPlayer.State!=MyMediaPlayer.MediaPlayerStates.Idle && 
						mediaPlayer.State!=MyMediaPlayer.MediaPlayerStates.Initialized && 
						mediaPlayer.State!=MyMediaPlayer.MediaPlayerStates.Preparing && 
						mediaPlayer.State!=MyMediaPlayer.MediaPlayerStates.Error){
				handler.removeCallbacks(sendUpdatesToUI);
				mediaPlayer.seekTo(seekPos);
				
				if(!mediaPlayer.isPlaying()){
					playMedia();
				}
				setupHandler();
			}
		} catch (Exception ex) {
			handleException(ex);
		}
	}

	// Nothing is done when the headset is unplugged.
	private void headsetDisconnected() {
	}

	/**
	 * Changes headsetSwitch only on a transition of the "state" extra against its own flag: 1
	 * means plugged, 0 unplugged.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		private boolean headsetConnected = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
					headsetConnected = false;
					headsetSwitch = 0;
				} else if (!headsetConnected
						&& intent.getIntExtra("state", 0) == 1) {
					headsetConnected = true;
					headsetSwitch = 1;
				}
			}

			switch (headsetSwitch) {
			case 0:
				headsetDisconnected();
				break;
			case 1:
				break;
			}

		}

	};

	@Override
	public void onDestroy() {
		Log.v("morr","Srv destroy");
		// The player is stopped only if playing, then released; the call listener, notification,
		// receivers and UI tick are removed afterwards.
		releaseWakeLock();
		super.onDestroy();
		if (mediaPlayer != null) {
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.releaseAsync();
		}
		if (phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
		
		cancelNotification();
		try {
			unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Disable receiver
		try {
			// A failed unregister is ignored so the remaining cleanup still runs.
			unregisterReceiver(broadcastReceiver);
		} catch (Exception ex) {

		}

		handler.removeCallbacks(sendUpdatesToUI);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
		Log.d(LOG_TAG, "buffered:"+percent);
		
		if(mp == mediaPlayer){
			if(MainActivity.context!=null && percent<100){
				MainActivity.context.setSongProgress((int) (20+(percent+1)*0.8));
			}
		}
		
		
    }

	/**
	 * Only logs; returning false reports the info as not handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			Log.i(LOG_TAG, "unknown media information");
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			Log.i(LOG_TAG, "video playback is lagging");
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			Log.i(LOG_TAG, "video rendering start");
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			Log.i(LOG_TAG, "video buffering start");
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			Log.i(LOG_TAG, "video buffering end");
			break;
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			Log.i(LOG_TAG, "bad interlacing");
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			Log.i(LOG_TAG, "media is not seek-able");
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			Log.i(LOG_TAG, "media info mata-data update");
			break;
		default:
			Log.w(LOG_TAG, "unknown what info onInfo callback, number=" + what);
		}

		switch(extra) {
		case 0:
			break;
		default:
			Log.i(LOG_TAG, "unknown extra info onInfo callback, number=" +
					extra);
		}

		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// After any seek on the current player, playback resumes.
		if(mp != null && mp == mediaPlayer){
			playMedia();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Invoked when there has been an error during an asynchronous
		// operation (other errors will throw exceptions at
		// method call time).
		boolean result = false;
		if (mp == mediaPlayer) {
			String message = "generic playback error";
			switch (what) {
			// The video is streamed and its container is not valid for
			// progressive playback i.e the video's index (e.g moov
			// atom) is not at the start of the file.
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				message = "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK "
						+ extra;
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				message = "server connection died";
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				message = "unknown media playback error";
				break;
			default:
				message = "generic playback error";
			}
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				message = "Slow Internet Connection or IO media error";
				break;

			case MediaPlayer.MEDIA_ERROR_MALFORMED:

				message = "Slow Internet Connection or media malformed";
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:

				message = "Slow Internet Connection, timeout occured";
				break;

			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				message = "unsupported media content";
				break;

			}

			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			try {
				nextSong();
			} catch (Exception ex) {
				handleException(ex);
			}
			result = true;
		}

		return result;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != null && mp == mediaPlayer) {
			if (MainActivity.context != null) {
				MainActivity.context.setSongProgress(20);
			}
			activePlaylist.playingSongPos=activePlaylist.loadingSongPos;
			activePlaylist.loadingSongPos=-1;
			
			playMedia();

			initNotification();

			playedSongCount++;
			if (playedSongCount >= 5) {
				showInterstitial = true;
				playedSongCount = 0;
			}

			songLoadedIntent.putExtra("result", "Executed");
			sendBroadcast(songLoadedIntent);

		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == mediaPlayer) {
			nextSong();
		}
	}

	/**
	 * Stops playback, then asks the system to stop the service, which leads to onDestroy.
	 */
	public void destroy() {
		stopMedia();
		stopSelf();
	}

	/**
	 * Releases the previous player first, since a new one is only ever started here; starts only
	 * when the player reports itself playable, then marks Playing and holds the wake lock.
	 */
	void playMedia() {

		destroyOldMediaPlayer();
		try{
			if(mediaPlayer!=null && mediaPlayer.isPlayable()){
					mediaPlayer.start();
					CurrentState = PlayStates.Playing;
					acquireWakeLock();
			}
		} catch (Exception ex) {
			handleException(ex);
		}
	}

	/**
	 * Release errors are ignored and the field is cleared anyway, so a failed release is not
	 * retried.
	 */
	private void destroyOldMediaPlayer() {
		try{
			if(oldMediaPlayer!=null){
				try{
					oldMediaPlayer.releaseAsync();
				}catch(Exception ex){
					
				}
				oldMediaPlayer=null;
			}
		} catch (Exception ex) {
			handleException(ex);
		}
	}

	/**
	 * Shows a long toast with two fixed substrings removed from the exception text, and broadcasts
	 * the raw text as the load result.
	 */
	private void handleException(final Exception ex) {
	
		Toast.makeText(
				this,
					getString(R.string.msg_play_error) + " " +
					(ex.toString().replace("fizy.com", "").replace("fizy", "")),
				Toast.LENGTH_LONG).show();
		
		songLoadedIntent.putExtra("result",
				ex.toString());
		sendBroadcast(songLoadedIntent);
		ex.printStackTrace();
	}

	/**
	 * Returns true only when it actually paused, which controlMedia relies on for playPause.
	 */
	public boolean pauseMedia() {

		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				CurrentState = PlayStates.Paused_User;
				releaseWakeLock();
				return true;
			}
		} catch (Exception ex) {
			handleException(ex);
		}
		return false;
	}

	/**
	 * Does not change CurrentState or release the wake lock.
	 */
	public void stopMedia() {

		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		} catch (Exception ex) {
			handleException(ex);
		}
	}

	int mediaPosition;
	int mediaMax;

	/**
	 * Posts an ongoing notification named after the playing song that opens MainActivity, then
	 * runs the service in the foreground under the same id, replacing the previous song's notice.
	 */
	private void initNotification() {

		Song song = activePlaylist.getPlayingSong();

		if (song != null) {
			String songName = song.songName;

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

			int icon = R.drawable.logo;
			CharSequence tickerText = songName;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			Context context = getApplicationContext();
			CharSequence contentTitle = MainActivity.AppTitle;
			CharSequence contentText = songName;
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, notification);
			startForeground(NOTIFICATION_ID, notification);

		}
	}

	private void cancelNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * The reply arrives in mRequestListener, which fills the URL and continues loading.
	 */
	void getVKSong(Song song){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("audios", song.songId);
			VKRequest request = new VKRequest("audio.getById", new VKParameters(params));
			request.executeWithListener(mRequestListener);
	}

	/**
	 * A JSON failure or a VK error shows a message and skips to the next song.
	 */
	VKRequest.VKRequestListener mRequestListener = new VKRequest.VKRequestListener() {
		@Override
		public void onComplete(VKResponse response) {
			try {
				JSONArray arr = response.json.getJSONArray("response");
				VKApiAudio audio = new VKApiAudio(arr.getJSONObject(0));
				playSong(audio);
			} catch (JSONException err) {
				Toast.makeText(MyPlayService.this, err.toString(), Toast.LENGTH_LONG).show();
				nextSong(true);
			}
		}

		// Applies the URL only if the song still loading has id owner_id + "_" + id, so a late
		// reply for a skipped song is dropped. Example: owner 5 and id 7 match songId "5_7".
		void playSong(VKApiAudio audio){
				try{
					if(audio!=null && 
							activePlaylist.getLoadingSong()!=null && 
							activePlaylist.getLoadingSong().songId.equals(audio.owner_id+"_"+audio.getId())){
						
						activePlaylist.getLoadingSong().songurl=audio.url;
						if (MainActivity.context != null) {
							MainActivity.context.setSongProgress(10);
						}
						prepareMediaPlayer();
						setupHandler();
					}
				}catch (Exception ex) {
					handleException(ex);
					try{nextSong(true);}catch(Exception ex2){handleException(ex2);}
				}
		}

		@Override
		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
			super.attemptFailed(request, attemptNumber, totalAttempts);
		}

		@Override
		public void onError(VKError error) {
			super.onError(error);
			songLoadedIntent.putExtra("result",
					error.errorReason);
			MyPlayService.this.sendBroadcast(songLoadedIntent);
			Toast.makeText(MyPlayService.this,
					MyPlayService.this.getString(R.string.msg_play_error) + " : " + error.errorMessage,
					Toast.LENGTH_LONG).show();
			nextSong(true);

		}
	};
	
	public static Song getLoadingSong(){
		return activePlaylist.getLoadingSong();
	}
	
	public static Song getPlayingSong(){
		return activePlaylist.getPlayingSong();
	}
}
