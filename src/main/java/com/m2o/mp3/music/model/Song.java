/*
 * ActiveAndroid model of a song that is keyed by its source site plus song id, and that key alone
 * drives equality and hashing. Fields without @Column, such as status, albumBG, songurl and
 * imageView, are held only in memory and are not written to the Songs table. Each song points to
 * its owning SongList through the listId column.
 */
package com.m2o.mp3.music.model;

import android.graphics.Bitmap;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Songs")
public class Song extends Model
{
	public int status = 0;
	public Bitmap albumBG = null;
	@Column(name="albumBGUrl")
	public String albumBGUrl = null;
	@Column(name="pageurl")
	public String pageurl = "";
	public String songurl = "";
	@Column(name="songId")
	public String songId = "";
	@Column(name="title")
	public String title = "";
	public Object imageView = null;
	@Column(name="playCount")
	public int playCount = 0;
	@Column(name="ownerId")
	public int ownerId=0;
    @Column(name="sort")
	public int sort;
    @Column(name="listId")
    public SongList songList;
    @Column(name="sourceSite",notNull=true)
    public String sourceSite;
    @Column(name="performer")
    public String performer;
    @Column(name="albumName")
    public String albumName;
    @Column(name="songName")
    public String songName;
    @Column(name="duration")
    public int duration;

	public Song()
	{
	}

	/**
	 * Copies each field by assignment, so songList, albumBG and imageView are shared with old
	 * rather than duplicated.
	 */
	public Song(Song old){
		sort=old.sort;
		songList=old.songList;
		status = old.status;
		sourceSite = old.sourceSite;
		performer=old.performer;
		albumName=old.albumName;
		songName=old.songName;
		albumBG = old.albumBG;
		albumBGUrl=old.albumBGUrl;
		pageurl=old.pageurl;
		songurl=old.songurl;
		songId=old.songId;
		title=old.title;
		imageView=old.imageView;
		duration=old.duration;
		playCount=old.playCount;
		ownerId=old.ownerId;
	}

    public Song(String source)
    {
        sourceSite = source;
    }

	/**
	 * Derives ownerId from the songId text before the first underscore, so "123_456" gives 123. A
	 * songId without an underscore leaves 0, and the split is then repeated on every call. A
	 * non-numeric prefix makes parseInt throw.
	 */
	public int getOwnerId(){
		if(ownerId==0){
			String[] sarr=songId.split("_");
			if(sarr!=null && sarr.length>1)
				ownerId=Integer.parseInt(sarr[0]);
		}
		return ownerId;
	}

    public String getSongKey()
    {
        return sourceSite + " " +songId;
    }

    public String getDurationText()
    {
        // Treats duration as seconds: a duration of 125 gives 2 and 5, formatted as "2:05".
        int minutes = duration / 60;
        int seconds = duration % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

	@Override
	public String toString()
	{
		return "[" + getDurationText() + "] "+title;
	}

    @Override
    public boolean equals(Object obj)
    {
        // Compares with getClass rather than instanceof, so an instance of a Song subclass is
        // never equal to a plain Song.
        if ((obj == null) || (getClass() != obj.getClass()))
        {
            return false;
        }
		Song song2 = (Song)obj;
        return getSongKey().equals(song2.getSongKey());
    }

    @Override
    public int hashCode()
    {
        return getSongKey().hashCode();
    }
}
