// Stand-in for the VK Android SDK, written for this project.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiAudio {
    public int id;
    public int owner_id;
    public String artist;
    public String title;
    public String url;
    public int duration;

    /**
     * Unlike the SDK class, this stub reads no album or lyrics ids.
     */
    public VKApiAudio(JSONObject from) {
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        artist = from.optString("artist");
        title = from.optString("title");
        url = from.optString("url");
        duration = from.optInt("duration");
    }

    public int getId() {
        return id;
    }
}
