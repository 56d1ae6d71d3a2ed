/*
 * Shows playlist entries from the VLC server as list rows, each with the entry's short name and an
 * icon chosen by the file suffix of its uri and by whether it is the entry now playing. The list
 * given to the constructor goes to ArrayAdapter and is also kept here, so callers can read it back
 * through getList.
 */
package com.normero.android.vlcremote.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.normero.android.shaketest.R;

import java.util.List;

public class PlayListAdapter extends ArrayAdapter<JsonObject> {
	private final Activity context;
	private List<JsonObject> list;

	public PlayListAdapter(Activity context, List<JsonObject> list) {	    
	    super(context, android.R.layout.simple_list_item_1, list);	    
	    this.context = context;
	    this.list= list;
	  }

	public List<JsonObject> getList() {
		return list;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = convertView;
		if(rowView== null) {
			rowView = new View(context);
		}
		
		rowView = inflater.inflate(R.layout.playlistrow_layout, null);
	    TextView name = rowView.findViewById(R.id.pl_name);
	    ImageView icon = rowView.findViewById(R.id.pl_icon);
	    
	    JsonObject j = list.get(position);
	    
	    String tmpname = j.get("name").getAsString();
	    // Only the part after the last '/' is shown, e.g. "music/song.mp3" gives "song.mp3"; a
	    // name without '/' is shown whole.
	    name.setText(tmpname.substring(tmpname.lastIndexOf("/")+1));
	    
	    String filename = j.get("uri").getAsString();
	    // Suffix checks are case-sensitive, so "CLIP.MP4" falls to the unknown icon.
	    if (filename.endsWith(".mp4") || filename.endsWith(".avi") || filename.endsWith(".mpg")) {
	    	// A missing "current" field counts as not playing; each of the three groups has a
	    	// plain and a play variant of its icon.
	    	if (j.has("current") && j.get("current").getAsBoolean())
	    		icon.setImageResource(R.drawable.icon_movie_play);
	    	else
	    		icon.setImageResource(R.drawable.icon_movie);
	    }
	    else if (filename.endsWith(".mp3") || filename.endsWith(".wav") || filename.endsWith(".mid")) {
	    	if (j.has("current") && j.get("current").getAsBoolean())
	    		icon.setImageResource(R.drawable.icon_music_play);
	    	else
	    		icon.setImageResource(R.drawable.icon_music);
	    }
	    else {
    		if (j.has("current") && j.get("current").getAsBoolean())
    			icon.setImageResource(R.drawable.icon_unknown_play);
    		else
    			icon.setImageResource(R.drawable.icon_unknown);
    	}
	    
	    return rowView;
	 }
}
