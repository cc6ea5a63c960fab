/*
 * Wraps MediaPlayer with a tracked State, starting at Idle. The constructor registers the player
 * itself as all six framework listeners. The overridden setters only store the caller's listener,
 * so every callback first updates State where relevant and then forwards the event. isPlaying asks
 * the framework on a pool thread with a three-second limit. prepareAsync marks Preparing before
 * the framework can call back. A release stops playback first. Setting the data source and
 * releasing can each be pushed onto a new thread. A failed data source is reported through onError
 * on the main looper.
 */
package com.m2o.mp3.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class MyMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {
		
	// States enum
	public enum MediaPlayerStates {
		Idle,
		Initialized,
		Error,
		Playing,
		Paused,
		Preparing,
		Prepared,
		PlaybackCompleted,
	}
	
	// Methods
	public MyMediaPlayer (){
		super ();

		// The super setters are needed here, because the overridden ones would only store this as
		// the caller's listener.
		super.setOnPreparedListener(this);
		super.setOnBufferingUpdateListener(this);
		super.setOnCompletionListener(this);
		super.setOnErrorListener(this);
		super.setOnSeekCompleteListener(this);
		super.setOnInfoListener(this);
	}
	
	public boolean isPlayable(){
		// Calls isPlaying, so it can block its caller for up to three seconds.
		return (State!=MediaPlayerStates.Error && State!=MediaPlayerStates.Idle
		&& State!=MediaPlayerStates.Preparing && State!=MediaPlayerStates.Initialized && !isPlaying());
	}
	
	@Override
	public boolean isPlaying(){
		AsyncTask<Void, Void, String> checkIsPlaying = new AsyncTask<Void, Void, String>() {		
			  @Override
			  protected String doInBackground(Void... none) {	
				  // Returns "1" only if State is past preparation and the framework reports
				  // playback.
				  return (State!=MediaPlayerStates.Error && State!=MediaPlayerStates.Idle
							&& State!=MediaPlayerStates.Preparing && State!=MediaPlayerStates.Initialized
							&& isPlayingSuper())
							? "1" : "0";
	        
			  }
	    };
		
	    String ret= "";
	    // not queued behind the app's other tasks (album pictures), which may take long
	    checkIsPlaying.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		try {
			// If the check times out or fails, ret stays "" and the method returns false.
			ret= checkIsPlaying.get(3, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret.equals("1");
	}
	
	protected boolean isPlayingSuper() {
		boolean isplaying= false;

		try {
			// A Throwable from the framework, e.g. when asked in a bad state, is printed and
			// reported as not playing.
			isplaying= super.isPlaying();
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		return isplaying;
	}
	
	public boolean isPreparing(){
		return State==MediaPlayerStates.Preparing;
	}
	
	@Override
    public void start() throws IllegalStateException {
        // Only states before a finished prepare are rejected; Prepared, Paused, Playing and
        // PlaybackCompleted go on to the framework.
        if (State==MediaPlayerStates.Error || State==MediaPlayerStates.Idle
        		|| State==MediaPlayerStates.Preparing || State==MediaPlayerStates.Initialized)
    		throw new IllegalStateException("Illegal State! "+ State);
		
        super.start();
    }
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is a new Idle player that receives only the stored listeners, not the data
		// source or State. Each copy is wrapped separately, so one failure does not skip the rest.
		MyMediaPlayer mp= new MyMediaPlayer();

		try {
			if (myOnPreparedListener!=null) mp.setOnPreparedListener(myOnPreparedListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {	
			if (myOnBufferingUpdate!=null) mp.setOnBufferingUpdateListener(myOnBufferingUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {	
			if (myOnCompletion!=null) mp.setOnCompletionListener(myOnCompletion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {	
			if (myOnError!=null) mp.setOnErrorListener(myOnError);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {	
			if (myOnInfoListener!=null) mp.setOnInfoListener(myOnInfoListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {	
			if (myOnSeekComplete!=null) mp.setOnSeekCompleteListener(myOnSeekComplete);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mp;
	}
	
	@Override
	public void prepareAsync() throws IllegalStateException {
		// set first: the prepared callback may come before prepareAsync returns
		State = MediaPlayerStates.Preparing;
		super.prepareAsync();	
	}
	
	public OnPreparedListener myOnPreparedListener;
	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		// Stores only; the framework listener stays this object.
		myOnPreparedListener= listener;
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			// State changes only for callbacks about this instance, and always before the caller's
			// listener runs.
			if (mp==this) {
				State = MediaPlayerStates.Prepared;
			}
			if (myOnPreparedListener!=null) {
				myOnPreparedListener.onPrepared(mp);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public OnInfoListener myOnInfoListener;
	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		myOnInfoListener= listener;
	}
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		try {
			if (myOnInfoListener!=null) {
				myOnInfoListener.onInfo(mp, what, extra);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returns false whatever the forwarded listener returns.
		return false;
	}
	
	public OnSeekCompleteListener myOnSeekComplete;
	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		myOnSeekComplete= listener;
	}
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		try {
			if (myOnSeekComplete!=null) {
				myOnSeekComplete.onSeekComplete(mp);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public OnBufferingUpdateListener myOnBufferingUpdate;
	@Override
	public void setOnBufferingUpdateListener (OnBufferingUpdateListener listener) {
		myOnBufferingUpdate= listener;
	}	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
			try {
				if (myOnBufferingUpdate!=null) {
					myOnBufferingUpdate.onBufferingUpdate(mp, percent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}
	
	
	public OnErrorListener myOnError;
	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		myOnError= listener;
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Stays false when there is no listener or it throws. The framework then also calls the
		// completion listener, so State can end up as PlaybackCompleted.
		boolean handled= false;
		try {
			if (mp==this) {
				State = MediaPlayerStates.Error;
			}
			if (myOnError!=null) {
				handled= myOnError.onError(mp, what, extra);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return handled;
	}
	
	public OnCompletionListener myOnCompletion;	
	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		myOnCompletion= listener;
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			if (mp==this) {
				State = MediaPlayerStates.PlaybackCompleted;
			}
			if (myOnCompletion!=null) {
				myOnCompletion.onCompletion(mp);	
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		
	}
	
	
	@Override
	public void release(){
		try {	
			// Errors while stopping are ignored so that super.release is still reached.
			if (this.isPlaying())
				this.stop();
		} catch (Throwable e) {
		}
		super.release();
	}
	
	/**
	 * Runs release on its own thread because release can block for up to three seconds in
	 * isPlaying.
	 */
	private Runnable releaser= new Runnable(){
		@Override
		public void run() {
			MyMediaPlayer.this.release();
		}
	};
	
	public void releaseAsync(){	
		new Thread(releaser).start();
	}
	
	void setDataSourceAndPrepare(Context context, Uri uri){
		try {
			this.setDataSource(context, uri);
			this.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// reported as an error, on the main thread as the player's own errors are
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Goes through onError, so State becomes Error and the caller's error listener
					// is informed with MEDIA_ERROR_UNKNOWN.
					onError(MyMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
				}
			});
		}

	}
	
	public void setDataSourceAndPrepareAsync(final Context context, final Uri uri){
		class DataSourceSetter implements Runnable {
			  public void run() {
					setDataSourceAndPrepare(context, uri);
			  }
		}
		// Each call starts a new thread; calls made one after another have no set order.
		new Thread(new DataSourceSetter()).start();

	}
	
	/**
	 * Package-private; in this class it is set by prepareAsync and by the prepared, error and
	 * completion callbacks.
	 */
	MediaPlayerStates State= MediaPlayerStates.Idle;
}
