/*
 * Backs a list of recommendations, giving each row a placeholder picture, a 1-based rank, a name
 * and an optional second name, and asks the ImageLoader for the row's artwork. urlMap remembers
 * which ImageView requested each URL. onBitmapLoaded sets the bitmap only if that view's tag still
 * holds the same URL, so a view reused for another row keeps its own image.
 */
package com.norlenia.susumeru;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class ResultAdapter extends BaseAdapter {
	private static final int[] default_artwork = new int[] {
	    R.drawable.artwork_0,
	    R.drawable.artwork_1,
	    R.drawable.artwork_2,
	    R.drawable.artwork_3,
	    R.drawable.artwork_4,
	    R.drawable.artwork_5,
	    R.drawable.artwork_6,
	    R.drawable.artwork_7,
	    R.drawable.artwork_8,
	    R.drawable.artwork_9,
	};
	
	private final Context context;
	private final LayoutInflater inflater;
	
	private final ImageLoader loader;
	/**
	 * Holds the latest view for each URL; a newer request for the same URL replaces the earlier
	 * view.
	 */
	private final HashMap<URL, ImageView> urlMap = new HashMap<URL, ImageView>();
	
	private final List<CloudConnection.Recommendation> recommendations;
	
	ResultAdapter(Context context, List<CloudConnection.Recommendation> recs, ImageLoader loader) {
		this.context = context;
		this.recommendations = recs;
		this.loader = loader;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return recommendations.size();
	}

	@Override
	public Object getItem(int pos) {
		return recommendations.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// IDs come from the name's hash, so rows with equal names get equal IDs.
		return recommendations.get(pos).name.hashCode();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		CloudConnection.Recommendation r = recommendations.get(pos);
		
		View v = convertView;
		
		if (v == null) {
			v = inflater.inflate(R.layout.listitem_result, null);
		}
		
		ImageView artwork = (ImageView)v.findViewById(R.id.artwork);
		TextView number = (TextView)v.findViewById(R.id.number);
		TextView title = (TextView)v.findViewById(R.id.title);
		TextView altTitle = (TextView)v.findViewById(R.id.alternativeTitle);
		
		// The placeholder cycles by position, e.g. row 13 gets artwork_3.
		artwork.setImageResource(default_artwork[pos % default_artwork.length]);
		// A recycled view drops the URL of its earlier row, so that row's bitmap is not applied.
		artwork.setTag(null);
		
		if (r.artworkUrl != null) {
			URL url;
			try {
				url = new URL("http://" + r.artworkUrl);
				artwork.setTag(url);
				loader.load(url);
				urlMap.put(url, artwork);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		number.setText(String.valueOf(pos + 1));
		title.setText(r.name);
		
		if (r.alternativeName != null) {
			altTitle.setText(r.alternativeName);
		} else {
			// Clearing the text keeps a recycled view from showing the earlier row's second name.
			altTitle.setText(null);
		}
		
		return v;
	}
	
	void onBitmapLoaded(URL url, Bitmap bmp) {
		ImageView v = this.urlMap.get(url);
		
		if (v != null) {
			Object tag = v.getTag();
			if (tag != null && tag.equals(url)) {
				v.setImageBitmap(bmp);
			}
		}
	}
}
