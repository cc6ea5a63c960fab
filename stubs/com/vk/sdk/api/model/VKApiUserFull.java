// Stand-in for the VK Android SDK, written for this project.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUserFull {
    public int id;

    public VKApiUserFull(JSONObject from) {
        // Reads only id, unlike the SDK, which parses many more user fields.
        id = from.optInt("id");
    }
}
