// Stand-in for the VK Android SDK, written for this project: a local sign-in for one user.
package com.vk.sdk;

public class VKSdk {
    private static volatile VKSdkListener listener;
    private static volatile VKAccessToken accessToken;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    public static boolean wakeUpSession() {
        return isLoggedIn();
    }

    public static boolean isLoggedIn() {
        return accessToken != null;
    }

    /** Signs in the local user (id 1, the user that users.get answers) at once. */
    public static void authorize(String... scope) {
        VKAccessToken token = new VKAccessToken();
        token.accessToken = "local-token";
        token.userId = "1";
        accessToken = token;
        VKSdkListener current = listener;
        if (current != null) {
            current.onReceiveNewToken(token);
        }
    }
}
