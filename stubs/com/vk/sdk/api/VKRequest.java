// Stand-in for the VK Android SDK, written for this project: the API methods the app uses are
// answered in the process from the catalogue in catalogue.json and delivered on the main thread.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class VKRequest {
    public enum VKProgressType { Downloading, Uploading }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }
    }

    /** The signed-in user (VKSdk.authorize grants the token for this id). */
    private static final int USER_ID = 1;
    private static final String USER = "{\"id\":1,\"first_name\":\"Local\",\"last_name\":\"User\"}";

    /**
     * The catalogue and the user's list live only in this process's memory, so added songs are
     * lost when it ends, unlike VK, which keeps them on the account.
     */
    private static List<JSONObject> catalogue;
    /** The signed-in user's own audio list. */
    private static List<JSONObject> userAudios;

    public final String methodName;
    private final Map<String, Object> parameters;

    public VKRequest(String method, VKParameters params) {
        methodName = method;
        parameters = params != null ? params : Collections.<String, Object>emptyMap();
    }

    /**
     * Unlike the VK SDK, which sends the call over the network in the background, serve runs here
     * on the calling thread and blocks it. Only the listener callback is posted to the main
     * thread, and attemptFailed and onProgress are never called.
     */
    public void executeWithListener(final VKRequestListener listener) {
        final VKResponse response = new VKResponse();
        response.request = this;
        VKError failure = null;
        try {
            response.json = new JSONObject().put("response", serve(methodName, parameters));
        } catch (IllegalStateException e) {
            failure = new VKError("not signed in", e.getMessage());
        } catch (IllegalArgumentException e) {
            failure = new VKError("invalid request", e.getMessage());
        } catch (Exception e) {
            failure = new VKError("server error", methodName + ": " + e);
        }
        if (listener == null) {
            return;
        }
        final VKError error = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onComplete(response);
                }
            }
        });
    }

    private static synchronized Object serve(String method, Map<String, Object> params)
            throws JSONException {
        if (!VKSdk.isLoggedIn()) {
            throw new IllegalStateException(method + ": nobody is signed in");
        }
        if (userAudios == null) {
            userAudios = new ArrayList<JSONObject>();
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        if ("audio.search".equals(method)) {
            String q = required(method, params, "q").toLowerCase();
            for (JSONObject song : catalogue()) {
                if (song.getString("artist").toLowerCase().contains(q)
                        || song.getString("title").toLowerCase().contains(q)) {
                    found.add(song);
                }
            }
            return list(found);
        } else if ("audio.getPopular".equals(method)) {
            return list(catalogue());
        } else if ("audio.getRecommendations".equals(method)) {
            // Recommendations here are catalogue songs the user lacks by an artist the user
            // already has, not a list computed by VK's servers. While the user's list is empty,
            // none are returned.
            for (JSONObject song : catalogue()) {
                if (sameSong(song, false) == null && sameSong(song, true) != null) {
                    found.add(song);
                }
            }
            return list(found);
        } else if ("audio.get".equals(method)) {
            return list(userAudios);
        } else if ("audio.getById".equals(method)) {
            JSONArray songs = new JSONArray();
            for (String key : required(method, params, "audios").split(",")) {
                JSONObject song = byKey(key.trim());
                if (song != null) {
                    songs.put(song);
                }
            }
            return songs;
        } else if ("audio.add".equals(method)) {
            String key = required(method, params, "owner_id") + "_" + required(method, params, "audio_id");
            JSONObject song = byKey(key);
            if (song == null) {
                throw new IllegalArgumentException(method + ": no song " + key);
            }
            JSONObject copy = sameSong(song, false);
            if (copy == null) {
                copy = new JSONObject(song.toString());
                copy.put("owner_id", USER_ID);
                copy.put("id", userAudios.size() + 1);
                userAudios.add(copy);
            }
            return copy.getInt("id");
        } else if ("users.get".equals(method)) {
            return new JSONArray().put(new JSONObject(USER));
        }
        throw new IllegalArgumentException("unknown method " + method);
    }

    private static String required(String method, Map<String, Object> params, String name) {
        Object value = params.get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            throw new IllegalArgumentException(method + ": missing parameter " + name);
        }
        return value.toString().trim();
    }

    private static JSONObject list(List<JSONObject> songs) throws JSONException {
        return new JSONObject().put("count", songs.size()).put("items", new JSONArray(songs));
    }

    /** The song "ownerId_id" from the catalogue or the user's list, or null. */
    private static JSONObject byKey(String key) throws JSONException {
        List<JSONObject> all = new ArrayList<JSONObject>(catalogue());
        all.addAll(userAudios);
        for (JSONObject song : all) {
            if (key.equals(song.getInt("owner_id") + "_" + song.getInt("id"))) {
                return song;
            }
        }
        return null;
    }

    /** The user's copy of the song (or, with artistOnly, any of the user's songs by its artist). */
    private static JSONObject sameSong(JSONObject song, boolean artistOnly) throws JSONException {
        for (JSONObject mine : userAudios) {
            if (mine.getString("artist").equals(song.getString("artist"))
                    && (artistOnly || mine.getString("title").equals(song.getString("title")))) {
                return mine;
            }
        }
        return null;
    }

    private static List<JSONObject> catalogue() throws JSONException {
        if (catalogue == null) {
            InputStream in = VKRequest.class.getResourceAsStream("catalogue.json");
            if (in == null) {
                throw new JSONException("catalogue.json is missing");
            }
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            JSONArray songs = new JSONArray(scanner.hasNext() ? scanner.next() : "[]");
            scanner.close();
            List<JSONObject> loaded = new ArrayList<JSONObject>();
            for (int i = 0; i < songs.length(); i++) {
                loaded.add(songs.getJSONObject(i));
            }
            catalogue = loaded;
        }
        return catalogue;
    }
}
