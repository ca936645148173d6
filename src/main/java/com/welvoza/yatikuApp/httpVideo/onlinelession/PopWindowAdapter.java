/*
 * Shows a list of strings as text rows in a RecyclerView. Each row's text view is tagged with its
 * adapter position and passes clicks to an optional listener, which reads that tag to learn which
 * row was picked.
 */
package com.welvoza.yatikuApp.httpVideo.onlinelession;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvoza.yatikuApp.R;

import java.util.List;

public class PopWindowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private Context context;
	private List<String> list;
	private OnPopWindowListener listener;
	
	public PopWindowAdapter(Context c,List<String> l) {
		super();
		this.context = c;
		this.list = l;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		// The parent is passed with attach false so that RecyclerView itself attaches the row.
		View v = LayoutInflater.from(context).inflate(R.layout.activity_option_popview_item, parent, false);
		PopItemViewHolder popupWindow = new PopItemViewHolder(v);
		return popupWindow;
	}
	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The tag and click listener are reset on every bind, so a recycled holder reports its
        // current row.
        if(viewHolder instanceof PopItemViewHolder){
        	((PopItemViewHolder) viewHolder).tv_item.setText(list.get(position));
			((PopItemViewHolder) viewHolder).tv_item.setTag(position);
        	((PopItemViewHolder) viewHolder).tv_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The listener is read at click time, so one set after binding still receives
					// clicks.
					if(listener != null){
						listener.popItemClick(view);
					}
				}
			});
        }
        
    }
	@Override
	public int getItemCount() {
		// A null list gives zero rows.
		return list != null ? list.size() : 0;
	}
	
	public class PopItemViewHolder extends RecyclerView.ViewHolder {
		private TextView tv_item;
		public PopItemViewHolder(View itemView) {
			super(itemView);
			this.tv_item = (TextView) itemView.findViewById(R.id.popitem_id);
			
		}
		
	}

	/**
	 * The view passed in is the row's TextView, and its Integer tag is the row position.
	 */
	public interface OnPopWindowListener{
		void popItemClick(View v);
	}

	public void setPopWindowListener(OnPopWindowListener l){
		this.listener = l;
	}

}
