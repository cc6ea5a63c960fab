/*
 * Downloads album pictures off the UI thread and then shows them. Songs wait in a static queue
 * shared by every task, and addSong feeds it; doInBackground drains the queue into loadedSongs,
 * and showImages, run on the UI thread after the task, puts each bitmap into its song's image
 * view. The static lock guards both lists.
 */
package com.m2o.mp3.music;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.m2o.mp3.music.model.Song;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SetAlbumPicBG extends AsyncTask<Void, Void, String> {
    static ArrayList<Song> activeSongs = new ArrayList<Song>();
    static ArrayList<Song> loadedSongs = new ArrayList<Song>();
    static Object lock = new Object();

    @Override
    protected String doInBackground(Void... params) {
        Song activeSong;

        // Runs until the queue is empty, so songs added while it runs are also handled; a null
        // entry ends the task at once and leaves the rest queued.
        while (activeSongs.size() > 0) {
            try {
                synchronized (lock) {
                    activeSong = activeSongs.get(0);
                    activeSongs.remove(0);
                }
                if (activeSong == null)
                    return "";
                if (activeSong.albumBGUrl == null)
                    continue;
                String albumPicURL = activeSong.albumBGUrl;
                // Songs with an empty URL or a picture already set are skipped and not shown
                // again.
                if (!albumPicURL.equals("") && activeSong.albumBG == null) {
                    URL url = new URL(albumPicURL);
                    activeSong.albumBG = BitmapFactory.decodeStream((InputStream) url.getContent());
                    synchronized (lock) {
                        loadedSongs.add(activeSong);
                    }
                }
            } catch (Exception e) {
                // a failed image load skips to the next queued song
                e.printStackTrace();
            }
        }
        return "Executed";
    }

    void showImages() {
        synchronized (lock) {
            // Each loaded song is shown once, since the list is cleared afterwards; songs without
            // a bitmap or view are skipped.
            for (Song activeSong : loadedSongs) {
                try {
                    if (activeSong.albumBG != null && activeSong.imageView != null) {
                        ImageView iv = (ImageView) activeSong.imageView;
                        iv.setImageBitmap(activeSong.albumBG);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            loadedSongs.clear();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        showImages();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        showImages();
    }

    public synchronized void addSong(Song song) {
        synchronized (lock) {
            activeSongs.add(song);
        }
    }

}
