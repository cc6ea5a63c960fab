/*
 * Holds the queue of songs and the positions of the loading and playing song, each -1 when none.
 */
package com.m2o.mp3.music;

import com.m2o.mp3.music.model.Song;

import java.util.ArrayList;

public class Playlist {

    public ArrayList<Song> songs = new ArrayList<Song>();
    public int loadingSongPos = -1;
    public int playingSongPos = -1;

    public Playlist() {
    }

    public Song getPlayingSong() {
        return getSong(playingSongPos);
    }

    public Song getLoadingSong() {
        return getSong(loadingSongPos);
    }

    /**
     * Any position outside the list, including -1, gives null.
     */
    private Song getSong(int pos) {
        if (songs == null || songs.size() == 0 || pos < 0 || pos >= songs.size())
            return null;
        else return songs.get(pos);
    }
}
