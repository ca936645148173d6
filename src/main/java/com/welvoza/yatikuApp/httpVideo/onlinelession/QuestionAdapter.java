/*
 * Renders the options of one question from a JSON array as RecyclerView rows, showing each
 * element's "Option" string with a letter label chosen by position. The style set through
 * setQuestionStyle selects one view type for every row. When style is 2, type 1 switches to a
 * horizontal holder that shows the option text inside the circle itself. A click on either the
 * label or the content goes to the listener with the view, the option position read from the
 * view's tag, and the page position given at construction. setQuestionStyle must therefore run
 * before rows are created.
 */
package com.welvoza.yatikuApp.httpVideo.onlinelession;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.alibaba.fastjson.JSONArray;
import com.talmenix.widget.CircleTextView;
import com.talmenix.widget.HtmlCodeView;
import com.talmenix.widget.MyWebView;
import com.talmenix.widget.RectTextView;
import com.welvoza.yatikuApp.R;

import java.util.ArrayList;
import java.util.List;

public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * These view type codes equal the style values 1 to 4 that getItemViewType maps.
	 */
	private static final int TYPE_TRUEORFALSE = 1;
	private static final int TYPE_SINGLECHOICE = 2;
	private static final int TYPE_MULTIPLECHOICE = 3;
	private static final int TYPE_INDEFINITECHOICE = 4;
	private JSONArray array;
	private Context context;
	/**
	 * This value is passed back unchanged on every click, so the listener knows which page the
	 * option belongs to.
	 */
	private int pagePosition;
	private List<String> zimuList;
	private QuestionClickListener listener;
	private int style;//题型，决定条目的视图类型
	private int type;//为1时单选题使用横向布局

	public QuestionAdapter(Context c,JSONArray array , int position){
		this.context = c;
		this.array = array;
		this.pagePosition = position;
		zimuList = new ArrayList<String>();
		// One letter label per option, A to Z.
		zimuList.add("A");zimuList.add("B");zimuList.add("C");zimuList.add("D");
		zimuList.add("E");zimuList.add("F");zimuList.add("G");
		// Appends H through Z, giving 26 labels; position 0 maps to "A" and position 25 to "Z".
		for (char c = 'H'; c <= 'Z'; c++) zimuList.add(String.valueOf(c));
	}

	@Override  
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		// type is consulted only for single choice. Style 4 uses the same layout and holder as
		// multiple choice.
		try {
			if(i == TYPE_TRUEORFALSE){
				View v = LayoutInflater.from(context).inflate(R.layout.activity_option_trueorfalse, parent, false);
				return new TrueOrFalseHolder(v);
			}else if(i == TYPE_SINGLECHOICE){
				if(type == 1){
					View v = LayoutInflater.from(context).inflate(R.layout.activity_option_horizontalholder, parent, false);
					return new HorizontalSingleHolder(v);
				}else{
					View v = LayoutInflater.from(context).inflate(R.layout.activity_option_question_item, parent, false);
					return new SingleChioceHolder(v);
				}
			}else if(i == TYPE_MULTIPLECHOICE){
				View v = LayoutInflater.from(context).inflate(R.layout.activity_option_multiplechoice, parent, false);
				return new MultipleChoice(v);
			}else if(i == TYPE_INDEFINITECHOICE){
				View v = LayoutInflater.from(context).inflate(R.layout.activity_option_multiplechoice, parent, false);
				return new MultipleChoice(v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when i matches none of the four codes, including the 0 that getItemViewType
		// returns for an unset style.
		return null;
	}
	
	@Override  
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Any exception while binding is printed and the row stays as far as it got. Causes
		// include an element without "Option" or a position of 26 or more, past the label list.
		try {
			// True/false content is a MyWebView; it gets a transparent background (colour 0) and
			// the single column layout algorithm.
			if(viewHolder instanceof TrueOrFalseHolder){
				((TrueOrFalseHolder) viewHolder).htmlView.setText(
						array.getJSONObject(position).getString("Option"));
				((TrueOrFalseHolder) viewHolder).htmlView.setTag(position);
				((TrueOrFalseHolder) viewHolder).htmlView.setBackgroundColor(0);
				((TrueOrFalseHolder) viewHolder).htmlView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

				((TrueOrFalseHolder) viewHolder).rectView.setText(zimuList.get(position));
				((TrueOrFalseHolder) viewHolder).rectView.setTag(position);
				((TrueOrFalseHolder) viewHolder).htmlView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listener != null){
							// The position comes from the tag set at bind time, not from the bound
							// position captured here.
							listener.trueOrFalseClick(view,(Integer) view.getTag(),pagePosition);
						}
					}
				});
				((TrueOrFalseHolder) viewHolder).rectView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listener != null){
							listener.trueOrFalseClick(view,(Integer) view.getTag(),pagePosition);
						}
					}
				});
			}
			// This is a separate if rather than an else-if, but each holder is of one class, so at
			// most one branch runs.
			if(viewHolder instanceof SingleChioceHolder){
				((SingleChioceHolder) viewHolder).htmlView.setText(
						array.getJSONObject(position).getString("Option"));
				((SingleChioceHolder) viewHolder).htmlView.setTag(position);
				((SingleChioceHolder) viewHolder).rectView.setText(zimuList.get(position));
				((SingleChioceHolder) viewHolder).rectView.setTag(position);
				((SingleChioceHolder) viewHolder).rectView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listener != null){
							listener.singleChioceClick(view,(Integer) view.getTag(),pagePosition);
						}
					}
				});
				((SingleChioceHolder) viewHolder).htmlView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listener != null){
							listener.singleChioceClick(view,(Integer) view.getTag(),pagePosition);
						}
					}
				});
			}else if(viewHolder instanceof MultipleChoice){
				((MultipleChoice) viewHolder).htmlView.setText(
						array.getJSONObject(position).getString("Option"));
				((MultipleChoice) viewHolder).htmlView.setTag(position);
				((MultipleChoice) viewHolder).rectView.setText(zimuList.get(position));
				((MultipleChoice) viewHolder).rectView.setTag(position);
				((MultipleChoice) viewHolder).htmlView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listener != null){
								listener.multipleChioceClick(view,(Integer) view.getTag(),pagePosition);
							}
					}
				});
				((MultipleChoice) viewHolder).rectView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listener != null){
							listener.multipleChioceClick(view,(Integer) view.getTag(),pagePosition);
						}
					}
				});
			}else if(viewHolder instanceof HorizontalSingleHolder){
				((HorizontalSingleHolder) viewHolder).rectView.setText(array.getJSONObject(position).getString("Option"));
				((HorizontalSingleHolder) viewHolder).rectView.setTag(position);
				((HorizontalSingleHolder) viewHolder).rectView.setOnClickListener(new View.OnClickListener() {
					// Horizontal rows have no content view and no letter label; the option text
					// itself fills the circle and reports through HorizontalSingleClick.
					@Override
					public void onClick(View view) {
						if(listener != null){
							listener.HorizontalSingleClick(view,(Integer) view.getTag(),pagePosition);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override  
    public int getItemCount() {  
        // A null array gives no rows.
        return array != null ? array.size() : 0;  
    }
	
	@Override
    public int getItemViewType(int position) {
		try {
			// Every row gets the same type from style. Any other style, including the default 0,
			// falls to super, which returns 0, and onCreateViewHolder then matches nothing.
			if (style == 1) {
				return TYPE_TRUEORFALSE;
			} else if (style == 2) {
				return TYPE_SINGLECHOICE;
			} else if (style == 3) {
				return TYPE_MULTIPLECHOICE;
			} else if (style == 4) {
				return TYPE_INDEFINITECHOICE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.getItemViewType(position);
    }
	
	public class TrueOrFalseHolder extends RecyclerView.ViewHolder {
		CircleTextView rectView;
		MyWebView htmlView;
		public TrueOrFalseHolder(View itemView) {
			super(itemView);
			this.rectView = (CircleTextView) itemView.findViewById(R.id.truefalse_icon);
			this.htmlView = (MyWebView) itemView.findViewById(R.id.truefalse_content);
		}
		
	}
	public class SingleChioceHolder extends RecyclerView.ViewHolder{
		CircleTextView rectView;
		HtmlCodeView htmlView;
		public SingleChioceHolder(View itemView){
			super(itemView);
			this.rectView = (CircleTextView) itemView.findViewById(R.id.option_icon);
			this.htmlView  = (HtmlCodeView) itemView.findViewById(R.id.item_content);
			// Only the single-choice content gets this colour at creation.
			htmlView.setTextColor("#C8C8C8");
		}
	}
	public class MultipleChoice extends RecyclerView.ViewHolder{
		RectTextView rectView;
		HtmlCodeView htmlView;
		public MultipleChoice(View itemView){
			super(itemView);
			this.rectView = (RectTextView) itemView.findViewById(R.id.multiple_option_icon);
			this.htmlView  = (HtmlCodeView) itemView.findViewById(R.id.multiple_item_content);
		}
	}
	public class HorizontalSingleHolder extends RecyclerView.ViewHolder{
		CircleTextView rectView;
		public HorizontalSingleHolder(View itemView){
			super(itemView);
			this.rectView = (CircleTextView) itemView.findViewById(R.id.horizontal_icon);
		}
	}

	/**
	 * Both single-choice layouts share view type 2. Changing type after holders exist can leave
	 * holders of the other layout in use.
	 */
	public void setQuestionStyle(int style,int type){
		this.style = style;
		this.type = type;
	}
	/**
	 * position is the option index within this question; pagerPosition is the page position given
	 * to the constructor.
	 */
	public interface QuestionClickListener{
		void trueOrFalseClick(View v, int position, int pagerPosition);
		void singleChioceClick(View v, int position, int pagerPosition);
		void multipleChioceClick(View v, int position, int pagerPosition);
		void HorizontalSingleClick(View v, int position, int pagerPosition);
	}
	public void setQuestionClickListener(QuestionClickListener l){
		this.listener = l;
	}
}
