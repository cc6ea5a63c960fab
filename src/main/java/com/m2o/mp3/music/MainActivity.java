/*
 * MainActivity is the single screen of a music player. It finds audio through VK API requests and
 * shows the results in three tab lists: search, now playing and favorites. To play, it assigns the
 * tapped list's Playlist to MyPlayService.activePlaylist under PLAYLIST_LOCK, starts the service,
 * and then talks to it only through broadcasts. It sends seek and control commands on
 * BROADCAST_SEEKBAR and listens on BROADCAST_ACTION for position and on BROADCAST_SONG_LOADED for
 * load results. onCreate must run first, because it fills the static context, preferences, views
 * and package-prefixed broadcast names that the other methods use. Events and errors are reported
 * by loading query URLs into a hidden WebView.
 */
package com.m2o.mp3.music;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.m2o.mp3.music.model.Song;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKRequest.VKRequestListener;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing TabListener lets the three action bar tabs added in onCreate call onTabSelected
 * with positions 0, 1 and 2, which pick the search, now playing and favorites lists.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {

	/**
	 * The constants are declared in tab position order; onTabSelected stores the matching one in
	 * selectedTab.
	 */
	public enum VisibleTabs {
		Search, NowPlaying, Lists
	}
	
	/**
	 * cancelNotification removes only the notification posted under this id.
	 */
	private static final int NOTIFICATION_ID = 100;
	/**
	 * Sent as the src parameter of every analytics URL built in webLog and webNewUser.
	 */
	public static final String Source = "android";

	/**
	 * Static handle to the running activity, set in onCreate; getAndroidString, getAccounts and
	 * the VK listeners' toasts read it, so before onCreate it is null.
	 */
	public static MainActivity context = null;
	static LinearLayout layoutList;
	/**
	 * Stays "x" if the package lookup in onCreate fails; it goes out as the v parameter of
	 * analytics URLs.
	 */
	String versionName = "x";
	public static String appPackageName;
	public static String deviceName;
	/**
	 * onCreate sets this to 10 before the package lookup, so 10 remains if the lookup throws.
	 */
	public static int appVersionCode;
	/**
	 * Read in onCreate from the manifest metadata key AA_DB_VERSION.
	 */
	public static int appDBVersion;
	int apiLevel = 0;
	public static String AmazonMarketURL;
	public static String GooglePlayURL;
	public static String AppPrefName;
	public static String AppTitle;
	public static String ApplinkName;
	public static String AppDbName;
	public static ImageButton imgShuffle;
	/**
	 * Pixel height derived in onCreate from defaultButtonHeightDp and the screen density.
	 */
	int defaultButtonHeight = 0;
	float density;

	/**
	 * Cache filled asynchronously by getVKCurrentUser; null until a users.get request has
	 * completed.
	 */
	static VKApiUserFull VKCurrentUser = null;
	static SharedPreferences sharedPrefs;
	static SharedPreferences.Editor prefsEditor;

	static int defaultButtonHeightDp = 26;
	ListView listSearchResults, listNowPlaying, listFavorites,
			listAutoComplete;
	/**
	 * The adapter of the list currently on screen; onTabSelected and result handlers reassign it
	 * so notifyActiveList can redraw rows when the service reports a song change.
	 */
	static MyCustomBaseAdapter listActive = null;
	VisibleTabs selectedTab = VisibleTabs.Search;

	EditText editxtKeyword;
	VideoView videoView;
	ImageView btnSearch;
	TextView txtVListEmpty;
	SeekBar seekBar;
	LinearLayout layoutDashboard;
	WebView webVAnalytics;
	AdView adViewSmall;
	SQLiteHelper dbhelper;
	Intent serviceIntent;
	
	private InterstitialAd interstitial;
	 

	/**
	 * Reads the signing certificates and keeps the hash of the last one only, because each loop
	 * pass overwrites currentSig; if the lookup throws, currentSig stays 1. The method returns
	 * true whenever that hash differs from the fixed value, which includes the failed-lookup case.
	 */
	static boolean isAmazonMarket(Context ctx) {
		int currentSig = 1;
		try {
			Signature[] sigs = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			for (Signature sig : sigs) {
				currentSig = sig.hashCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean isMarketSig = currentSig == 302762687;
		return !isMarketSig;
	}

	/**
	 * Opens GooglePlayURL in a new task without history; if the first start throws, an identical
	 * intent is tried once more, and a second failure propagates to the caller, where
	 * onOptionsItemSelected turns it into an error dialog.
	 */
	public void openStore() {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GooglePlayURL));
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY	| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(marketIntent);
		} catch (Exception e) {
			 
				marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GooglePlayURL));
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(marketIntent);
			 
		}
	}

	

	 
	/**
	 * isActivityVisible is cleared here and set again in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isActivityVisible=false; 
	}
	
	/**
	 * Removes the notification and clears the analytics WebView, then kills this app's own
	 * process, so no code after killProcess runs; any failure before that is only printed.
	 */
	@Override
	protected void onDestroy() {
		try
		{
			cancelNotification();
			webVAnalytics.clearView();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (Exception  ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Logs the type and name of every account on the device under the tag "account"; it uses the
	 * static context, so it needs onCreate to have run.
	 */
	void getAccounts() {
		Account[] accounts = AccountManager.get(context).getAccounts();
		 
		for (Account account : accounts)
			Log.i("account", account.type + " -> " + account.name);
	}

	/**
	 * Returns the cached user at once; when none is cached it fires an asynchronous users.get and
	 * still returns null on this call, the cache being filled later in onComplete. The response
	 * may be a bare array under "response" or an object holding "items"; both shapes are handled
	 * and only the first element is used.
	 */
	public static VKApiUserFull getVKCurrentUser() {

		if (VKCurrentUser == null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("fields",
					"screen_name, sex, bdate, city, country, timezone, photo, photo_medium, photo_big, has_mobile, contacts, education, online, counters, relation, last_seen, activity, can_write_private_message, can_see_all_posts, can_post, universities ");

			 
			final VKRequest request = new VKRequest("users.get",
					new VKParameters(params));
			request.executeWithListener(new VKRequestListener() {
				@Override
				public void onComplete(VKResponse response) {
					try {
						JSONArray items = response.json
								.optJSONArray("response");

						// optJSONArray returns null when "response" is an object, so the items
						// array is then looked up inside it.
						if (items == null)
							items = response.json.getJSONObject("response")
									.getJSONArray("items");

						if (items != null && items.length() > 0) {
							VKCurrentUser = new VKApiUserFull(
									items.getJSONObject(0));
						}

					} catch (JSONException e) {
						Toast.makeText(context, e.toString(),
								Toast.LENGTH_LONG).show();
					}

				}

				@Override
				public void onError(VKError error) {
					super.onError(error);
					try {
						Toast.makeText(context, error.errorMessage,
								Toast.LENGTH_LONG).show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			});

		}
		return VKCurrentUser;
	}
	
	/**
	 * Order matters: the visibility flag and ads first, then VKUIHelper, then the login check.
	 * Without a VK session the login screen is opened; with one the user and favorites are fetched
	 * and a search is started. Any exception shows the search error toast and is logged as
	 * Hata-Resume.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        try
        {
        	isActivityVisible=true;
    	    showInterstitial();
    	    refreshAd(adViewSmall);
	        VKUIHelper.onResume(this);
	        
	        if (!VKSdk.isLoggedIn()) {
	     	   Intent myIntent = new Intent(this, LoginActivity.class);
	    	   startActivity(myIntent);
	        }
	        else
	        {
	        	getVKCurrentUser();
	        	dbhelper.getFavoriteSongs();
	        	
	        	// Searching only when the results list has no adapter or no rows keeps the results
	        	// already on screen when the user returns to this screen.
	        	if(listSearchResults==null || 
	        			listSearchResults.getAdapter()==null || listSearchResults.getAdapter().getCount()==0)
	        	search(0);
	        }
        }
        catch(Exception ex)
        {
        	Toast.makeText(this, getString(R.string.msg_search_error), Toast.LENGTH_LONG).show();
        	webLog("Hata-Resume","ex="+ex.toString(), null);
        }
        	 
    }
	
	/**
	 * Expired or refused tokens send the user back to LoginActivity; a captcha error shows the
	 * SDK's captcha dialog; new or accepted tokens need no action here.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {

		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {

		}
	};
	
	/**
	 * If the service already holds a playlist with songs, that playlist is shown in the search
	 * list instead of new results. Otherwise one specific package name first gets the upgrade
	 * dialog, and then a search runs with the current keyword.
	 */
	protected void setFirstPlaylist()
	{
		if(MyPlayService.activePlaylist !=null && MyPlayService.activePlaylist.songs.size()>0)
		{
			playlist = MyPlayService.activePlaylist;
			listAdapterSong = new MyCustomBaseAdapter(context,playlist);
			listSearchResults.setAdapter(listAdapterSong);
		}
		else
		{
			if(appPackageName.equals("com.morbeyin.music_player_best"))
				alertToUpdate();
			search(0);
		}
	}
	
	/**
	 * Shows a dialog whose OK button opens GooglePlayURL, retrying the start once the same way
	 * openStore does; dismissing it does nothing.
	 */
	private void alertToUpdate() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		
		alertDialog.setTitle("Upgrade to our New Application");
		alertDialog.setMessage("Please Switch to the New Version of the Best Free Music on Google Play...");
	 	alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
 				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GooglePlayURL));
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					MainActivity.this.startActivity(marketIntent);
				} catch (Exception e) {
					 
						marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GooglePlayURL));
						marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						MainActivity.this.startActivity(marketIntent);
					 
				}
			}
		});

		alertDialog.show();

	}

	/**
	 * An empty query with getPopular set selects the audio.getPopular branch of searchMusic.
	 */
	private void getPopularMusic() {
		searchMusic("", true);
	}

	void searchMusic(String q) {
		searchMusic(q, false);
	}

	/**
	 * Picks the VK method from the inputs. A non-empty q sends audio.search with auto_complete. An
	 * empty q sends audio.getPopular with only_eng when getPopular is set, and
	 * audio.getRecommendations with shuffle 0 otherwise. Every request reports to
	 * mRequestListener, which tells them apart by method name.
	 */
	void searchMusic(String q, boolean getPopular) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		VKRequest request = null;
		 
		
		try {
			 
			if (q != null && !q.equals("")) {
				params.put("q", q);
				params.put("auto_complete", "1");
				request = new VKRequest("audio.search", new VKParameters(params));
			} else {
 
				if (getPopular) {
					params.put("only_eng", "1");
					request = new VKRequest("audio.getPopular",
							new VKParameters(params));
				} else {
					params.put("shuffle", "0");
					request = new VKRequest("audio.getRecommendations",
							new VKParameters(params));
				}
			}

			request.executeWithListener(mRequestListener);
		} catch (Exception ex) {
			Toast.makeText(this, getString(R.string.msg_search_error),
					Toast.LENGTH_LONG).show();
			webLog("Hata-AramaVK", "ex=" + ex.toString(), null);
		}
	}

	/**
	 * One listener shared by all search requests; onComplete replaces audios and songResults on
	 * each response, so results never accumulate across searches.
	 */
	VKRequestListener mRequestListener = new VKRequestListener() {

		ArrayList<VKApiAudio> audios = new ArrayList<VKApiAudio>();
		ArrayList<Song> songResults = new ArrayList<Song>();

		// Hides the spinner and clears the "searching" text that search set. Non-empty results go
		// into the search list, while empty ones only log SonucYok and show a toast. Selecting tab
		// 0 at the end brings the search list into view whichever tab was open.
		void showResults() {
				
			refreshAd(adViewSmall);

			setSupportProgressBarIndeterminateVisibility(false);
			txtVListEmpty.setText(null);

			if (songResults != null && songResults.size() != 0) {
				// a new list: the old one may be the playing one
				playlist = new Playlist();
				playlist.songs = songResults;
				// The adapter is created once; later results only swap its itemList, and
				// listActive is assigned only on that first creation.
				if (listAdapterSong == null) {
					listAdapterSong = new MyCustomBaseAdapter(context, playlist);
					listActive = listAdapterSong;
				} else {
					listAdapterSong.itemList = playlist;
				}
				listSearchResults.setAdapter(listAdapterSong);
			} else {
				webLog("SonucYok", null, null);
				Toast.makeText(context,
						getString(R.string.msg_search_no_results),
						Toast.LENGTH_LONG).show();
			}

			getSupportActionBar().setSelectedNavigationItem(0);
		}

		@Override
		public void onComplete(VKResponse response) {

			audios = new ArrayList<VKApiAudio>();
			songResults = new ArrayList<Song>();
			String operation = response.request.methodName;
			try {
				JSONArray items = response.json
						.optJSONArray("response");
				// As in getVKCurrentUser, the list is either the top-level array or the "items"
				// array inside a "response" object.
				if (items == null)
					items = response.json.getJSONObject("response")
							.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					VKApiAudio current = new VKApiAudio(
							items.getJSONObject(i));
					audios.add(current);

					Song song = new Song("vk");
					song.duration = current.duration;
					song.ownerId = current.owner_id;
					song.songId = current.owner_id + "_" + current.getId();
					song.songName = current.title;
					song.title = current.title;
					song.songurl = current.url;
					song.pageurl = "https://vk.com/audio" + song.songId;
					song.performer = current.artist;
					songResults.add(song);
				}

			} catch (JSONException e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			}
			// fall back to popular music when there are no recommendations
			if (operation.equals("audio.getRecommendations")) {
				// The popular request comes back to this same listener under audio.getPopular, so
				// an empty popular result goes to showResults and its no-results toast instead of
				// asking again.
				if (songResults.size() == 0)
					getPopularMusic();
				else
					showResults();
			} else
				showResults();

		}

		@Override
		public void onProgress(VKRequest.VKProgressType progressType,
				long bytesLoaded, long bytesTotal) {

		}

		// showResults is not called on error, so the spinner and the searching text set by search
		// stay as they were.
		@Override
		public void onError(VKError error) {
			Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
		}

		// Shows one toast per failed attempt, for example "Attempt 1/3 failed".
		@Override
		public void attemptFailed(VKRequest request, int attemptNumber,
				int totalAttempts) {
			Toast.makeText(context,
					String.format("Attempt %d/%d failed%n", attemptNumber,
							totalAttempts), Toast.LENGTH_LONG).show();
		}

	};

	/**
	 * Written by checkConnectivity just before playAudio reads it.
	 */
	boolean isOnline = false;
	/**
	 * Set once playAudio has registered the receivers; stopMyPlayService unregisters
	 * broadcastReceiver only while it is true.
	 */
	boolean mBroadcastIsRegistered = false;

	/**
	 * These defaults are replaced in onCreate by the package name plus a suffix; for package
	 * com.m2o.mp3.music the seek action becomes com.m2o.mp3.music.seekbar. Anything sent before
	 * onCreate uses the defaults.
	 */
	public static String BROADCAST_SEEKBAR = "com.seekbar";
	public static String BROADCAST_ACTION = "com.seekprogress";
	public static String BROADCAST_SONG_LOADED = "com.songloaded";
	boolean isChkMobileFirstChecked = true;
	/**
	 * Set when a suggestion row is picked, so the text change caused by filling the box does not
	 * reopen the suggestion list.
	 */
	boolean autoCompleteItemSelected = false;
 
 	/**
 	 * Receives the service's load results (BROADCAST_SONG_LOADED) and hands them to songLoaded.
 	 */
 	private BroadcastReceiver broadcastReceiverSongLoaded  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			songLoaded(intent);
		}
	};
	/**
	 * Receives position updates (BROADCAST_ACTION) and hands them to UpdateMediaPosition.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateMediaPosition(intent);
		}
	};
	/**
	 * Web search task; onTabSelected and the list click listener check whether it is running to
	 * decide on the searching text and the spinner.
	 */
	SearchBg searchbg = new SearchBg();
	/**
	 * Backs the search tab; showResults replaces it with a new Playlist for each result set.
	 */
	Playlist playlist = new Playlist();
	/**
	 * Backs the favorites tab; its songs are reloaded from the database each time that tab is
	 * selected.
	 */
	Playlist playlistFavorites = new Playlist();
	boolean isLoading = false;
	boolean isReloadAfterChecked=true;
	MyCustomBaseAdapter listAdapterSong = null,listAdapterNowPlaying = null,listAdapterFavorites = null;
	
	boolean isActivityVisible=false;

	/**
	 * Window features must be requested before content is set, so they come first; the progress
	 * features are what setSupportProgress and the spinner calls draw on. A missing VK session
	 * returns early, skipping the playlist, service start and forceTabs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 serviceIntent = new Intent(MainActivity.this,MyPlayService.class);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		 
		 
		super.onCreate(savedInstanceState);

		 
		AppTitle = getString(R.string.app_name);
		ApplinkName = getString(R.string.app_link_name);
		AppDbName = getString(R.string.db_name);

		setContentView(R.layout.main);
		setSupportProgressBarIndeterminate(true);
		setSupportProgressBarVisibility(true);
		setSupportProgressBarIndeterminateVisibility(true);

		density = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 26 dp at density 1.5 gives 39 + 0.5, truncated to 39; at
		// density 2 it gives 52.
		defaultButtonHeight = (int) (defaultButtonHeightDp * density + 0.5f);

		context = this;
		appPackageName = getApplicationContext().getPackageName();
		AppPrefName = appPackageName + ".prefs";
		BROADCAST_SEEKBAR = appPackageName + ".seekbar";
		BROADCAST_ACTION = appPackageName + ".seekprogress";
		BROADCAST_SONG_LOADED = appPackageName + ".songloaded";
		try {
			appVersionCode = 10;
			appVersionCode = this.getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (Exception ex) {
		}

		try {
			// The manifest metadata must hold an integer under AA_DB_VERSION; only
			// NameNotFoundException is handled here.
			appDBVersion = (Integer) context
			.getPackageManager()
			.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.get("AA_DB_VERSION");
		} catch (NameNotFoundException e1) {
			 
			e1.printStackTrace();
		}

		apiLevel = android.os.Build.VERSION.SDK_INT;
		try {
			versionName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e1) {
			 
			e1.printStackTrace();
		}

		deviceName = getDeviceName();

		// The existing handler is kept before being replaced, so crashes on other threads still
		// reach it.
		final UncaughtExceptionHandler defaultHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		// ad worker crashes are only logged, everything else goes to the default handler
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				 
				// Crashes on threads whose names start with "AdWorker" are only reported through
				// webLog as ADMOBException and are not passed on.
				if (thread.getName().startsWith("AdWorker")) {
					webLog("ADMOBException", ex.toString(), null);
				} else {
					// Without an earlier handler the crash is rethrown, wrapped in a
					// RuntimeException.
					if (defaultHandler == null) {
						throw new RuntimeException(
								"No default uncaught exception handler.", ex);
					} else {
						defaultHandler.uncaughtException(thread, ex);
					}
				}
			}
		});
		
		 
		GooglePlayURL = "https://play.google.com/store/apps/details?id="
				+ appPackageName;

		adViewSmall = (AdView) findViewById(R.id.adViewSmall);
		 
		// Loads a fresh ad each time an opened ad is closed; load failures need no action.
		adViewSmall.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				refreshAd(adViewSmall);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}
		});
		
		seekBar = (SeekBar)findViewById(R.id.seekBar);
		// Only the position at release is sent to the service, as action "seek" with seekpos; its
		// units are those of the max that UpdateMediaPosition took from mediamax.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    	try
		    	{
			    	final Intent seekIntent = new Intent(MainActivity.BROADCAST_SEEKBAR);
			    	seekIntent.putExtra("action", "seek");
			    	seekIntent.putExtra("seekpos", seekBar.getProgress());
			    	sendBroadcast(seekIntent);
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
		    	}
		    }
		 
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {}
		 
		    @Override
		    public void onProgressChanged(SeekBar bar, int currentProgress, boolean fromUser) {  

		    }
		});

		txtVListEmpty = (TextView) findViewById(R.id.txtVListEmpty);

		layoutList = (LinearLayout) findViewById(R.id.layoutList);

		try
		{
			// A failure here is ignored and leaves dbhelper null.
			dbhelper = new SQLiteHelper(context);
		}
		catch(Exception ex)
		{
			 
		}

		imgShuffle = (ImageButton) findViewById(R.id.imgShuffle);
		
		ImageView imgCleanText = (ImageView) findViewById(R.id.imgCleanText);
		
		// Empties the keyword box and returns focus to it for the next query.
		imgCleanText.setOnClickListener(new View.OnClickListener() {
			   public void onClick( View button ) { 
				   editxtKeyword.setText("");
				   editxtKeyword.requestFocus();
			   }
		});

		sharedPrefs = getSharedPreferences(AppPrefName, Context.MODE_PRIVATE);
		prefsEditor = sharedPrefs.edit();

		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(0);
			}
		});

		layoutDashboard = (LinearLayout) findViewById(R.id.layoutDashboard);
		 
		try {
			// Hidden page used only for analytics: webLog and webNewUser load their report URLs
			// into it, with JavaScript enabled and a HiddenWebViewClient attached.
			webVAnalytics = (WebView) findViewById(R.id.webVAnalytics);
			webVAnalytics.setWebViewClient(new HiddenWebViewClient());
			webVAnalytics.getSettings().setJavaScriptEnabled(true);
		} catch (Exception ex) {
			 
		}

		
		listAutoComplete = (ListView) findViewById(R.id.listAutoComplete);
		// The flag is set before setText so that onTextChanged skips the history lookup once for
		// this programmatic change.
		listAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try
				{
					String txt = listAutoComplete.getItemAtPosition(position).toString();
					autoCompleteItemSelected = true;
					listAutoComplete.setVisibility(View.GONE);
					editxtKeyword.setText(txt);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		
		listFavorites = (ListView) findViewById(R.id.listFavorites);
		listFavorites.setOnItemClickListener(new OnListItemClickListener());		
		
		listNowPlaying = (ListView) findViewById(R.id.listNowPlaying);
		listNowPlaying.setOnItemClickListener(new OnListItemClickListener());
		
		listSearchResults = (ListView) findViewById(R.id.list);
		listSearchResults.setOnItemClickListener(new OnListItemClickListener());

		editxtKeyword = (EditText) findViewById(R.id.editxtKeyword);
		 
		// Gaining focus forces the soft keyboard open; search later switches it back to hidden.
		editxtKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
		
		
		// Each edit looks up saved search history matching the typed text and shows the suggestion
		// list only when there are matches.
		editxtKeyword.addTextChangedListener(new TextWatcher() {
			boolean firstTime = true;
			 
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					String enteredText = editxtKeyword.getText().toString();
					// Consumes the one-shot flag set by a suggestion click, so the next edit does
					// its lookup again.
					if (autoCompleteItemSelected) {
						autoCompleteItemSelected = false;
					}
					else {
						final ArrayList<String> history = dbhelper.getHistory(enteredText);
						if (history== null || history.isEmpty()) {
							listAutoComplete.setVisibility(View.GONE);
						}
						else
						{
							listAutoComplete.setVisibility(View.VISIBLE);
							
							// ArrayAdapter keeps the given list itself, so removing an entry from
							// history and calling notifyDataSetChanged drops that row straight
							// away.
							final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this, 
									R.layout.list_item_with_button, android.R.id.text1, history) {
					                    				
			                    public View getView(int position, View convertView, ViewGroup parent) {
					                        // Return the list item view
					               View ret = super.getView(position, convertView, parent);
								   
								   
			                    		// Each row's button deletes its text both from the
			                    		// database and from the in-memory list.
			                    		Button btn = (Button) ret.findViewById(android.R.id.button1);
							           final TextView txt = (TextView) ret.findViewById( android.R.id.text1 );
							           if ( btn != null ) {
							               // removes the history entry of this row
							               btn.setOnClickListener( new View.OnClickListener() {
							                   @Override
							                   public void onClick( View v ) {
							                       String histText = txt.getText().toString();
							                       dbhelper.removeHistory(histText);
							                       history.remove(histText);
							                       notifyDataSetChanged();
							                   }} );
							           }
							           
							           return ret;
					                    }
					            };

							listAutoComplete.setAdapter(arrayAdapter);

						}
						
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					
				}

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				 
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				 
				
			}
		});
		
		
		 

		// Enter or DPAD center on key down runs the search button's click handler; every other
		// key, and every key up, goes on to default handling.
		editxtKeyword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
							btnSearch.performClick();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
		 prepareInterstitial();

		try {
			// The width and height are swapped so that winWidth holds the shorter side; a 1280 by
			// 720 landscape screen gives winWidth 720 and winHeight 1280. onConfigurationChanged
			// is then called so the tabs are forced once in landscape too.
			Display display = getWindowManager().getDefaultDisplay();
			winWidth = display.getWidth(); // deprecated
			winHeight = display.getHeight(); // deprecated
			if (winWidth > winHeight) {
				int t = winWidth;
				winWidth = winHeight;
				winHeight = t;
				onConfigurationChanged(getResources().getConfiguration());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 
		// Tabs are added in the order search, now playing, favorites, matching positions 0, 1 and
		// 2 in onTabSelected; adding the first tab selects it, which calls onTabSelected(0).
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
 
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText(getString(R.string.name_tab_search));
        // Bind the tab's actions to the ActionBar
        tab.setTabListener(this);
 
        // Add the tab to the action bar
        getSupportActionBar().addTab(tab);
 
        tab = getSupportActionBar().newTab();
        tab.setText(getString(R.string.name_tab_now_playing));
 
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
        
 
        tab = getSupportActionBar().newTab();
        tab.setText(getString(R.string.name_tab_favorites));
 
         
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);

        // VKSdk must be initialized with the listener before wakeUpSession can restore a stored
        // session.
        VKUIHelper.onCreate(this);
        VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID");

        try
        {
	        // With no session the login screen opens and onCreate returns early; an exception also
	        // opens it and shows the exception's class and text.
	        if (!VKSdk.wakeUpSession()) {
	     	   Intent myIntent = new Intent(this, LoginActivity.class);
	     	   myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	   startActivity(myIntent);
	     	   return;
	        }
        }
     	 catch (Exception ex)
        {
     	   Intent myIntent = new Intent(this, LoginActivity.class);
     	   startActivity(myIntent);
     	   Toast.makeText(getApplicationContext(), ex.getClass().getName() + " " + ex.toString(), Toast.LENGTH_LONG).show();
     	   return;
        }
        
        try
        {
        	// The playlist is chosen before the service starts, so the service finds
        	// activePlaylist already set if one existed.
        	setFirstPlaylist();
        	startService(serviceIntent);
        }
        catch(Exception ex)
    	{
    		ex.printStackTrace();
    		Toast.makeText(getApplicationContext(), ex.getClass().getName() + " " + ex.toString(), Toast.LENGTH_LONG).show();
    	}
        
         
        forceTabs();
	}

	/**
	 * The window progress bar runs from 0 to 10000, so x is a percentage times 100; 3 gives 300
	 * and 100 gives 10000, and at 100 the bar is hidden first.
	 */
	public void setSongProgress(int x) {
		if (x == 100) {
			setSupportProgressBarVisibility(false);
		}
		setSupportProgress(x * 100);
	}

  
	/**
	 * Unregisters the position receiver only when the flag shows it was registered, then stops the
	 * service; a failure shows a toast with the exception.
	 */
	private void stopMyPlayService() {
		if (mBroadcastIsRegistered) {
			try {
				unregisterReceiver(broadcastReceiver);
				mBroadcastIsRegistered = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try
		{
			stopService(serviceIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
			 
	       	Toast.makeText(getApplicationContext(), ex.getClass().getName() + " " + ex.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The "result" extra drives three cases. "Loading" only redraws the active list. "Executed"
	 * marks the playing song with status 20, logs PlaySong, refreshes the ad, redraws the list and
	 * puts the song title in the subtitle. Any other value marks the song with status 99 and logs
	 * Hata-Play with its url. A missing extra throws inside the try and is only printed.
	 */
	protected void songLoaded(Intent intent) {
		String result = intent.getStringExtra("result");

		try {
			Song activeSong = MyPlayService.getPlayingSong();
			
			if(!result.equals("Loading"))
				refreshAd(adViewSmall);

			if (!result.equals("Executed") && !result.equals("Loading")) {
				String url = "";
				if (activeSong != null && activeSong.songurl != null)
					url = activeSong.songurl;
				if (activeSong != null)
					activeSong.status = 99;
				webLog("Hata-Play", "result=" + result, url);
			} else {
				if (result.equals("Executed")) {
					String url = "";
					String performer = "";
					String songId = "";
					String songName = "";
					String sourceSite = "";
					if (activeSong != null) {
						url = activeSong.songurl;
						// Each field has "&" replaced by a space because the fields are joined
						// into one query string, where an "&" would split a value into another
						// parameter.
						performer = activeSong.performer.replace("&", " ");
						songId = activeSong.songId.replace("&", " ");
						songName = activeSong.songName.replace("&", " ");
						sourceSite = activeSong.sourceSite.replace("&", " ");
						activeSong.status = 20;
					}
					webLog("PlaySong", "performer=" + performer + "&songId="
							+ songId + "&songName=" + songName + "&sourceSite="
							+ sourceSite, url);
				}
				notifyActiveList();
				if (!result.equals("Loading"))
					getSupportActionBar().setSubtitle(activeSong.title);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	 

	/**
	 * Runs on the UI thread because WebView calls must happen there. The text in what is appended
	 * raw as its own query parameters, with < and > turned into spaces, and only url is
	 * URL-encoded. For example webLog("Ara", "q=abc", null) yields
	 * ...&state=Ara&src=android&v=...&q=abc&api=...&keyw=...&url= with an empty url value.
	 * Failures are only printed.
	 */
	private void webLog(final String state, final String what, final String url) {

		runOnUiThread(new Runnable() {
			public void run() {

				try {
					String s, xurl2;
					if (url == null)
						xurl2 = "";
					else
						xurl2 = url;

					if (what == null)
						s = "";
					else
						s = what;

					// Country code from getUserCountry; it is an empty string when none is found.
					String locale = getUserCountry(context);
					String url2 = "https://www.stats-host.example/genericStart.php?apk="
							+ MainActivity.ApplinkName + "&locale=" + locale + 
								"&state="+state+"&src=" + Source + "&v=" + versionName + "&" + s.replace("<", " ").replace(">", " ") + 
								"&api=" + apiLevel + "&phone=" + deviceName + "&keyw=" + editxtKeyword.getText().toString().replace("<", " ").replace(">", " ") + 
								"&url=" + URLEncoder.encode(xurl2, "UTF-8");
					webVAnalytics.loadUrl(url2);

					

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Reports a VK user id with locale, source, version, API level and device name through the
	 * same hidden WebView, on the UI thread.
	 */
	private void webNewUser(final String vkUserid) {

		runOnUiThread(new Runnable() {
			public void run() {

				try {
					String locale = getUserCountry(context);
					String url2 = "https://www.stats-host.example/newUser.php?apk="
							+ MainActivity.ApplinkName + "&locale=" + locale + 
								"&vkUserid="+ vkUserid + 
									"&src=" + Source + "&v=" + versionName + "&&api=" + apiLevel + "&phone=" + deviceName;
					webVAnalytics.loadUrl(url2);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Callers set MyPlayService.activePlaylist and its loadingSongPos before calling this. When a
	 * network is up, the service is started and both receivers are registered. When offline, the
	 * progress bar is hidden and a dialog asks the user to connect.
	 */
	private void playAudio() {

		checkConnectivity();

		if (isOnline) {
			try {
				startService(serviceIntent);
			} catch (Exception ex) {
				ex.printStackTrace();
			     	Toast.makeText(getApplicationContext(),ex.getClass().getName() + " " + ex.toString(),Toast.LENGTH_LONG).show();
			}

			// enable to register receiver
			registerReceiver(broadcastReceiver, new IntentFilter(
					BROADCAST_ACTION));
			registerReceiver(broadcastReceiverSongLoaded, new IntentFilter(
					BROADCAST_SONG_LOADED));

			mBroadcastIsRegistered = true;

		} else {
			setSupportProgressBarVisibility(false);
			AlertDialog alertDialog = new AlertDialog.Builder(
					MainActivity.this).create();

			// Setting Dialog Title
			alertDialog.setTitle("Network Not Connected...");

			// Setting Dialog Message
			alertDialog
					.setMessage("Please connect to a network and try again");

			// Setting OK Button
			alertDialog.setButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});

			// Showing Alert Message
			alertDialog.show();
		}
	}

	private void checkConnectivity() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// a device without a mobile radio (or without Wi-Fi) has no info for it
		final NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A network that is still connecting counts as online.
		if ((mobile != null && mobile.isConnectedOrConnecting())
				|| (wifi != null && wifi.isConnectedOrConnecting()))
			isOnline = true;
		else
			isOnline = false;

	}

	/**
	 * The raw keyword is logged and saved to history, but the query sent to VK has dots replaced
	 * by spaces and is trimmed, so "a.b. " is searched as "a b". An empty keyword makes
	 * searchMusic ask for recommendations. The keyboard, dashboard and suggestions are hidden, and
	 * the spinner runs until a listener response arrives.
	 */
	private void search(int page) {

		String txt = editxtKeyword.getText().toString();
		webLog("Ara", "q=" + txt, null);
	
		
		txt = txt.replace(".", " ").trim();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editxtKeyword.getWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		layoutDashboard.setVisibility(View.GONE);
		listAutoComplete.setVisibility(View.GONE);

		searchMusic(txt);
		
		setSupportProgressBarIndeterminateVisibility(true);
		
		try
		{
			dbhelper.addSearchHistory(editxtKeyword.getText().toString());
		}
		catch(Exception ex)
		{
			 
		}
		
		

		 
		// The old rows are removed and the searching text is shown until showResults sets the
		// adapter again.
		listSearchResults.setAdapter(null);
		txtVListEmpty.setText(getString(R.string.msg_searching)+ txt );

	}

	public void previousSong(View v) {

		sendControlMediaIntent(v, "previous");
	}

	/**
	 * Makes the now-playing list's playlist the service's active one under PLAYLIST_LOCK, prepares
	 * its loading song and calls playAudio. On any failure the progress bar is hidden and
	 * loadingSongPos is reset to -1. The "next" command is broadcast in both cases.
	 */
	public void nextSong(View v) {

		try
		{
			MyCustomBaseAdapter adapter = (MyCustomBaseAdapter) listNowPlaying.getAdapter();
			synchronized (MyPlayService.PLAYLIST_LOCK) { 
				MyPlayService.activePlaylist = adapter.itemList; 
			}
			adapter.itemList.getLoadingSong();
		
			playAudio();
		}
		catch(Exception ex)
		{
			setSupportProgressBarVisibility(false);
			MyPlayService.activePlaylist.loadingSongPos = -1;
		} 
		sendControlMediaIntent(v, "next");
	}

	public void playPause(View v) {

		sendControlMediaIntent(v, "playPause");

	}

	public void shuffle(View v) {
		sendControlMediaIntent(v, "shuffle");

	}

	/**
	 * Every control command travels on the seek action with action "controlMedia" and playState
	 * naming the command: previous, next, playPause or shuffle.
	 */
	public void sendControlMediaIntent(View v, String playState) {
		try {
			final Intent seekIntent = new Intent(MainActivity.BROADCAST_SEEKBAR);
			seekIntent.putExtra("action", "controlMedia");
			seekIntent.putExtra("playState", playState);
			sendBroadcast(seekIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
				    	  
	    }

	}

	/**
	 * With isRequest set, the first field becomes a four-line box with the request hint. An empty
	 * first field keeps the dialog open and shows a toast. Otherwise the text and email are logged
	 * as Tavsiye with a request= or site= key and the dialog closes.
	 */
	void showSuggestRequestDialog(final boolean isRequest) {

		final TextView site, email;
		final Dialog diag = new Dialog(MainActivity.this);

		diag.setTitle(R.string.name_btn_request);
		diag.setContentView(R.layout.suggest_box);

		site = (EditText) diag.findViewById(R.id.edtxtSuggestedSite);
		email = (EditText) diag.findViewById(R.id.edtxtSuggesterMail);

		if (isRequest) {
			site.setLines(4);
			site.setHint(R.string.name_request);
			site.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}

		Button btnsug = (Button) diag.findViewById(R.id.btnSuggest);
		btnsug.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txtSite = site.getText().toString().trim();
				String txtEmail = email.getText().toString().trim();

				if (txtSite.equals("")) {
					Toast.makeText(MainActivity.this,
							getString(R.string.msg_suggested_site_not_entered),
							Toast.LENGTH_SHORT).show();
				} else {
					webLog(
							"Tavsiye",
							(isRequest ? "request=" : "site=") + txtSite
									+ "&email=" + txtEmail, null);
					Toast.makeText(
							MainActivity.this,
							getString(R.string.msg_suggested_thanks),
							Toast.LENGTH_SHORT).show();
					diag.dismiss();
				}

			}
		});

		diag.show();

	}

	/**
	 * Returns null until onCreate has set the static context.
	 */
	public static String getAndroidString(int id) {

		String s = null;
		if (context != null)
			s = context.getString(id);
		return s;

	}

	/**
	 * A negative height leaves the layout height unchanged; because MATCH_PARENT is -1 and
	 * WRAP_CONTENT is -2, neither can be applied through this method.
	 */
	void setViewVisible(View view, int height) {
		view.setVisibility(View.VISIBLE);
		if (height > -1) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	void setViewHeight(View view, int height) {
		if (height > -1) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	void setViewInVisible(View view) {
		view.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
 
	/**
	 * Back first closes an open suggestion list; otherwise it asks before finishMe, and "no" only
	 * closes the dialog. Back always returns true, so the default back handling never runs; other
	 * keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(listAutoComplete.getVisibility()==View.VISIBLE)
				listAutoComplete.setVisibility(View.GONE);
			else
			{
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
				alertDialog.setTitle(getString(R.string.msg_exit_caption));
				alertDialog.setMessage(getString(R.string.msg_exit));
				alertDialog.setButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishMe();
					}
				});
				alertDialog.setButton2(getString(R.string.dialog_no), (Message) null);
				alertDialog.show();
				  
			}
		}
		else
			r = super.onKeyDown(keyCode, event);
		return r;
	}

	/**
	 * Returns the playing song's page URL, or null when nothing is playing or the URL is empty.
	 */
	String getSongUrl() {
		Song activeSong = MyPlayService.getPlayingSong();
		String url = null;
		if (activeSong!=null && activeSong.pageurl!=null && !activeSong.pageurl.equals("")) {
				url = activeSong.pageurl;
			 
		}
		return url;
	}

	/**
	 * The song URL is read before the switch because both share items use it; any exception shows
	 * an error dialog and falls back to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String url = getSongUrl();

		try {

			switch (item.getItemId()) {

			case R.id.Searching:

				showSearchBox();

				return true;
			case R.id.Share:
				if (url != null) {
					// Removes "mobile/android/" from the page URL, so ".../mobile/android/s/42" is
					// shared as ".../s/42".
					url = url.replace("mobile/android/", "");
					webLog("Paylas", null, url);

					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					String subject = "";
					Song activeSong = MyPlayService.getPlayingSong();
					if(activeSong!=null)
						subject=activeSong.title;		
					String shareBody = subject + " " + url
							+ " find best music for free: " + GooglePlayURL;
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

					Intent si = Intent.createChooser(sharingIntent,
							getString(R.string.msg_share_caption));
					si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(si);
				} else
					Toast.makeText(this, getString(R.string.msg_url_not_found),
							Toast.LENGTH_SHORT).show();

				return true;
			case R.id.ShareApk:
				{
					// The current song URL is only logged; the text shared is the store link.
					webLog("UygulamaPaylas",null,url);
					
					url = GooglePlayURL;

					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					String subject = getString(R.string.msg_share_apk_subject)+ ": " + AppTitle;
					String shareBody = subject + " " + url; 
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

					Intent si = Intent.createChooser(sharingIntent,
							getString(R.string.msg_share_apk_caption));
					si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(si);
				}

				return true;

			case R.id.addComment:

				openStore();
				return true;

			case R.id.suggest:

				showSuggestRequestDialog(true);

				return true;

			case R.id.quit:

				finishMe();

				return true;

			default:

				return super.onOptionsItemSelected(item);
			}
		} catch (Exception ex) {
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

			  alertDialog.setTitle(getString(R.string.msg_error));
			 
			  alertDialog.setButton(getString(R.string.dialog_ok),(Message) null);

			  alertDialog.show();
			  
			  return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Toggles the dashboard; the keyboard is forced open only when it becomes visible and the
	 * keyword box actually takes focus.
	 */
	private void showSearchBox() {
		if (layoutDashboard.getVisibility() != View.VISIBLE)
			layoutDashboard.setVisibility(View.VISIBLE);
		else
			layoutDashboard.setVisibility(View.GONE);

		if (layoutDashboard.getVisibility() == View.VISIBLE
				) {
			if (editxtKeyword.requestFocus())
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Stops the service before finishing; onDestroy then kills the process.
	 */
	private void finishMe() {
		stopMyPlayService();
		finish();

	}

	private void cancelNotification() {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) getSystemService(ns);
		nMgr.cancel(NOTIFICATION_ID);

	}

	/**
	 * After onCreate these hold the shorter and longer screen sides, whatever the orientation.
	 */
	int winWidth = 0;
	int winHeight = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		forceTabs();
	}

	
	/**
	 * Calls setHasEmbeddedTabs(true) through reflection on the runtime action bar class, so the
	 * tabs sit inside the bar instead of a separate row. Any failure, such as a missing method, is
	 * ignored. It runs again on every configuration change.
	 */
	public void forceTabs() {
	    try {
	      // get ActionBar class
	      ActionBar actionBar = this.getSupportActionBar();
	      // get "setHasEmbeddedTabs" method
	      Method setHasEmbeddedTabsMethod = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
	      // set "setHasEmbeddedTabs" accessible using reflection
	      setHasEmbeddedTabsMethod.setAccessible(true);
	      // invoke with true to force embedded tabs
	      setHasEmbeddedTabsMethod.invoke(actionBar, true);
	    } catch (Exception e) {}
	  }
	
	/**
	 * Makes the ad visible and loads a new request each call; the emulator is registered as a test
	 * device.
	 */
	private void refreshAd(AdView adRefreshed) {
		if (adRefreshed != null) {
			 adRefreshed.setVisibility(View.VISIBLE);
			AdRequest request = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adRefreshed.loadAd(request);
		}

	}

	public static void showSuggestBox() {
		
		
	}

	/**
	 * A model that already starts with the manufacturer, or starts with "unknown", is not
	 * prefixed. Model "Maker X1" with product "x1" gives "Maker X1 (x1)", and model "Z2" from
	 * "Maker" gives "Maker - Z2 (z2)".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String product = Build.PRODUCT;
		if (model.startsWith(manufacturer)
				|| model.toLowerCase(Locale.US).startsWith("unknown")) {
			return model + " (" + product + ")";
		}
		return manufacturer + " - " + model + " (" + product + ")";
	}

	private void UpdateMediaPosition(Intent intent) {
		try {

			// Both values arrive as strings; a missing or non-numeric extra throws, is printed and
			// leaves the seek bar as it was.
			int currentPosition = Integer.parseInt(intent
					.getStringExtra("counter"));
			int songDuration = Integer.parseInt(intent
					.getStringExtra("mediamax"));

			// The max is set before the progress so the new position is not clamped to the
			// previous song's max.
			seekBar.setMax(songDuration);
			seekBar.setProgress(currentPosition);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Uses the SIM country first, then the network country on devices that are not CDMA; both are
	 * lowercased with Locale.US. CDMA devices fall back to the configured locale's country, and
	 * any failure leaves the empty string.
	 */
	public static String getUserCountry(Context context) {

		String myCountryCode = "";

		try {
			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
				myCountryCode = simCountry.toLowerCase(Locale.US);
			} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA (would be unreliable)
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					myCountryCode = networkCountry.toLowerCase(Locale.US);
				}
			} else { // device is CDMA
				myCountryCode = context.getResources().getConfiguration().locale
						.getCountry();
			}
		} catch (Exception e) {
		}

		return myCountryCode;
	}
	 
	void prepareInterstitial() {
	}

    protected void showInterstitial() {
    }
	
	/**
	 * Redraws favorites only if the favorites tab has created its adapter.
	 */
	public  void notifyFavoriteSongs() {
		
		if(listAdapterFavorites!=null)
			listAdapterFavorites.notifyDataSetChanged();
	}
	
	/**
	 * Static so callers without an activity reference can redraw the rows of whichever list is on
	 * screen.
	 */
	public static void notifyActiveList() {
		
		if(listActive!=null)
			listActive.notifyDataSetChanged();
	}
	
	/**
	 * Each case hides the dashboard, shows one list and hides the other two, builds a fresh
	 * adapter and makes it listActive. Any exception, for example when the service has no playlist
	 * yet, is swallowed and leaves the views half switched.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		try
		{
			switch (tab.getPosition()) {
			case 0:
				{
					// While the web search task runs, its query is shown after the searching
					// message.
					if(searchbg.getStatus()==AsyncTask.Status.RUNNING)
						txtVListEmpty.setText(getString(R.string.msg_searching)+ searchbg.txt );
					else
						txtVListEmpty.setText(null);
					
					selectedTab = VisibleTabs.Search;
	
					layoutDashboard.setVisibility(View.GONE);
					
					listSearchResults.setVisibility(View.VISIBLE);
					listNowPlaying.setVisibility(View.GONE);
					listFavorites.setVisibility(View.GONE);
					
					
					listAdapterSong = new MyCustomBaseAdapter(MainActivity.this,	playlist);
					listSearchResults.setAdapter(listAdapterSong);
					listAdapterSong.notifyDataSetChanged();
					MainActivity.listActive = listAdapterSong;
					
				}
				break;
			case 1:
	
				{
			
					txtVListEmpty.setText(getString(R.string.msg_nowplaying_empty));
					selectedTab = VisibleTabs.NowPlaying;
					layoutDashboard.setVisibility(View.GONE);
					listSearchResults.setVisibility(View.GONE);
					listNowPlaying.setVisibility(View.VISIBLE);
					listFavorites.setVisibility(View.GONE);
	
					listAdapterNowPlaying = new MyCustomBaseAdapter(
							MainActivity.this,
							MyPlayService.activePlaylist);
					listNowPlaying.setAdapter(listAdapterNowPlaying);
					listAdapterNowPlaying.notifyDataSetChanged();
					MainActivity.listActive = listAdapterNowPlaying;
					// A position of -1 means nothing is playing, so no row is selected.
					if(MyPlayService.activePlaylist.playingSongPos > -1)
					{
						listNowPlaying.setSelection(MyPlayService.activePlaylist.playingSongPos);
						
						 // smoothScrollToPosition is only called on API levels above ECLAIR_MR1
						 // (7).
						 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
						{
							 listNowPlaying.smoothScrollToPosition(MyPlayService.activePlaylist.playingSongPos);
					     }
					}
					
					
				}
				break;
			case 2:
				{
			
					txtVListEmpty.setText(getString(R.string.msg_favorites_empty));
					selectedTab = VisibleTabs.Lists;
					layoutDashboard.setVisibility(View.GONE);
					listSearchResults.setVisibility(View.GONE);
					listNowPlaying.setVisibility(View.GONE);
					listFavorites.setVisibility(View.VISIBLE);
			
					try
					{
						// Favorites are read from the database on every selection; if that fails
						// the previous songs stay.
						playlistFavorites.songs = dbhelper.getFavoriteSongs();			
					}
					catch(Exception ex)
					{
						 
					}
					
					listAdapterFavorites = new MyCustomBaseAdapter(
							MainActivity.this,
							playlistFavorites);
					listFavorites.setAdapter(listAdapterFavorites);
					listAdapterFavorites.notifyDataSetChanged();
					MainActivity.listActive = listAdapterFavorites;

				}
				break;
			}
		}
		catch (Exception ex) {
			 
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	
	
	/*
	 * This class is used for searching song on the web and parsing results.
	 */
	private class SearchBg extends AsyncTask<String, Void, String> {

		// Params, Progress, Result
		ArrayList<Song> songResults = new ArrayList<Song>();
		/**
		 * Query text and page; doInBackground returns "" when txt is null and defaults page to
		 * "0".
		 */
		public String txt = null, page = null;

		protected void onPreExecute() {
		}

		/**
		 * A cancelled task starts a replacement with the same query and page and stores it in
		 * searchbg, so cancelling restarts the search rather than ending it.
		 */
		protected void onCancelled() {
			searchbg = new SearchBg();
			searchbg.page = page;
			searchbg.txt = txt;
			searchbg.execute();
			super.onCancelled();
		}

		/**
		 * The JSON object is cut out from the first '{' to the last '}' of the response.
		 * Cancellation is checked before, during and after the loop and returns "". rescode is set
		 * to 510 just before the check, so the results branch runs. Any exception is logged as
		 * Hata-Parse and its text becomes the result.
		 */
		public String parseSearchResultsFizy(String response) {

			String result = "";

			try {
				if (this.isCancelled())
					return "";

				songResults = new ArrayList<Song>();
				// Just get json object
				String res = response.substring(response.indexOf('{'),
						response.lastIndexOf('}') + 1);

				JSONObject jsono = new JSONObject(res);

				int rescode;

				rescode = 510;
				if (rescode == 500)
					return "500";
				else if (rescode == 510) {

					// get an array from the JSON object
					JSONArray jarray = jsono.getJSONArray("results");

					// look the array
					for (int i = 0; i < jarray.length(); i++) {
						if (this.isCancelled())
							return "";

						// get an object from array
						JSONObject jo = jarray.getJSONObject(i);

						// Create a song object
						Song song = new Song("fizy");

						// parse information to song object
						song.songId = jo.getString("id");
						song.duration = jo.getInt("duration");
						song.albumName = jo.getJSONObject("album").getString(
								"name");
						song.albumBGUrl = jo.getJSONObject("album").getString(
								"cover_small");
						song.performer = jo.getJSONObject("artist").getString(
								"name");
						song.songName = jo.getString("name");
						if (song.songName == null || song.songName.equals(""))
							song.songName = song.title;

						song.pageurl = "http://fizy.com/mobile/android/s/"
								+ song.songId;

						songResults.add(song);
					}

					if (this.isCancelled())
						return "";

					result = String.valueOf(rescode);
				} else {
					webLog("Hata-Parse", "msg=" + response, null);

					result = jsono.getString("msg");
				}
			} catch (Exception ex) {
				webLog("Hata-Parse", "ex=" + ex.toString(), null);

				result = ex.toString();
			}

			return result;

		}
		
		/**
		 * Reads feed.entry and, for each entry, takes the first media$content url whose yt$format
		 * is 6. Entries with no such url or with broken fields are skipped by the inner catch. The
		 * method returns "510" even when no song was added, and "" when cancelled.
		 */
		public String parseSearchResultsYT(String response) {

			String result = "";

				try {
					if (this.isCancelled())
						return "";
	
					songResults = new ArrayList<Song>();
					// Just get json object
					response = response.substring(response.indexOf('{'),response.lastIndexOf('}') + 1);
	
					JSONObject jsono = new JSONObject(response);
					JSONArray jarray = jsono.getJSONObject("feed").getJSONArray("entry");
	
					// look the array
					for (int i = 0; i < jarray.length(); i++) {
						if (this.isCancelled())
							return "";
	
						// get an object from array
						JSONObject jo = jarray.getJSONObject(i);
	
						// Create a song object
						
						try
						{
							JSONObject joMedia = jo.getJSONObject("media$group");
							JSONArray mediaContents = joMedia.getJSONArray("media$content");
							String songurl = null;
							for (int j = 0; j < mediaContents.length(); j++) {
								JSONObject jt = mediaContents.getJSONObject(j);
								if (jt.getInt("yt$format") == 6){
									songurl = jt.getString("url");
									break;
								}
							}
							 
							if (	songurl!=null && !songurl.equals("")){
								
								Song song = new Song("youtube");
								// parse information to song object
		
								song.songId = joMedia.getJSONObject("yt$videoid").getString("$t");
								// Titles come HTML-escaped, so htmlUnescape restores the five
								// entities it knows.
								song.title = htmlUnescape(jo.getJSONObject("title").getString("$t"));
								song.albumBGUrl = "http://img.youtube.com/vi/" + song.songId + "/default.jpg";
								
								song.songId = joMedia.getJSONObject("yt$videoid").getString("$t");
								song.duration = joMedia.getJSONObject("yt$duration").getInt("seconds");
								song.songName = song.title;
								
								 
								 
								song.pageurl = "http://m.youtube.com/watch?v=" + song.songId;
		
								songResults.add(song);
							}
						}
						catch (Exception ex) { 
						}
						
					}
	
					if (this.isCancelled())
						return "";
	
					result = "510";
				} catch (Exception ex) {
					webLog("Hata-Parse", "ex=" + ex.toString(), null);
	
					result = ex.toString();
				}

			 
			return result;

		}
		
	/**
	 * Replacements run in order with "&amp;" first, so "&amp;lt;" becomes "&lt;" and then "<".
	 */
	private String htmlUnescape(String title) {
		return title
				.replace("&amp;","&")
				.replace("&quot;","\"")
				.replace("&#039;","'")
				.replace("&lt;","<")
				.replace("&gt;",">");
				 
				 
	}

	/**
	 * No query returns "" at once. An empty query asks the feed for today's most popular music,
	 * prefixed by the country code and a slash when one is known, for example "de/". Other queries
	 * run a URL-encoded video search limited to 50 results. Any Throwable is logged as Hata-Arama
	 * and its message is returned.
	 */
	@Override
	protected String doInBackground(String... params) {

		String result = "";

		if (this.isCancelled())
			return "";

		if (txt == null)
			return "";

		if (page == null)
			page = "0";
		try {
			
			String url ="";
			if(txt.equals("")){
				String locale = getUserCountry(MainActivity.context);
				if (!locale.equals("")) locale += "/";

				url="https://gdata.youtube.com/feeds/api/standardfeeds/" +  locale +
						"most_popular_Music?v=2&alt=json&format=1&max-results=50" +
						"&time=today" +
						"&fields=entry(media:group(yt:duration,yt:videoid,media:content)," +
							 "published,id,title,yt:statistics,app:control,gd:rating)";	 	
			}
			else{				
				url="https://gdata.youtube.com/feeds/api/videos?" +
						"start-index=1&max-results=50&v=2&category=Shows|Music|Entertainment&format=1" +
						"&alt=json" +
						"&fields=entry(media:group(yt:duration,yt:videoid,media:content)," +
							"published,id,title,yt:statistics,app:control,gd:rating)" +
						"&q="+ URLEncoder.encode(txt,"UTF-8") ;
			}
			
			
			String response = MyPlayService.readFromUrl(url);
			
			result =parseSearchResultsYT(response);
			
		} catch (Throwable t) {

			webLog("Hata-Arama", "ex=" + t.toString(), null);

			result = t.getMessage();
			
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	/**
	 * "500" means no results and "510" means songResults holds this task's songs. Every other
	 * value, including "" from a cancelled task or a null query, goes to the error toast.
	 */
	@Override
	protected void onPostExecute(String result) {
							
		refreshAd(adViewSmall);
		
		setSupportProgressBarIndeterminateVisibility(false);
		txtVListEmpty.setText(null);
		
		if (result != null && result.equals("500")) {
			webLog("SonucYok", null, null);

			Toast.makeText(MainActivity.this,
					getString(R.string.msg_search_no_results),
					Toast.LENGTH_LONG).show();
		} else if (result != null && result.equals("510")) {

			if (listAdapterSong == null) {
				playlist = new Playlist();
				playlist.songs = songResults;
				listAdapterSong = new MyCustomBaseAdapter(MainActivity.this, playlist);
				MainActivity.listActive = listAdapterSong;
			} else {
				// The existing adapter's Playlist is changed in place, so any other holder of that
				// same Playlist object also sees the new songs.
				listAdapterSong.getList().songs.clear();
				listAdapterSong.getList().songs.addAll(songResults);
			}

			listSearchResults.setAdapter(listAdapterSong);

		} else {

			// The source site's name is stripped from the message before it is shown.
			if(result!=null)
				result = result.replace("fizy.com", "").replace("fizy", "");
			Toast.makeText(MainActivity.this,
					getString(R.string.msg_search_error) + " : " + result,
					Toast.LENGTH_LONG).show();

		}
	}
}

	/**
	 * One instance per list: search, now playing and favorites all start playback through it.
	 */
	public class OnListItemClickListener implements
			AdapterView.OnItemClickListener {

		public OnListItemClickListener() {
		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Shows the window progress bar at 3% (300 of 10000); the spinner is hidden unless the
			// web search task is still running.
			setSupportProgressBarVisibility(true);
			setSongProgress(3);
			if (searchbg == null
					|| searchbg.getStatus() != AsyncTask.Status.RUNNING)
				setSupportProgressBarIndeterminateVisibility(false);

			try {
				final ListView lst = (ListView) parent;
				MyCustomBaseAdapter adapter = (MyCustomBaseAdapter) lst
						.getAdapter();
				// The tapped list's playlist becomes the service's active one under PLAYLIST_LOCK
				// before the tapped row is marked as loading and playAudio starts the service.
				synchronized (MyPlayService.PLAYLIST_LOCK) {
					MyPlayService.activePlaylist = adapter.itemList;
				}
				adapter.itemList.loadingSongPos = position;
				playAudio();

			} catch (Exception ex) {
				// On failure the progress bar is hidden and the loading mark is cleared with -1.
				setSupportProgressBarVisibility(false);
				MyPlayService.activePlaylist.loadingSongPos = -1;

			}

		}
	}


}
