// Stand-in for the VK Android SDK, written for this project.
package com.vk.sdk;

public class VKAccessToken {
    public String accessToken;
    public String userId;
}
