/*
 * Serves a fixed list of page views to a ViewPager, plus one extra trailing page that is inflated
 * once in the constructor and reused. That trailing page holds replay and continue buttons, which
 * forward clicks to an optional LastPageListener. It also holds a row of right or wrong icons.
 * refreshAnswer stores an answer map and posts message 1 to a Handler; handleMessage then rebuilds
 * the icons from that map on the Handler's looper thread.
 */
package com.welvoza.yatikuApp.httpVideo.onlinelession;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talmenix.util.Util;
import com.welvoza.yatikuApp.R;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PagerAdapter extends android.support.v4.view.PagerAdapter
		implements Handler.Callback {

	private List<View> viewlist;
	private int pageCount = 0;
	private View lastView;
	private int lastPosition = 0;
	private LastPageListener listener;
	private LinearLayout answerLayout;
	private LinearLayout replayBtn;
	private LinearLayout continueBtn;
	private int questionPos = 0;
	private Context context;
	private Map<Integer, Boolean> answerMap;
	private Handler handler;

	public PagerAdapter(Context c, List<View> pagelist,int position) {
		super();
		this.context = c;
		this.viewlist = pagelist;
		this.questionPos = position;
		// Handler(this) binds to the looper of the thread running the constructor, so that thread
		// must have one, and answer refreshes are drawn there.
		handler = new Handler(this);
		// One page is added for the trailing page; for example, 3 list views give 4 pages, and the
		// trailing page sits at position 3.
		pageCount = viewlist.size() + 1;
		lastPosition = viewlist.size();
		lastView = initTheLastPage();
	}
	private View initTheLastPage() {
		View v = LayoutInflater.from(context).inflate(R.layout.activity_option_dialog_lastpage, null);
		answerLayout = (LinearLayout) v.findViewById(R.id.answerLayout);
		replayBtn = (LinearLayout) v.findViewById(R.id.replayBtn);
		// Both buttons carry questionPos as their tag, so the listener can read which question the
		// click belongs to.
		replayBtn.setTag(questionPos);
		continueBtn = (LinearLayout) v.findViewById(R.id.continueBtn);
		continueBtn.setTag(questionPos);
		replayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.replay(view);
				}
			}
		});
		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.continuePlay(view);
				}
			}
		});
		return v;
	}
	public void setLastPageListener(LastPageListener l){
		this.listener = l;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only what == 1 is handled, and that is the code refreshAnswer sends.
		switch (msg.what) {
			case 1:
				// Clearing first keeps repeated refreshes from stacking icons.
				answerLayout.removeAllViews();
				// Icons follow the map's own iteration order, one per entry.
				Set<Map.Entry<Integer, Boolean>> entry = answerMap.entrySet();
				for (Iterator<Map.Entry<Integer, Boolean>> it = entry.iterator(); it.hasNext(); ) {
					Map.Entry<Integer, Boolean> e = it.next();
					boolean isTrue = e.getValue();
					ImageView img = new ImageView(context);
					// Each icon is 30 by 30 with a 5 left margin, all sized through Util.dip2px.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Util.dip2px(context,30),Util.dip2px(context,30));
					lp.leftMargin = Util.dip2px(context,5);
					if(isTrue){
						img.setBackgroundResource(R.drawable.right);
					}else{
						img.setBackgroundResource(R.drawable.wrong);
					}
					answerLayout.addView(img,lp);
				}break;
		}
		// Returning false lets the Handler also run its own handleMessage, which this Handler does
		// not override.
		return false;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is keyed by its own View, because instantiateItem returns the view itself.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The trailing page is removed by reference; other pages are looked up by index in
		// viewlist.
		if (position == lastPosition) {
			container.removeView(lastView);
		} else {
			container.removeView(viewlist.get(position));
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position == lastPosition) {
			container.addView(lastView);
			return lastView;
		} else {
			container.addView(viewlist.get(position));
			return viewlist.get(position);
		}
	}

	/**
	 * Positions above lastPosition throw from List.get.
	 */
	public View getCurrentView(int position) {
		if (position == lastPosition) {
			return lastView;
		}
		if (viewlist != null) {
			return viewlist.get(position);
		}else{
			return null;
		}
	}

	/**
	 * The map is kept by reference and drawn later by handleMessage, not during this call.
	 */
	public void refreshAnswer(Map<Integer, Boolean> map){
		this.answerMap = map;
		if(handler != null){
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Each callback receives the clicked button, whose tag is the question position.
	 */
	public interface LastPageListener{
		void replay(View v);
		void continuePlay(View v);
	}

}
