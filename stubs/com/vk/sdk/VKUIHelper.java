// Stand-in for the VK Android SDK, written for this project: there are no VK screens to attach here.
package com.vk.sdk;

import android.app.Activity;

public class VKUIHelper {
    /**
     * These do nothing, whereas the VK SDK records the activity for its own screens.
     */
    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
