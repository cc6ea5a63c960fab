/*
 * ActiveAndroid model of a named song list, which songs reference through their listId column.
 */
package com.m2o.mp3.music.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name="Lists")
public class SongList extends Model
{
    @Column(name="name",notNull=true)
    public String name;
    @Column(name="type")
    public String type;
    @Column(name="max_sort")
    public int max_sort=0;

    /**
     * Returns each Song whose listId points at this list's row.
     */
    public ArrayList<Song> getSongs(){
       return getMany(Song.class,"listId");
    }

    public void removeSong(Song song)
    {
        // Matches rows by list, source site and song id rather than by the given song's row id, so
        // every stored duplicate of that song in this list is deleted.
        List<Song> items = new Select().from(Song.class).where(" listId = ? and sourceSite = ? and songId = ?",
                getId(), song.sourceSite, song.songId).execute();
        for (Song item : items)
            item.delete();

    }
}
