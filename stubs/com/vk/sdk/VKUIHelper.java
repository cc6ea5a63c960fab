// Stand-in for the VK Android SDK, written for this project: only remembers the current activity.
package com.vk.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class VKUIHelper {
    private static WeakReference<Activity> topActivity;

    public static void onCreate(Activity activity) {
        topActivity = new WeakReference<Activity>(activity);
    }

    public static void onResume(Activity activity) {
        topActivity = new WeakReference<Activity>(activity);
    }
}
