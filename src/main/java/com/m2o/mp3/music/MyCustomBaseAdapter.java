/*
 * Binds the songs of a Playlist to list rows. Each row shows the name, a "performer / album" line
 * and the duration. It also has a favorite star kept in SQLiteHelper, and an icon showing playing,
 * loading or album art. Songs without art are queued on one static SetAlbumPicBG task shared by
 * every adapter. The task receives the row's ImageView so it can fill in the picture later.
 * lockObj serializes queueing and replacing that task across adapters.
 */
package com.m2o.mp3.music;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.m2o.mp3.music.model.Song;

//***********************************  S O N G   I T E M  ******************************************
public class MyCustomBaseAdapter extends BaseAdapter {
	
	/**
	 * An AsyncTask runs only once, so this field is swapped for a fresh task whenever the current
	 * one is not running.
	 */
	static SetAlbumPicBG setAlbumPicBG = new SetAlbumPicBG();
	public Playlist itemList;
	static Object lockObj= new Object();
	SQLiteHelper dbhelper;

	static class ViewHolder {
		TextView txtName;
		TextView txtSinger;
		TextView txtDuration;
	}
	
	public Playlist getList(){
		return itemList;
	}

	private LayoutInflater mInflater;

	public MyCustomBaseAdapter(Context context, Playlist results) {
		itemList = results;
		mInflater = LayoutInflater.from(context);
		dbhelper= new SQLiteHelper(MainActivity.context);
	}

	@Override
	public int getCount() {
		return itemList.songs.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;		
		// Inflates only when there is no recycled row; otherwise the cached text views are taken
		// back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, null);

			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.line1);
			holder.txtSinger = (TextView) convertView.findViewById(R.id.line2);
			holder.txtDuration = (TextView) convertView.findViewById(R.id.duration);
			convertView.setTag(holder);
		}
		else		
			holder = (ViewHolder) convertView.getTag();
				
		
		final Song song = itemList.songs.get(position);
		
		final ImageView indicator= (ImageView)convertView.findViewById(R.id.icon);

		final ImageButton btnFav= (ImageButton)convertView.findViewById(R.id.btnFavorite);
    	// The listener is reset on every bind because rows are recycled. It then sets the star
    	// from the stored favorite state after the toggle, not by flipping the current image.
    	btnFav.setOnClickListener(new View.OnClickListener() {
    		 
            @Override
            public void onClick(View v) {
            	try {
            		// favoriye ekle veya cikar
    				final Song song = itemList.songs.get(position);
    				dbhelper.addRemoveFavorite(song);
    				
    				if (dbhelper.isFavoriteSong(song))
    					btnFav.setImageResource(R.drawable.star_on);
    				else
    					btnFav.setImageResource(R.drawable.star_off);
    			} catch (Exception e) {
    				if (MainActivity.context!=null)
    					Toast.makeText(MainActivity.context, MainActivity.getAndroidString(R.string.msg_error)+ " "+ e.toString().replace("fizy.com", "").replace("fizy", "") ,Toast.LENGTH_SHORT).show();
    			}
            }
        });
    	// A focusable button inside a list row would take focus and keep row clicks from reaching
    	// the list.
    	btnFav.setFocusable(false);
    	
		if (dbhelper.isFavoriteSong(song))
			btnFav.setImageResource(R.drawable.star_on);
		else
			btnFav.setImageResource(R.drawable.star_off);

		// Oynatilan parca simgesi degistir
		convertView.setBackgroundColor(Color.TRANSPARENT);
		// The playing look needs three things. This list must be the service's active playlist.
		// The position must match. It must be the same Song object, so a stale position in a
		// changed list is not marked.
		if (itemList==MyPlayService.activePlaylist && itemList.playingSongPos == position  && song == itemList.getPlayingSong()) {
			indicator.setImageResource(R.drawable.playing);			
			convertView.setBackgroundColor(0x3085A2A8);
		} 
		else if (itemList==MyPlayService.activePlaylist && itemList.loadingSongPos == position) {
			indicator.setImageResource(R.drawable.loading);
		} 
		else {
			if (song.albumBG!=null)
				indicator.setImageBitmap(song.albumBG);
			else
				indicator.setImageResource(R.drawable.music);				
		}

		synchronized (lockObj) {
			if (song!=null && song.albumBG==null){
				// The view is stored on the song so the background task knows where to put the
				// bitmap. A recycled row can be reassigned to another song before the task
				// finishes.
				song.imageView= indicator;
				setAlbumPicBG.addSong(song);

				if (setAlbumPicBG.getStatus()!= AsyncTask.Status.RUNNING) {	
					setAlbumPicBG= new SetAlbumPicBG();
					setAlbumPicBG.execute();
				}
			}			
		}
		
		holder.txtName.setText(song.songName);
		// For example, performer "A" with no album gives "A / "; with both null the line is empty.
		holder.txtSinger.setText(
				( (song.performer!=null) ? (song.performer + " / ") : "" ) +  ((song.albumName!=null)? song.albumName : "")
		);
		holder.txtDuration.setText(song.getDurationText());
		
		return convertView;
	}
}
