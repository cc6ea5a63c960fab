// Stand-in for the VK Android SDK, written for this project.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public VKRequest request;
}
