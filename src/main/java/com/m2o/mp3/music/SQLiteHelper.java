/*
 * Stores favourites and play history as ActiveAndroid SongList and Song rows, keeps search history
 * as SearchHistory rows, and copies favourites to the user's VK audio with audio.add. Favourites
 * are cached in a static list and in a map keyed by song key, shared by every instance and guarded
 * by the static lock. getFavoriteSongs fills them and addFavoriteSong writes into them, so that
 * load must come first. When getFavlist has to create the favourites row, it starts a thread that
 * copies the LIST_SONGS rows into the new list and then sends to VK each favourite owned by
 * someone other than the current VK user. Results of an audio.get request go through
 * mRequestListener, which stores each track as a favourite without sending it back.
 */
package com.m2o.mp3.music;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.m2o.mp3.music.model.SearchHistory;
import com.m2o.mp3.music.model.Song;
import com.m2o.mp3.music.model.SongList;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VKApiUserFull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class SQLiteHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = MainActivity.AppDbName;
    public static final int DB_VERSION = MainActivity.appDBVersion;
    public static final String TBL_LIST_SONGS = "LIST_SONGS";
    public static final String TBL_HISTORY = "history";
    /**
     * Cached rows for the favourites and history lists, each loaded or created once and then
     * reused by every instance.
     */
    static SongList favList, historyList;
    /**
     * Guards the favourites cache and the lazy loading of both lists; the copy thread takes it
     * too, so it waits for getFavoriteSongs to finish.
     */
    final static Object lock = new Object();
    /**
     * The map answers membership by song key and the list keeps insertion order; both are null
     * until getFavoriteSongs runs, and each add and remove keeps them in step.
     */
    static HashMap<String, Song> favSongsMap = null;
    static ArrayList<Song> favSongsAL = null;
    /**
     * Reused by each getHistory call, so a list handed out earlier changes on the next call.
     */
    ArrayList<String> history = null;

    public SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Records a play: the history list row is found or created once, then the song gets one row in
     * that list, matched by songId, whose playCount rises on each play; a null song is ignored.
     */
    public static void addPlayHistory(Song song) {
        if (song != null) {
            if (historyList == null)
                synchronized (lock) {
                    if (historyList == null) {
                        try {
                            // executeSingle gives the first match or null; a failing query is only
                            // logged, so the list is then created anew.
                            historyList = new Select().from(SongList.class).where("type = ?", "hist").executeSingle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (historyList == null) {
                            historyList = new SongList();
                            historyList.name = "History";
                            historyList.type = "hist";
                            historyList.save();
                        } // end check if exist
                    }
                } //synchronized
            // Looks only within the history list, so the same song in favourites is a separate
            // row; a new Song built from the given one takes the history list, so the caller's
            // object is not reassigned here.
            Song s = new Select().from(Song.class).where("listId = ? and songId = ? ", historyList.getId(), song.songId).executeSingle();
            if (s == null)
                s = new Song(song);
            s.songList = historyList;
            s.playCount++;
            s.save();
        }
    }

    /**
     * Creates nothing: the models are reached through ActiveAndroid, and this helper's own
     * database is only read, by setFavoritesFirstTime.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Returns the cached favourites row, loading or creating it on first use; newFavList is true
     * only when the row was created in this call, and only then does the first-time copy start, on
     * its own thread so this caller does not wait for it.
     */
    synchronized SongList getFavlist() {
        boolean newFavList = false;
        if (favList == null)
            synchronized (lock) {
                if (favList == null) {
                    try {
                        favList = new Select().from(SongList.class).where("type = ?", "fav").executeSingle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (favList == null) {
                        favList = new SongList();
                        favList.name = "Favorites";
                        favList.type = "fav";
                        favList.save();
                        newFavList = true;
                    } // end check if exist
                }
                if (newFavList) {
                    new Thread() {
                        @Override
                        public void run() {
                            setFavoritesFirstTime();
                        }
                    }.start();
                }
            }
        return favList;
    }

    /**
     * Copies each LIST_SONGS row, in sort order, into the favourites list without sending them to
     * VK one by one, then hands the whole list to addFavsToVK.
     */
    private void setFavoritesFirstTime() {
        try {
            String sql = "SELECT * FROM " + TBL_LIST_SONGS + " order by sort";
            Cursor c = getReadableDatabase().rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String sourceSite = c.getString(c.getColumnIndex("sourceSite"));
                    Song song = new Song(sourceSite);
                    song.sourceSite = c.getString(c.getColumnIndex("sourceSite"));
                    song.performer = c.getString(c.getColumnIndex("performer"));
                    song.albumName = c.getString(c.getColumnIndex("albumName"));
                    song.songName = c.getString(c.getColumnIndex("songName"));
                    song.albumBGUrl = c.getString(c.getColumnIndex("albumBGUrl"));
                    song.pageurl = c.getString(c.getColumnIndex("pageurl"));
                    song.songId = c.getString(c.getColumnIndex("songId"));
                    song.title = c.getString(c.getColumnIndex("title"));
                    song.duration = c.getInt(c.getColumnIndex("duration"));
                    // The owner is the part of songId before the first underscore, so "123_456"
                    // gives ownerId 123; a songId with no underscore leaves ownerId as the
                    // constructor set it.
                    String[] sarr = song.songId.split("_");
                    if (sarr != null && sarr.length > 1) {
                        song.ownerId = Integer.parseInt(sarr[0]);
                    }
                    song.songList = favList;
                    addFavoriteSong(song, false);

                } while (c.moveToNext());
            }
            if (c != null && !c.isClosed())
                c.close();
        } catch (Exception e) {
        }
        // Any exception, such as a non-numeric owner part, stops the copy at that row and is
        // dropped silently; the VK step runs in either case.
        addFavsToVK();
    }

    /**
     * Sends audio.get with no parameters; the answer arrives in mRequestListener, which stores
     * each track as a favourite.
     */
    private void getFavsFromVK() {
        HashMap<String, Object> params = new HashMap<>();
        VKRequest request = new VKRequest("audio.get", new VKParameters(params));
        request.executeWithListener(mRequestListener);
    }

    /**
     * Runs on the copy thread: it polls every 200 ms, with no limit, until MainActivity reports a
     * VK user, then sends each favourite whose ownerId differs from that user's id and sleeps 10 s
     * after each send, so 6 such songs take about a minute.
     */
    private void addFavsToVK() {
        VKApiUserFull user = MainActivity.getVKCurrentUser();
        while (user == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            user = MainActivity.getVKCurrentUser();
        }
        ArrayList<Song> favs = getFavoriteSongs();
        for (Song song : favs) {
            if (song.ownerId != user.id) {
                addSongToVK(song);
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends audio.add only for a songId with exactly two parts, for example "5_7" gives owner_id 5
     * and audio_id 7; no listener is given, so the reply is not read. A null songId throws here
     * and is reported by the toast.
     */
    private void addSongToVK(Song song) {
        HashMap<String, Object> params = new HashMap<>();
        try {
            String[] arr = song.songId.split("_");
            if (arr.length == 2) {
                params.put("owner_id", arr[0]);
                params.put("audio_id", arr[1]);
                VKRequest request = new VKRequest("audio.add", new VKParameters(params));
                request.executeWithListener(null);
            }
        } catch (final Exception e) {
            // may run on the first favourites list's thread, which has no looper for a toast
            final MainActivity activity = MainActivity.context;
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, MainActivity.getAndroidString(R.string.msg_error) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
        }
    }


    void addFavoriteSong(Song song) {
        addFavoriteSong(song, true);
    }

    /**
     * Appends the song to the end of the favourites list and to both caches; favList, favSongsMap
     * and favSongsAL must already be set. Sort steps by 10: with max_sort at 30 the song gets 30
     * and the list's max_sort becomes 40.
     */
    void addFavoriteSong(Song song, boolean addToVK) {
        // the first favourites list adds its older songs from a thread of its own
        synchronized (lock) {
            song.sort = favList.max_sort;
            song.songList = favList;
            song.save();
            favList.max_sort += 10;
            favList.save();
            if (addToVK) {
                addSongToVK(song);
            }
            // A song whose key is already present replaces the map entry but is added to the list
            // a second time.
            favSongsMap.put(song.getSongKey(), song);
            favSongsAL.add(song);
        }
    }

    /**
     * Toggles a song: if its key is cached it is removed from the list and both caches, otherwise
     * it is added and sent to VK. The cache is loaded first so the key check sees stored
     * favourites.
     */
    public void addRemoveFavorite(Song song) {
        if (song != null) {
            if (favSongsMap == null)
                this.getFavoriteSongs();
            synchronized (lock) {
                if (favSongsMap.containsKey(song.getSongKey())) {
                    // delete
                    favList.removeSong(song);
                    favSongsMap.remove(song.getSongKey());
                    favSongsAL.remove(song);
                } else {
                    //add song
                    addFavoriteSong(song);
                }
            }
        }
    }

    /**
     * Saves trimmed text once: null or blank input is ignored, and text already stored is left as
     * it is.
     */
    public synchronized void addSearchHistory(String searchText) {
        if (searchText != null) {
            String s = searchText.trim();
            if (!s.equals("")) {
                SearchHistory hist = new Select().from(SearchHistory.class).where("search_text  = ?", s).executeSingle();
                if (hist == null) {
                    SearchHistory sh = new SearchHistory();
                    sh.search_text = s;
                    sh.save();
                }
            }
        }
    }

    /**
     * Deletes only the first row whose text matches exactly; the text is not trimmed here, unlike
     * in addSearchHistory.
     */
    public void removeHistory(String txt) {
        SearchHistory hist = new Select().from(SearchHistory.class).where("search_text  = ?", txt).executeSingle();
        if (hist != null)
            hist.delete();
    }

    /**
     * Gives up to 10 stored searches starting with firstChars, highest count first and newest
     * first among equal counts; the limit rides inside the orderBy string. Any % or _ in
     * firstChars acts as a LIKE wildcard.
     */
    public synchronized ArrayList<String> getHistory(String firstChars) {
        List<SearchHistory> hist = new Select().from(SearchHistory.class)
                .where("search_text  like ?", firstChars + "%").orderBy("count  desc, ins_date desc limit 10").execute();
        if (history == null)
            history = new ArrayList<>();
        else
            history.clear();
        for (SearchHistory sh : hist)
            history.add(sh.search_text);
        return history;
    }

    /**
     * Turns an audio.get answer into favourites; the two lists are replaced on each answer.
     */
    VKRequest.VKRequestListener mRequestListener = new VKRequest.VKRequestListener() {

        ArrayList<VKApiAudio> audios = new ArrayList<>();
        ArrayList<Song> songResults = new ArrayList<>();

        @Override
        public void onComplete(VKResponse response) {

            audios = new ArrayList<>();
            songResults = new ArrayList<>();

            String methodName = response.request.methodName;
            try {

                // The tracks are either the response array itself or the items array inside a
                // response object; the second form throws JSONException if it is missing too.
                JSONArray items = response.json.optJSONArray("response");
                if (items == null)
                    items = response.json.getJSONObject("response").getJSONArray("items");

                Song song = null;
                VKApiAudio audio;

                for (int i = 0; i < items.length(); i++) {
                    audio = new VKApiAudio(items.getJSONObject(i));
                    audios.add(audio);
                    song = new Song("vk");
                    song.duration = audio.duration;
                    song.ownerId = audio.owner_id;
                    // The key has the owner_audio form that addSongToVK splits, e.g. owner 5 and
                    // audio 7 give "5_7".
                    song.songId = audio.owner_id + "_" + audio.getId();
                    song.songName = audio.title;
                    song.songurl = audio.url;
                    song.pageurl = "https://vk.com/audio" + song.songId;
                    song.performer = audio.artist;
                    songResults.add(song);
                    // false keeps the track from being sent back to VK.
                    addFavoriteSong(song, false);
                }

            } catch (JSONException e) {
                Toast.makeText(MainActivity.context, e.toString(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(VKError error) {
            Toast.makeText(MainActivity.context, error.toString(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            Toast.makeText(MainActivity.context, String.format("Attempt %d/%d failed%n", attemptNumber, totalAttempts), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Returns a copy of the cached favourites, loading them from the favourites list on the first
     * call; the copy is shallow, so callers may change the list but share the Song objects.
     */
    public ArrayList<Song> getFavoriteSongs() {
        synchronized (lock) {
            if (favSongsAL != null)
                return (ArrayList<Song>) favSongsAL.clone();
            else
                favSongsAL = new ArrayList<>();
        }
        // Creates the map, or empties an existing one before it is refilled.
        synchronized (lock) {
            if (favSongsMap == null)
                favSongsMap = new HashMap<>();
            else
                favSongsMap.clear();
        }
        synchronized (lock) { // the first favourites list's thread waits for the songs read here
            getFavlist();
            // Replaces the empty list set above with the stored rows and indexes each by song key.
            favSongsAL = favList.getSongs();
            for (Song song : favSongsAL) {
                favSongsMap.put(song.getSongKey(), song);
            }

            return ((ArrayList<Song>) favSongsAL.clone());
        }
    }

    /**
     * Loads the cache if needed and swallows a failed load, answering false while the cache is
     * missing; song must not be null.
     */
    public boolean isFavoriteSong(Song song) {
        if (favSongsMap == null) {
            try {
                getFavoriteSongs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return favSongsMap != null && favSongsMap.containsKey(song.getSongKey());
    }

}
