/*
 * Builds a full-screen dialog quiz from the "question" array of a JSON object: one ViewPager page
 * per question, with that question's options listed in a RecyclerView through QuestionAdapter.
 * Option taps and the multiple-choice submit button post Messages to a Handler that calls back
 * into this object. handleMessage grades the answer and recolours the option rows. It then stores
 * the page's result in answerMap, pushes that map to the PagerAdapter, reveals the explanation,
 * and logs the answer through HttpUtil. Per-page flags stop a true/false or single-choice page
 * from being graded twice. Callers construct the object, optionally set a QuestionViewListener,
 * then call show().
 */
package com.welvoza.yatikuApp.httpVideo.onlinelession;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talmenix.util.HttpUtil;
import com.talmenix.widget.CircleTextView;
import com.talmenix.widget.HtmlCodeView;
import com.talmenix.widget.MyWebView;
import com.talmenix.widget.RectTextView;
import com.welvoza.yatikuApp.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class QuestionView implements QuestionAdapter.QuestionClickListener,Handler.Callback,View.OnClickListener{

    /**
     * Message "what" codes, one per kind of event; handleMessage switches on them, so each value
     * must stay distinct.
     */
    private final int SINGLEClick  = 20;
    private final int MULTClick    = 31;
    private final int MULTResult   = 32;
    private final int TOFClick     = 10;
    private final int HORClick     = 200;


    private Context context;
    private Display display;
    private QuestionViewListener listener;
    private JSONObject object;
    private JSONArray array;
    private int questionPos = 0;
    private Handler handler;
    private AlertDialog dialog;
    private ViewPager viewPager;
    /**
     * Answered flag per page index for single-choice pages, shared by the vertical and horizontal
     * single-choice callbacks. SparseBooleanArray.get returns false for an absent key, so a page
     * never registered here also counts as unanswered.
     */
    private SparseBooleanArray singleChioceArray = new SparseBooleanArray();
    /**
     * Answered flag per page index for true/false pages, set on the first tap so that later taps
     * on the same page are ignored.
     */
    private SparseBooleanArray tofArray = new SparseBooleanArray();
    /**
     * Page index to per-option selection flags. Entries exist only for pages of style 3 or 4 whose
     * first option Type is not 1. Each inner array holds one false entry per option until it is
     * toggled.
     */
    private SparseArray<SparseBooleanArray> multArray = new SparseArray<>();
    /**
     * Layout manager of each page's RecyclerView, added once per loop pass in initView, so list
     * index equals page index; handleMessage uses it to find option row views by adapter position.
     */
    private List<RecyclerView.LayoutManager> listManager;
    /**
     * Graded result per page index, kept in ascending page order; the comparator gives the same
     * order as Integer's natural ordering. The whole map is handed to PagerAdapter.refreshAnswer
     * after each grading.
     */
    private Map<Integer,Boolean> answerMap = new TreeMap<Integer,Boolean>(new Comparator<Integer>() {

        @Override
        public int compare(Integer o1, Integer o2) {
            return o1.compareTo(o2);
        }
    });
    private View view;
    private LinearLayout loadingView;
    private LinearLayout loadingLayout;

    private int uid;
    private int vid;

    /**
     * Builds every page and the dialog at once; nothing appears until show(). questionPos is only
     * passed on to the PagerAdapter, and uid and vid are only sent with each answer log.
     */
    public QuestionView(Context context, JSONObject object,  int questionPos,int uid,int vid){

        this.context = context;
        this.object = object;
        this.questionPos = questionPos;
        this.uid = uid;
        this.vid = vid;

        initView();
    }

    /**
     * All setup runs inside one try block, so malformed input such as a missing key stops it
     * part-way and leaves dialog unset; show() then skips the dialog and only starts the loading
     * animation.
     */
    private void initView(){

        try {

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();

            array = object.getJSONArray("question");
            // Handler(Callback) binds to the Looper of the thread running the constructor, so the
            // posted Messages are handled on that thread after the tap handler that posted them
            // has returned.
            handler = new Handler(this);
            listManager = new ArrayList<RecyclerView.LayoutManager>();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            view = LayoutInflater.from(context).inflate(R.layout.activity_option_dialog,null);
            loadingLayout = (LinearLayout)view.findViewById(R.id.loadingpage);
            loadingView = (LinearLayout)view.findViewById(R.id.loadingview);
            TextView questionNum = (TextView)view.findViewById(R.id.questionnum);
            // The header shows the total number of questions as text.
            questionNum.setText(array.size()+"");

            viewPager = (ViewPager)view.findViewById(R.id.optionviewpager);
            List<View> viewList = new ArrayList<View>();
            // One page per question, in array order, so page index i is the question's index in
            // "question".
            for(int i=0;i<array.size();i++){
                // Options of this question, later given to the adapter and re-read when grading by
                // the same indices.
                JSONArray optionArray = array.getJSONObject(i).getJSONArray("option");
                View childViewPager = LayoutInflater.from(context).inflate(R.layout.activity_option_question,null);
                ImageView alertimg = (ImageView)childViewPager.findViewById(R.id.alertimg);
                // Higher Difficulty values pick the easier icon: above 70 is easy, above 40 up to
                // 70 is medium, and 40 or below is hard.
                float diffcult = array.getJSONObject(i).getFloatValue("Difficulty");
                if(diffcult > 70){
                    alertimg.setBackgroundResource(R.mipmap.easy);
                }else if (diffcult <= 70 && diffcult > 40){
                    alertimg.setBackgroundResource(R.mipmap.medium);
                }else if (diffcult <= 40){
                    alertimg.setBackgroundResource(R.mipmap.hard);
                }
                TextView questiontype = (TextView)childViewPager.findViewById(R.id.questiontype);

                MyWebView questiontitle = (MyWebView)childViewPager.findViewById(R.id.questiontitle);
                questiontitle.setTextColor("#C8C8C8");
                questiontitle.setBackgroundColor(0);
                questiontitle.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                questiontitle.getSettings().setLoadWithOverviewMode(true);
                questiontitle.getSettings().setUseWideViewPort(true);
                questiontitle.getSettings().setBuiltInZoomControls(true);
                questiontitle.setVerticalScrollBarEnabled(false);
                questiontitle.setVerticalScrollbarOverlay(false);
                questiontitle.setHorizontalScrollBarEnabled(false);
                questiontitle.setHorizontalScrollbarOverlay(false);

                MyWebView analysis = (MyWebView)childViewPager.findViewById(R.id.analysis);
                analysis.setTextColor("#1053bc");
                analysis.setBackgroundColor(0);

                RecyclerView recyclerView = (RecyclerView)childViewPager.findViewById(R.id.optionview);
                //设置禁止滑动
                recyclerView.setNestedScrollingEnabled(false);

                RectTextView option_submit_btn = (RectTextView)childViewPager.findViewById(R.id.option_submit_btn);
                option_submit_btn.setTag(i);
                option_submit_btn.setOnClickListener(this);

                final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                // Option layout comes from the first option's "Type", so every question needs at
                // least one option or the lookup throws and setup stops. "Style" picks the kind of
                // question.
                int type = array.getJSONObject(i).getJSONArray("option").getJSONObject(0).getInteger("Type");
                int style = array.getJSONObject(i).getInteger("Style");

                // With Type 1, style 1 (true/false) and style 2 (single choice) both get a
                // horizontal row and no submit button. With any other Type, style 1 is horizontal
                // true/false; style 2 is single choice in the default vertical layout; styles 3
                // and 4 are vertical multi-select with a visible submit button. Any other style
                // registers no flags and leaves the button as the layout inflates it.
                if(type == 1){
                    if(style == 1){
                        questiontype.setText("判断题");
                        option_submit_btn.setVisibility(View.GONE);
                        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                        // Registering the page as unanswered, so its first tap is graded.
                        tofArray.put(i,false);
                    }else if(style == 2){
                        questiontype.setText("单选题");
                        option_submit_btn.setVisibility(View.GONE);
                        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                        singleChioceArray.put(i,false);
                    }
                }else{
                    if(style == 1){
                        questiontype.setText("判断题");
                        option_submit_btn.setVisibility(View.GONE);
                        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                        tofArray.put(i,false);
                    }else if(style == 2){
                        questiontype.setText("单选题");
                        singleChioceArray.put(i,false);
                        option_submit_btn.setVisibility(View.GONE);
                    }else if(style == 3){
                        questiontype.setText("多选题");
                        option_submit_btn.setVisibility(View.VISIBLE);
                        // One unselected slot per option, so MULTResult can later read every key
                        // from 0 to option count minus 1.
                        SparseBooleanArray sbArray = new SparseBooleanArray();
                        for(int j=0;j<optionArray.size();j++){
                            sbArray.put(j,false);
                        }
                        multArray.put(i,sbArray);
                    }else if(style == 4){
                        questiontype.setText("不定项选择题");
                        option_submit_btn.setVisibility(View.VISIBLE);
                        SparseBooleanArray sbArray = new SparseBooleanArray();
                        for(int j=0;j<optionArray.size();j++){
                            sbArray.put(j,false);
                        }
                        multArray.put(i,sbArray);
                    }
                }

                questiontitle.setText(array.getJSONObject(i).getString("Title"));
                analysis.setText("解析："+array.getJSONObject(i).getString("Explain"));
                // The layout manager is stored as well as attached, because grading looks up row
                // views through it rather than through the RecyclerView.
                recyclerView.setLayoutManager(layoutManager);
                listManager.add(layoutManager);
                // The adapter gets the page index i, which comes back as pagePosition in every
                // option callback.
                QuestionAdapter questionAdapter = new QuestionAdapter(context,optionArray,i);
                questionAdapter.setQuestionClickListener(this);
                questionAdapter.setQuestionStyle(style,type);
                recyclerView.setAdapter(questionAdapter);

                viewList.add(childViewPager);
            }

            // The PagerAdapter gets the built pages plus questionPos; its last-page buttons go
            // through lastPageListener to the host.
            PagerAdapter pagerAdapter = new PagerAdapter(context,viewList,questionPos);
            pagerAdapter.setLastPageListener(lastPageListener);
            viewPager.setAdapter(pagerAdapter);

            // The dialog is created without content; show() sets the view after the dialog's
            // window exists.
            dialog = builder.create();
            //添加自定义按键
            dialog.setOnKeyListener(keyListener);
            if (dialog.getWindow() != null) {
                //去掉背景变暗
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // A transparent background (colour 0), so only the inflated layout is drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean flag = false;
            // Only the first key-down of a back press calls dialogBack, so neither holding the key
            // nor releasing it calls it again. Returning true consumes the key, so the dialog is
            // not closed by default; closing is left to the listener.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                if(listener != null && event.getAction() == KeyEvent.ACTION_DOWN){
                    listener.dialogBack();
                }
                flag = true;
            }
            return flag;
        }
    };

    /**
     * Fades the view in over 2000 ms. Starting at 3000 ms, it also slides the view left by the
     * display width over 2000 ms, so the whole set ends at 5000 ms. On a 1080-pixel-wide display
     * the view ends at x = -1080 and stays there because of fillAfter. Only when the set ends are
     * the loading page hidden and the question pager shown.
     */
    private void translate(View v){

        AnimationSet anims = new AnimationSet(context,null);

        AlphaAnimation alphaAnim = new AlphaAnimation(0,1);
        alphaAnim.setDuration(2000);

        TranslateAnimation tranAnim = new TranslateAnimation(0,-display.getWidth(),0,0);
        tranAnim.setDuration(2000);
        tranAnim.setStartOffset(3000);

        anims.addAnimation(alphaAnim);
        anims.addAnimation(tranAnim);

        anims.setFillAfter(true);
        anims.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(loadingLayout != null){
                    loadingLayout.setVisibility(View.GONE);
                }
                if(viewPager != null){
                    viewPager.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(anims);

    }

    /**
     * The dialog window is sized to the full display width and height, and the content view is set
     * only after dialog.show(), because the window is set up by then. The loading animation starts
     * even when the dialog was never built.
     */
    public void show(){
        try {
            if(dialog != null){
                dialog.show();
                if(dialog.getWindow() != null){
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = display.getWidth();
                    lp.height = display.getHeight();
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setContentView(view);
                }
            }
            translate(loadingView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the dialog directly, so it needs initView to have created it.
     */
    public boolean isShow(){

        return dialog.isShowing();
    }

    public void dismiss(){
        if(dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * The submit button's tag is its page index, set in initView. The per-option grading codes are
     * worked out now from the current selections and sent as a MULTResult message. The button is
     * hidden so that the page can be submitted only once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.option_submit_btn:
                int pos = (int) v.getTag();
                JSONArray optionArray = array.getJSONObject(pos).getJSONArray("option");
                // Needs a multArray entry for this page, which exists only for multi-select pages.
                List<Integer> resultList = multipleChioceResult(multArray.get(pos),optionArray);
                Message msg = new Message();
                msg.what = MULTResult;
                msg.obj = resultList;
                Bundle bundle = new Bundle();
                bundle.putInt("pagePosition",pos);
                msg.setData(bundle);
                handler.sendMessage(msg);
                v.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns one code per option in option order: 1 = correct and selected, 2 = correct but not
     * selected, 0 = wrong but selected, 3 = wrong and not selected. For example, IsTrue [1,0,1]
     * with selections [true,true,false] gives [1,0,2]. An option whose IsTrue is neither 0 nor 1
     * adds no code, so the list is then shorter than the option list.
     */
    private List<Integer> multipleChioceResult(SparseBooleanArray sbArray,JSONArray array){

        List<Integer> selectList = new ArrayList<Integer>();
        for(int i=0;i<array.size();i++){
            if(array.getJSONObject(i).getIntValue("IsTrue")==1 && sbArray.get(i)){
                selectList.add(1);
            }else if(array.getJSONObject(i).getIntValue("IsTrue")==1 && !sbArray.get(i)){
                selectList.add(2);
            }else if(array.getJSONObject(i).getIntValue("IsTrue")==0 && sbArray.get(i)){
                selectList.add(0);
            }else if(array.getJSONObject(i).getIntValue("IsTrue")==0 && !sbArray.get(i)){
                selectList.add(3);
            }
        }
        return selectList;
    }

    /**
     * Only the first tap on a page posts SINGLEClick; the page is marked answered whether or not a
     * message was sent. Exceptions are caught and printed, so a failed lookup does not reach the
     * adapter.
     */
    @Override
    public void singleChioceClick(View v, int position,int pagePosition) {

        try {
            if(singleChioceArray.get(pagePosition) == false){
                if(handler != null){
                    Message msg = new Message();
                    Bundle bundle = msg.getData();
                    bundle.putInt("position",position);
                    bundle.putInt("pagePosition",pagePosition);
                    msg.what = SINGLEClick;
                    handler.sendMessage(msg);
                }
            }
            singleChioceArray.put(pagePosition,true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * No answered flag here: every tap posts MULTClick, and handleMessage toggles that option's
     * selection each time.
     */
    @Override
    public void multipleChioceClick(View v, int position,int pagePosition) {

        if(handler != null){
            Message msg = new Message();
            Bundle bundle = msg.getData();
            bundle.putInt("position",position);
            bundle.putInt("pagePosition",pagePosition);
            msg.what = MULTClick;
            handler.sendMessage(msg);
        }
    }

    /**
     * Same once-per-page rule as single choice, but tracked in tofArray.
     */
    @Override
    public void trueOrFalseClick(View v, int position,int pagePosition) {
        if(tofArray.get(pagePosition) == false){
            if(handler != null){
                Message msg = new Message();
                Bundle bundle = msg.getData();
                bundle.putInt("position",position);
                bundle.putInt("pagePosition",pagePosition);
                msg.what = TOFClick;
                handler.sendMessage(msg);
            }
        }
        tofArray.put(pagePosition,true);
    }

    /**
     * Uses the same singleChioceArray as singleChioceClick, so a page answered through either
     * callback is locked for both.
     */
    @Override
    public void HorizontalSingleClick(View v, int position, int pagePosition) {

        if(singleChioceArray.get(pagePosition) == false){
            if(handler != null){
                Message msg = new Message();
                Bundle bundle = msg.getData();
                bundle.putInt("position",position);
                bundle.putInt("pagePosition",pagePosition);
                msg.what = HORClick;
                handler.sendMessage(msg);
            }
        }
        singleChioceArray.put(pagePosition,true);
    }

    /**
     * Runs on the Handler's thread. Returning false lets Handler.dispatchMessage also call
     * Handler.handleMessage, which does nothing for a plain Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what){
            case TOFClick:
                Bundle bundle = msg.getData();
                int pagePosition = bundle.getInt("pagePosition");
                int position = bundle.getInt("position");

                // IsTrue 0 means the tapped option is wrong; any other value is treated as right.
                int isTrue = array.getJSONObject(pagePosition).getJSONArray("option").getJSONObject(position).getIntValue("IsTrue");

                String tofQid = array.getJSONObject(pagePosition).getString("Id");
                String tofOid = array.getJSONObject(pagePosition).getJSONArray("option").getJSONObject(position).getString("Id");

                boolean tofResult;
                // For a wrong true/false answer, the tapped row is marked × in red and every other
                // row is marked √ in blue. With the usual two options, that marks the other choice
                // as the correct one.
                if(isTrue == 0){
                    View itemView = listManager.get(pagePosition).findViewByPosition(position);
                    CircleTextView cTextView = (CircleTextView)itemView.findViewById(R.id.truefalse_icon);
                    MyWebView mWebView = (MyWebView)itemView.findViewById(R.id.truefalse_content);
                    cTextView.setText("×");
                    cTextView.setTextColor(Color.parseColor("#d55533"));
                    cTextView.setLineColor(Color.parseColor("#d55533"));
                    mWebView.setTextColor("#d55533");

                    JSONArray optionArray = array.getJSONObject(pagePosition).getJSONArray("option");
                    for(int i=0;i<optionArray.size();i++){

                        if(i!=position){
                            View otherItemView = listManager.get(pagePosition).findViewByPosition(i);
                            CircleTextView othercTextView = (CircleTextView)otherItemView.findViewById(R.id.truefalse_icon);
                            MyWebView othermWebView = (MyWebView)otherItemView.findViewById(R.id.truefalse_content);
                            othercTextView.setText("√");
                            othercTextView.setTextColor(Color.parseColor("#1053bc"));
                            othercTextView.setLineColor(Color.parseColor("#1053bc"));
                            othermWebView.setTextColor("#1053bc");
                        }
                    }
                    tofResult = false;
                }else{
                    View itemView = listManager.get(pagePosition).findViewByPosition(position);
                    CircleTextView cTextView = (CircleTextView)itemView.findViewById(R.id.truefalse_icon);
                    MyWebView mWebView = (MyWebView)itemView.findViewById(R.id.truefalse_content);
                    cTextView.setText("√");
                    cTextView.setTextColor(Color.parseColor("#1053bc"));
                    cTextView.setLineColor(Color.parseColor("#1053bc"));
                    mWebView.setTextColor("#1053bc");
                    tofResult = true;
                }
                // Records the page result, refreshes the pager's answer display and makes this
                // page's explanation visible.
                answerMap.put(pagePosition,tofResult);
                PagerAdapter padapter_tof = (PagerAdapter)viewPager.getAdapter();
                padapter_tof.refreshAnswer(answerMap);
                View view_tof = padapter_tof.getCurrentView(pagePosition);
                MyWebView analy_tof = (MyWebView)view_tof.findViewById(R.id.analysis);
                analy_tof.setVisibility(View.VISIBLE);
                //提交答案
                String tofState;
                // State "0" is sent for a correct answer and "1" for a wrong one; the same mapping
                // is used for every question kind.
                if(tofResult)
                    tofState = "0";
                else
                    tofState = "1";

                // Logs the single tapped option's Id as the chosen answer.
                addLessoniVideoQuestionLogByUid(uid,vid,tofQid,tofOid,tofState);
                break;

            case HORClick:
                Bundle bundle2 = msg.getData();
                int pagePosition_hor = bundle2.getInt("pagePosition");
                int position_hor = bundle2.getInt("position");

                int isTrue_hor = array.getJSONObject(pagePosition_hor).getJSONArray("option").getJSONObject(position_hor).getIntValue("IsTrue");
                String horQid = array.getJSONObject(pagePosition_hor).getString("Id");
                String horOid = array.getJSONObject(pagePosition_hor).getJSONArray("option").getJSONObject(position_hor).getString("Id");

                boolean horResult;
                // For a wrong horizontal single choice, the tapped row gets a red ×, then the
                // first option with IsTrue 1 is found and its row gets a blue √.
                if(isTrue_hor == 0){
                    View itemView = listManager.get(pagePosition_hor).findViewByPosition(position_hor);
                    CircleTextView cTextView = (CircleTextView)itemView.findViewById(R.id.horizontal_icon);
                    cTextView.setText("×");
                    cTextView.setTextColor(Color.parseColor("#d55533"));
                    cTextView.setLineColor(Color.parseColor("#d55533"));

                    int index = -1;
                    JSONArray optionArray = array.getJSONObject(pagePosition_hor).getJSONArray("option");
                    for(int i=0;i<optionArray.size();i++){
                        if(1 == array.getJSONObject(pagePosition_hor).getJSONArray("option").getJSONObject(i).getIntValue("IsTrue")){
                            index = i;
                            break;
                        }
                    }
                    View itemViewCorrect = listManager.get(pagePosition_hor).findViewByPosition(index);
                    CircleTextView cTextViewCorrect = (CircleTextView)itemViewCorrect.findViewById(R.id.horizontal_icon);
                    cTextViewCorrect.setText("√");
                    cTextViewCorrect.setTextColor(Color.parseColor("#1053bc"));
                    cTextViewCorrect.setLineColor(Color.parseColor("#1053bc"));

                    horResult = false;
                }else{
                    View itemView = listManager.get(pagePosition_hor).findViewByPosition(position_hor);
                    CircleTextView cTextView = (CircleTextView)itemView.findViewById(R.id.horizontal_icon);
                    cTextView.setText("√");
                    cTextView.setTextColor(Color.parseColor("#1053bc"));
                    cTextView.setLineColor(Color.parseColor("#1053bc"));

                    horResult = true;
                }
                answerMap.put(pagePosition_hor,horResult);
                PagerAdapter padapter_hor = (PagerAdapter)viewPager.getAdapter();
                padapter_hor.refreshAnswer(answerMap);
                View view_hor = padapter_hor.getCurrentView(pagePosition_hor);
                MyWebView analysis_hor = (MyWebView)view_hor.findViewById(R.id.analysis);
                analysis_hor.setVisibility(View.VISIBLE);
                //提交答案
                String horState;
                if(horResult)
                    horState = "0";
                else
                    horState = "1";

                addLessoniVideoQuestionLogByUid(uid,vid,horQid,horOid,horState);
                break;

            case SINGLEClick:
                Bundle bundle_single = msg.getData();
                int pagePos_single = bundle_single.getInt("pagePosition");
                int pos_single = bundle_single.getInt("position");
                int isTrue_single = array.getJSONObject(pagePos_single).getJSONArray("option").getJSONObject(pos_single).getIntValue("IsTrue");
                String qid = array.getJSONObject(pagePos_single).getString("Id");
                String oid = array.getJSONObject(pagePos_single).getJSONArray("option").getJSONObject(pos_single).getString("Id");
                boolean singleResult;
                // Vertical single choice uses the same scheme as the horizontal case, but it also
                // recolours each row's HTML content: red for the wrong pick, blue for the first
                // correct option.
                if(isTrue_single == 0){
                    View itemView = listManager.get(pagePos_single).findViewByPosition(pos_single);
                    CircleTextView rectView_false = (CircleTextView)itemView.findViewById(R.id.option_icon);
                    HtmlCodeView htmlView_false = (HtmlCodeView)itemView.findViewById(R.id.item_content);
                    rectView_false.setTextColor(Color.parseColor("#d55533"));
                    rectView_false.setLineColor(Color.parseColor("#d55533"));
                    rectView_false.setText("×");
                    htmlView_false.setTextColor("#d55533");
                    singleResult = false;

                    int index = -1;
                    JSONArray opArray = array.getJSONObject(pagePos_single).getJSONArray("option");
                    for(int i=0;i<opArray.size();i++){
                        if(1 == array.getJSONObject(pagePos_single).getJSONArray("option").getJSONObject(i).getIntValue("IsTrue")){
                            index = i;
                            break;
                        }
                    }
                    View itemView_true = listManager.get(pagePos_single).findViewByPosition(index);
                    CircleTextView rectView_true = (CircleTextView)itemView_true.findViewById(R.id.option_icon);
                    HtmlCodeView htmlView_true = (HtmlCodeView)itemView_true.findViewById(R.id.item_content);
                    rectView_true.setTextColor(Color.parseColor("#1053bc"));
                    rectView_true.setLineColor(Color.parseColor("#1053bc"));
                    rectView_true.setText("√");
                    htmlView_true.setTextColor("#1053bc");
                }else{
                    View itemView_true = listManager.get(pagePos_single).findViewByPosition(pos_single);
                    CircleTextView rectView_true = (CircleTextView)itemView_true.findViewById(R.id.option_icon);
                    HtmlCodeView htmlView_true = (HtmlCodeView)itemView_true.findViewById(R.id.item_content);
                    rectView_true.setTextColor(Color.parseColor("#1053bc"));
                    rectView_true.setLineColor(Color.parseColor("#1053bc"));
                    rectView_true.setText("√");
                    htmlView_true.setTextColor("#1053bc");

                    singleResult = true;
                }
                answerMap.put(pagePos_single,singleResult);
                PagerAdapter padapter_single = (PagerAdapter)viewPager.getAdapter();
                padapter_single.refreshAnswer(answerMap);
                View view_single = padapter_single.getCurrentView(pagePos_single);
                MyWebView analysis_single = (MyWebView)view_single.findViewById(R.id.analysis);
                analysis_single.setVisibility(View.VISIBLE);
                //提交答案
                String result;
                if(singleResult)
                    result = "0";
                else
                    result = "1";

                addLessoniVideoQuestionLogByUid(uid,vid,qid,oid,result);
                break;

            // Multi-select taps only toggle selection and change colours; nothing is graded or
            // logged until the submit button posts MULTResult.
            case MULTClick:
                Bundle bundle_mult = msg.getData();
                int pagePos_mult = bundle_mult.getInt("pagePosition");
                int Pos_mult = bundle_mult.getInt("position");

                // A selected option is drawn grey (#969696). Deselecting restores #C8C8C8, the
                // same colour the question title uses.
                if(multArray.get(pagePos_mult).get(Pos_mult) == false){
                    multArray.get(pagePos_mult).put(Pos_mult,true);

                    View itemView = listManager.get(pagePos_mult).findViewByPosition(Pos_mult);
                    RectTextView rectView_mult = (RectTextView)itemView.findViewById(R.id.multiple_option_icon);
                    HtmlCodeView htmlView_mult = (HtmlCodeView)itemView.findViewById(R.id.multiple_item_content);
                    rectView_mult.setTextColor(Color.parseColor("#969696"));
                    rectView_mult.setLineColor(Color.parseColor("#969696"));
                    htmlView_mult.setTextColor("#969696");
                }else{
                    multArray.get(pagePos_mult).put(Pos_mult,false);

                    View itemView = listManager.get(pagePos_mult).findViewByPosition(Pos_mult);
                    RectTextView rectView_mult = (RectTextView)itemView.findViewById(R.id.multiple_option_icon);
                    HtmlCodeView htmlView_mult = (HtmlCodeView)itemView.findViewById(R.id.multiple_item_content);
                    rectView_mult.setTextColor(Color.parseColor("#C8C8C8"));
                    rectView_mult.setLineColor(Color.parseColor("#C8C8C8"));
                    htmlView_mult.setTextColor("#C8C8C8");
                }
                break;

            case MULTResult:
                // Starts true and becomes false once any option has code 0 or 2. The page is
                // therefore correct only when every correct option was selected and no wrong one
                // was.
                boolean multResut = true;
                Bundle bundle3 = msg.getData();
                int pagePos = bundle3.getInt("pagePosition");
                List<Integer> resultList = (List<Integer>) msg.obj;

                String multQid = array.getJSONObject(pagePos).getString("Id");
                String multOid = "";
                // Builds a comma-separated list of selected option Ids in option order; if options
                // 0 and 2 are selected with Ids 11 and 13, the result is "11,13". Because keys 0
                // to n-1 were all registered in initView, size() equals the option count and key i
                // exists.
                SparseBooleanArray multSelectArray = multArray.get(pagePos);
                for(int i=0;i<multSelectArray.size();i++){
                    if(multSelectArray.get(i)){
                        String sid = array.getJSONObject(pagePos).getJSONArray("option").getJSONObject(i).getString("Id");
                        if("".equals(multOid)){
                            multOid += sid;
                        }else{
                            multOid = multOid + "," + sid;
                        }
                    }
                }

                // Every row is disabled, then coloured by its code: 0 gives a red ×, 1 gives a
                // blue √, 2 gives green without changing the row's mark, and 3 leaves the row as
                // it is.
                for(int i=0;i<resultList.size();i++){
                    View itemView = listManager.get(pagePos).findViewByPosition(i);
                    RectTextView rectView_result = (RectTextView)itemView.findViewById(R.id.multiple_option_icon);
                    rectView_result.setEnabled(false);
                    HtmlCodeView htmlView_result = (HtmlCodeView)itemView.findViewById(R.id.multiple_item_content);
                    htmlView_result.setEnabled(false);
                    if(resultList.get(i) == 0){
                        rectView_result.setTextColor(Color.parseColor("#d55533"));
                        rectView_result.setLineColor(Color.parseColor("#d55533"));
                        rectView_result.setText("×");
                        htmlView_result.setTextColor("#d55533");
                        multResut = false;
                    }else if(resultList.get(i) == 1){
                        rectView_result.setTextColor(Color.parseColor("#1053bc"));
                        rectView_result.setLineColor(Color.parseColor("#1053bc"));
                        rectView_result.setText("√");
                        htmlView_result.setTextColor("#1053bc");
                    }else if(resultList.get(i) == 2){
                        rectView_result.setTextColor(Color.parseColor("#09BB07"));
                        rectView_result.setLineColor(Color.parseColor("#09BB07"));
                        htmlView_result.setTextColor("#09BB07");
                        multResut = false;
                    }else if(resultList.get(i) == 3){

                    }
                }
                answerMap.put(pagePos,multResut);
                PagerAdapter padapter = (PagerAdapter)viewPager.getAdapter();
                padapter.refreshAnswer(answerMap);
                View view = padapter.getCurrentView(pagePos);
                MyWebView analy = (MyWebView)view.findViewById(R.id.analysis);
                analy.setVisibility(View.VISIBLE);

                String multRet;
                if(multResut)
                    multRet = "0";
                else
                    multRet = "1";

                addLessoniVideoQuestionLogByUid(uid,vid,multQid,multOid,multRet);

                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Sends uid and vid as decimal strings, a fixed "0", the question Id, the chosen option Id or
     * Ids, and the state. A reply is only logged; errors are ignored, and nothing here retries or
     * changes the UI.
     */
    private void addLessoniVideoQuestionLogByUid(int uid,int vid,String qid,String oid,String state){

        HttpUtil.addLessoniVideoQuestionLogByUid(Integer.toString(uid), Integer.toString(vid), "0", qid, oid, state, new HttpUtil.HttpCallbackListener() {
            @Override
            public void Finish(String response) {
                Log.i("tag", "提交答案成功");
            }

            @Override
            public void Error(Exception e) {

            }
        });
    }


    /**
     * Optional; without a listener, back presses and the last-page buttons do nothing.
     */
    public void setQuestionListener(QuestionViewListener listener){

        this.listener = listener;
    }


    /**
     * Forwards the last-page buttons to the host, passing the clicked view's tag cast to int, so
     * each such view must carry an Integer tag.
     */
    private PagerAdapter.LastPageListener lastPageListener = new PagerAdapter.LastPageListener() {
        @Override
        public void replay(View v) {
            if(listener != null){
                listener.replay((int)v.getTag());
            }
        }

        @Override
        public void continuePlay(View v) {
            if(listener != null){
                listener.continuePlay((int)v.getTag());
            }
        }
    };


    /**
     * Implemented by the host to resume or replay playback at a given position and to handle the
     * back key while the dialog is open.
     */
    public interface QuestionViewListener{

        public void continuePlay(int pos);

        public void replay(int pos);

        public void dialogBack();

    }
}
