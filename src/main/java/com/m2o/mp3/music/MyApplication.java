/*
 * Initializes the ActiveAndroid database at application start, printing any initialization
 * exception instead of crashing.
 */
package com.m2o.mp3.music;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

public class MyApplication extends Application {
	   @Override
	   public void onCreate() {
	      super.onCreate();
	      try {
	    	  ActiveAndroid.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	   }
	}
