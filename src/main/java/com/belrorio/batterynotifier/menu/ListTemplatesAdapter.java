/*
 * Adapts a list of Template objects for a ListView. Each row is inflated from the layout its
 * template names and filled with that template's title, icon and counter. A ViewHolder stored in
 * the row's tag caches the three child views, so recycled rows skip the lookups. The counter is
 * hidden unless it is above zero.
 */
package com.belrorio.batterynotifier.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.batterynotifier.R;

import java.util.List;

public class ListTemplatesAdapter extends BaseAdapter {
	
	public final static String TAG = "ListTemplatesAdapter";
	
	private List<Template> mItems = null;
	
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources res;
	
	public ListTemplatesAdapter (Context context, List<Template> items) {
		setItems(items);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		res = mContext.getResources();
	}
	
	@Override
	public int getCount() {
		// A null or empty list reports 0 rows.
		return getItems() != null && !getItems().isEmpty() ? getItems().size() : 0;
	}

	@Override
	public Template getItem(int position) {
		// Returns null when there are no items; otherwise List.get throws for a position outside
		// the list.
		return getItems() != null && !getItems().isEmpty() ? getItems().get(position) : null; 
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		Template item = getItem(position);
		
		//Inflates the view with the corresponding layout
		if (convertView == null) {
			// The layout comes from the item that first creates the row, so a recycled row keeps
			// that layout. Each layout must contain tTitle, iIcon and tCounter.
			convertView = mInflater.inflate(item.getLayout(), parent, false);
			holder = new ViewHolder();
			holder.tTitle = (TextView)convertView.findViewById(R.id.tTitle);
			holder.iIcon = (ImageView)convertView.findViewById(R.id.iIcon);
			holder.tCounter = (TextView)convertView.findViewById(R.id.tCounter);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//Fill the views with their contents
		if (item != null) {
			holder.tTitle.setText(item.getTitle());
			holder.iIcon.setImageResource(item.getIcon());
			// The counter is converted to a String so the number is shown as text and not read as
			// a resource id.
			holder.tCounter.setText(String.valueOf(item.getCounter()));
			// A counter of 0 or less hides the view, e.g. 0 gives GONE and 3 gives VISIBLE.
			holder.tCounter.setVisibility(item.getCounter() > 0 ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView tTitle;
		ImageView iIcon;
		TextView tCounter;
	}
	
	public List<Template> getItems() {
		return mItems;
	}

	public void setItems(List<Template> items) {
		this.mItems = items;
	}

}
