/*
 * A panel of emoticons is shown as a grid of drawable images, and tapping a cell reports that
 * image's resource id and text key to a registered callback. A static initializer fills two
 * ordered id-to-text tables and merges them into one. It then builds the grid order from the first
 * table followed by the second, plus a text-to-id map that also holds extra keys. Each constructor
 * inflates the layout and binds a new adapter over the shared display list. reBuildViews repeats
 * that binding, and initSkin depends on the grid that binding sets up.
 */
package com.branovo.jiecaone.view;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.branovo.jiecaone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class EmotionView extends LinearLayout implements AdapterView.OnItemClickListener{
    /**
     * First table. Because it is a LinkedHashMap, iteration follows insertion order, and that
     * order decides where each image sits in the grid; its entries fill the first positions.
     */
    public static final LinkedHashMap<Integer,String> emotionsKeySrc1 = new LinkedHashMap<Integer,String>();
    /**
     * Second table. Its entries follow all of the first table's entries in the grid.
     */
    public static final LinkedHashMap<Integer,String> emotionsKeySrc2 = new LinkedHashMap<Integer,String>();
    /**
     * Union of both tables, used by onItemClick to look up the text for a tapped id. It is filled
     * with the second table last, so for an id present in both, the second table's text is kept.
     */
    public static final LinkedHashMap<Integer,String> emotionsKeySrc = new LinkedHashMap<Integer,String>();
    /**
     * Reverse lookup from text to drawable id. It is built from the merged table and then extended
     * with extra keys that never reach the grid. A later put for the same text replaces an earlier
     * one.
     */
    public static final HashMap<String,Integer> emotionsKeyString = new HashMap<String,Integer>();
    
    /**
     * Click callback. It stays null until setEmotionAdapter is called, and taps are ignored while
     * it is null.
     */
    private EmotionAdapter mEmotionAdapter;
    
    /**
     * Grid position to drawable id. It is static, so every EmotionView instance shares this one
     * list, and every adapter reads it directly.
     */
    private static final ArrayList<Integer> emotionDisplayList = new ArrayList<Integer>();
    
    /**
     * Assigned by initViews from the inflated layout and replaced on each reBuildViews. initSkin
     * reads it.
     */
    private GridView mGridView;
    
    /**
     * Receiver for a tap: the drawable id of the tapped cell and its text from emotionsKeySrc.
     */
    public static interface EmotionAdapter {
        public void doAction(int rid,String key);
    }
    
    //初始化Map存储表清
    static{
    	// The order of these puts is the order of the first grid positions. For example, face291
    	// becomes position 0.
    	emotionsKeySrc1.put(R.drawable.face291, "hold住");
        emotionsKeySrc1.put(R.drawable.face292, "悲催");
        emotionsKeySrc1.put(R.drawable.face293, "被电");
        emotionsKeySrc1.put(R.drawable.face294, "崩溃");
        emotionsKeySrc1.put(R.drawable.face295, "别烦我");
        emotionsKeySrc1.put(R.drawable.face296, "不好意思");
        emotionsKeySrc1.put(R.drawable.face297, "不想上班");
        emotionsKeySrc1.put(R.drawable.face298, "得意地笑");
        emotionsKeySrc1.put(R.drawable.face299, "给劲");
        emotionsKeySrc1.put(R.drawable.face300, "好爱哦");
        emotionsKeySrc1.put(R.drawable.face301, "好棒");
        emotionsKeySrc1.put(R.drawable.face302, "好囧");
        emotionsKeySrc1.put(R.drawable.face303, "好喜欢");
        emotionsKeySrc1.put(R.drawable.face304, "互相膜拜");
        emotionsKeySrc1.put(R.drawable.face305, "杰克逊");
        emotionsKeySrc1.put(R.drawable.face306, "纠结");
        emotionsKeySrc1.put(R.drawable.face307, "巨汗");
        emotionsKeySrc1.put(R.drawable.face308, "抠鼻屎");
        emotionsKeySrc1.put(R.drawable.face309, "困死了");
        emotionsKeySrc1.put(R.drawable.face310, "雷锋");
        emotionsKeySrc1.put(R.drawable.face311, "泪流满面");
        emotionsKeySrc1.put(R.drawable.face312, "玫瑰");
        emotionsKeySrc1.put(R.drawable.face313, "膜拜了");
        emotionsKeySrc1.put(R.drawable.face314, "噢耶");
        emotionsKeySrc1.put(R.drawable.face315, "拍手");
        emotionsKeySrc1.put(R.drawable.face316, "霹雳");
        emotionsKeySrc1.put(R.drawable.face317, "瞧瞧");
        emotionsKeySrc1.put(R.drawable.face318, "丘比特");
        emotionsKeySrc1.put(R.drawable.face319, "求关注");
        emotionsKeySrc1.put(R.drawable.face320, "群体围观");
        emotionsKeySrc1.put(R.drawable.face321, "甩甩手");
        emotionsKeySrc1.put(R.drawable.face322, "偷乐");
        emotionsKeySrc1.put(R.drawable.face323, "推荐");
        emotionsKeySrc1.put(R.drawable.face324, "想一想");
        emotionsKeySrc1.put(R.drawable.face325, "笑哈哈");
        emotionsKeySrc1.put(R.drawable.face326, "羞嗒嗒");
        emotionsKeySrc1.put(R.drawable.face327, "许愿");
        emotionsKeySrc1.put(R.drawable.face328, "有鸭梨");
        emotionsKeySrc1.put(R.drawable.face329, "赞啊");
        emotionsKeySrc1.put(R.drawable.face330, "躁狂症");
        emotionsKeySrc1.put(R.drawable.face331, "震惊");
        emotionsKeySrc1.put(R.drawable.face332, "转发");
    	
    	
        // These entries start right after the first table's, so face342 takes position 42, since
        // the first table holds 42 distinct ids.
        emotionsKeySrc2.put(R.drawable.face342, "发红包");
        emotionsKeySrc2.put(R.drawable.face001, "兔子");
        emotionsKeySrc2.put(R.drawable.face002, "熊猫");
        emotionsKeySrc2.put(R.drawable.face003, "给力");
        emotionsKeySrc2.put(R.drawable.face004, "神马");
        emotionsKeySrc2.put(R.drawable.face229, "浮云");
        emotionsKeySrc2.put(R.drawable.face217, "织");
        emotionsKeySrc2.put(R.drawable.face218, "围观");
        emotionsKeySrc2.put(R.drawable.face020, "呵呵");
        emotionsKeySrc2.put(R.drawable.face233, "嘻嘻");
        emotionsKeySrc2.put(R.drawable.face234, "哈哈");
        emotionsKeySrc2.put(R.drawable.face011, "爱你");
        emotionsKeySrc2.put(R.drawable.face012, "晕");
        emotionsKeySrc2.put(R.drawable.face198, "泪");
        emotionsKeySrc2.put(R.drawable.face238, "馋嘴");
        emotionsKeySrc2.put(R.drawable.face239, "抓狂");
        emotionsKeySrc2.put(R.drawable.face016, "哼");
        emotionsKeySrc2.put(R.drawable.face208, "可爱");
        emotionsKeySrc2.put(R.drawable.face242, "怒");
        emotionsKeySrc2.put(R.drawable.face019, "汗");
        emotionsKeySrc2.put(R.drawable.face201, "害羞");
        emotionsKeySrc2.put(R.drawable.face202, "睡觉");
        emotionsKeySrc2.put(R.drawable.face196, "钱");
        emotionsKeySrc2.put(R.drawable.face247, "偷笑");
        emotionsKeySrc2.put(R.drawable.face248, "酷");                
        emotionsKeySrc2.put(R.drawable.face025, "衰"); 
        emotionsKeySrc2.put(R.drawable.face026, "吃惊"); 
        emotionsKeySrc2.put(R.drawable.face251, "闭嘴"); 
        emotionsKeySrc2.put(R.drawable.face252, "鄙视"); 
        emotionsKeySrc2.put(R.drawable.face253, "挖鼻屎"); 
        emotionsKeySrc2.put(R.drawable.face254, "花心"); 
        emotionsKeySrc2.put(R.drawable.face255, "鼓掌"); 
        emotionsKeySrc2.put(R.drawable.face060, "悲伤"); 
        emotionsKeySrc2.put(R.drawable.face257, "思考"); 
        emotionsKeySrc2.put(R.drawable.face258, "生病"); 
        emotionsKeySrc2.put(R.drawable.face259, "亲亲"); 
        emotionsKeySrc2.put(R.drawable.face260, "怒骂"); 
        emotionsKeySrc2.put(R.drawable.face261, "太开心"); 
        emotionsKeySrc2.put(R.drawable.face194, "懒得理你"); 
        emotionsKeySrc2.put(R.drawable.face263, "右哼哼"); 
        emotionsKeySrc2.put(R.drawable.face264, "左哼哼"); 
        emotionsKeySrc2.put(R.drawable.face265, "嘘"); 
        emotionsKeySrc2.put(R.drawable.face266, "委屈"); 
        emotionsKeySrc2.put(R.drawable.face205, "吐"); 
        emotionsKeySrc2.put(R.drawable.face268, "可怜"); 
        emotionsKeySrc2.put(R.drawable.face191, "打哈气"); 
        emotionsKeySrc2.put(R.drawable.face290, "做鬼脸"); 
        emotionsKeySrc2.put(R.drawable.face032, "失望"); 
        emotionsKeySrc2.put(R.drawable.face054, "顶"); 
        emotionsKeySrc2.put(R.drawable.face055, "疑问"); 
        emotionsKeySrc2.put(R.drawable.face058, "书呆子"); 
        emotionsKeySrc2.put(R.drawable.face059, "困"); 
        emotionsKeySrc2.put(R.drawable.face061, "感冒"); 
        emotionsKeySrc2.put(R.drawable.face062, "拜拜"); 
        emotionsKeySrc2.put(R.drawable.face063, "黑线"); 
        emotionsKeySrc2.put(R.drawable.face105, "阴险"); 
        emotionsKeySrc2.put(R.drawable.face335, "愤怒");
        emotionsKeySrc2.put(R.drawable.face336, "男孩儿");
        emotionsKeySrc2.put(R.drawable.face337, "女孩儿");
        emotionsKeySrc2.put(R.drawable.face281, "猪头");
        emotionsKeySrc2.put(R.drawable.face270, "握手");                             
        emotionsKeySrc2.put(R.drawable.face271, "耶");                             
        emotionsKeySrc2.put(R.drawable.face100, "good");
        emotionsKeySrc2.put(R.drawable.face273, "弱");
        emotionsKeySrc2.put(R.drawable.face274, "不要");
        emotionsKeySrc2.put(R.drawable.face102, "ok");
        emotionsKeySrc2.put(R.drawable.face106, "赞");
        emotionsKeySrc2.put(R.drawable.face277, "来");                            
        emotionsKeySrc2.put(R.drawable.face071, "haha");
        emotionsKeySrc2.put(R.drawable.face072, "拳头");
        emotionsKeySrc2.put(R.drawable.face073, "最差");
        emotionsKeySrc2.put(R.drawable.face18, "月亮");
        emotionsKeySrc2.put(R.drawable.face081, "太阳");
        emotionsKeySrc2.put(R.drawable.face288, "微风");
        emotionsKeySrc2.put(R.drawable.face340, "沙尘暴");
        emotionsKeySrc2.put(R.drawable.face114, "下雨");
        emotionsKeySrc2.put(R.drawable.face225, "雪");
        emotionsKeySrc2.put(R.drawable.face226, "雪人");
        emotionsKeySrc2.put(R.drawable.face227, "落叶");
        emotionsKeySrc2.put(R.drawable.face279, "心");
        emotionsKeySrc2.put(R.drawable.face280, "伤心");
        emotionsKeySrc2.put(R.drawable.face221, "爱心传递");
        emotionsKeySrc2.put(R.drawable.face085, "互粉");
        emotionsKeySrc2.put(R.drawable.face083, "萌");
        emotionsKeySrc2.put(R.drawable.face121, "囧");
        emotionsKeySrc2.put(R.drawable.face219, "威武");
        emotionsKeySrc2.put(R.drawable.face220, "奥特曼");
        emotionsKeySrc2.put(R.drawable.face94, "帅");
        emotionsKeySrc2.put(R.drawable.face334, "喜");
        emotionsKeySrc2.put(R.drawable.face222, "围脖");
        emotionsKeySrc2.put(R.drawable.face223, "温暖帽子");
        emotionsKeySrc2.put(R.drawable.face224, "手套");
        emotionsKeySrc2.put(R.drawable.face285, "绿丝带");
        emotionsKeySrc2.put(R.drawable.face339, "红丝带");
        emotionsKeySrc2.put(R.drawable.face278, "蛋糕");
        emotionsKeySrc2.put(R.drawable.face74, "咖啡");
        emotionsKeySrc2.put(R.drawable.face341, "西瓜");
        emotionsKeySrc2.put(R.drawable.face338, "冰棍");
        emotionsKeySrc2.put(R.drawable.face4, "干杯");
        emotionsKeySrc2.put(R.drawable.face3, "蜡烛");
        emotionsKeySrc2.put(R.drawable.face101, "鲜花");
        emotionsKeySrc2.put(R.drawable.face036, "汽车");
        emotionsKeySrc2.put(R.drawable.face037, "飞机");
        emotionsKeySrc2.put(R.drawable.face090, "自行车");                            
        emotionsKeySrc2.put(R.drawable.face231, "礼物");
        emotionsKeySrc2.put(R.drawable.face228, "照相机");
        emotionsKeySrc2.put(R.drawable.face103, "手机");
        emotionsKeySrc2.put(R.drawable.face333, "风扇");                            
        emotionsKeySrc2.put(R.drawable.face90, "话筒");
        emotionsKeySrc2.put(R.drawable.face287, "钟"); 
        emotionsKeySrc2.put(R.drawable.face098, "足球"); 
        emotionsKeySrc2.put(R.drawable.face099, "电影"); 
        emotionsKeySrc2.put(R.drawable.face104, "音乐"); 
        emotionsKeySrc2.put(R.drawable.face040, "实习"); 
        
        // The first table is merged before the second, so the second table overrides any shared
        // id. The loops below depend on this merged map.
        emotionsKeySrc.putAll(emotionsKeySrc1);
        emotionsKeySrc.putAll(emotionsKeySrc2);
        
        // Each id of the first table is appended to the display list in insertion order and
        // registered under its text in the reverse map. The text is read from the merged map, not
        // from emotionsKeySrc1 itself. The raw Iterator needs the cast to Integer.
        for (    Iterator it = emotionsKeySrc1.keySet().iterator(); it.hasNext();    ) {
            int temp = (Integer)it.next();
            emotionsKeyString.put(emotionsKeySrc.get(temp), temp);
            emotionDisplayList.add(temp);
        }
        
        // The same pass for the second table, run after the first so its ids are appended behind
        // the first table's ids. That ordering is what makes grid position equal the concatenated
        // insertion index.
        for (    Iterator it = emotionsKeySrc2.keySet().iterator(); it.hasNext();    ) {
            int temp = (Integer)it.next();
            emotionsKeyString.put(emotionsKeySrc.get(temp), temp);
            emotionDisplayList.add(temp);
        }
        
        // These keys go only into the reverse map and are never added to emotionDisplayList. They
        // can be resolved from text to an image, but they never appear in the grid or in a tap
        // callback. Two keys may point at one id; for example, the keys on two later lines both
        // map to face260.
        emotionsKeyString.put("錢", R.drawable.face196);
        emotionsKeyString.put("做鬼臉", R.drawable.face290);
        emotionsKeyString.put("愛心傳遞", R.drawable.face221);
        emotionsKeyString.put("蠟燭", R.drawable.face3);
        emotionsKeyString.put("綠絲帶", R.drawable.face285);
        emotionsKeyString.put("沙塵暴", R.drawable.face340);
        
        // Some keys here point at drawables that are in neither table, such as geili_thumb,
        // face39, face80, face124 and face269. A lookup by those keys gives an image that the grid
        // never shows.
        emotionsKeyString.put("熊貓", R.drawable.face002);
        emotionsKeyString.put("給力", R.drawable.geili_thumb);
        emotionsKeyString.put("神馬", R.drawable.face004);
        emotionsKeyString.put("浮雲", R.drawable.face229);
        emotionsKeyString.put("照相機", R.drawable.face228);
        emotionsKeyString.put("實習", R.drawable.face040);
        emotionsKeyString.put("頂", R.drawable.face054);
        emotionsKeyString.put("傷心", R.drawable.face280);
        emotionsKeyString.put("鐘", R.drawable.face287);
        emotionsKeyString.put("豬頭", R.drawable.face281);
        emotionsKeyString.put("乾杯", R.drawable.face4);
        emotionsKeyString.put("話筒", R.drawable.face90);
        emotionsKeyString.put("睡覺", R.drawable.face202);
        emotionsKeyString.put("吃驚", R.drawable.face026);
        emotionsKeyString.put("鄙視", R.drawable.face252);
        emotionsKeyString.put("親親", R.drawable.face259);
        emotionsKeyString.put("怒罵", R.drawable.face260);
        emotionsKeyString.put("太開心", R.drawable.face261);
        emotionsKeyString.put("懶得理你", R.drawable.face194);
        emotionsKeyString.put("打哈氣", R.drawable.face269);
        emotionsKeyString.put("贊", R.drawable.face106);
        emotionsKeyString.put("來", R.drawable.face277);
        emotionsKeyString.put("圍脖", R.drawable.face222);
        emotionsKeyString.put("溫暖帽子", R.drawable.face223);
        emotionsKeyString.put("織", R.drawable.face217);
        emotionsKeyString.put("圍觀", R.drawable.face218);
        emotionsKeyString.put("微風", R.drawable.face288);
        emotionsKeyString.put("落葉", R.drawable.face227);
        emotionsKeyString.put("差得遠呢", R.drawable.face39);
        emotionsKeyString.put("帥", R.drawable.face94);
        emotionsKeyString.put("禮物", R.drawable.face231);
        emotionsKeyString.put("愛你", R.drawable.face011);
        emotionsKeyString.put("暈", R.drawable.face012);
        emotionsKeyString.put("淚", R.drawable.face198);
        emotionsKeyString.put("饞嘴", R.drawable.face238);
        emotionsKeyString.put("閉嘴", R.drawable.face251);
        emotionsKeyString.put("葉子", R.drawable.face80);
        emotionsKeyString.put("噓", R.drawable.face265);
        emotionsKeyString.put("怒駡", R.drawable.face260);
        emotionsKeyString.put("奧特曼", R.drawable.face220);
        emotionsKeyString.put("自行車", R.drawable.face090);
        emotionsKeyString.put("可憐", R.drawable.face124);
    	
    }
    

    
    
    public EmotionAdapter getEmotionAdapter() {
        return mEmotionAdapter;
    }

    /**
     * The position indexes emotionDisplayList directly, which matches the adapter because the
     * adapter wraps that same list. For example, tapping position 0 calls doAction with face291
     * and the text emotionsKeySrc holds for it. With no callback set, the tap is ignored.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (mEmotionAdapter != null) {
            int resid = emotionDisplayList.get(position);
            mEmotionAdapter.doAction(resid,emotionsKeySrc.get(resid));
        }

    }

	
	/**
	 * removeAllViews must come first, because initViews inflates into this layout. Without it, a
	 * second grid would be added next to the old one, and mGridView would point at the new grid
	 * only. requestLayout and invalidate then make the layout measure and draw the new children.
	 */
	public void reBuildViews() {
       removeAllViews();
       initViews();
       requestLayout();
       invalidate();
	}
	
	
	/**
	 * This can be called at any time. onItemClick reads the field on every tap, so the latest
	 * callback set here receives the next tap.
	 */
	public void setEmotionAdapter(EmotionAdapter emotionAdapter) {
        mEmotionAdapter = emotionAdapter;
    }
	
	/**
	 * Inflating with this as the root attaches the layout's views to this LinearLayout, which lets
	 * findViewById locate the grid. The adapter gets the static list itself, not a copy of it.
	 */
	private void initViews(){
	    Context context = getContext();
	    LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.emotion_main, this);
        mGridView = (GridView) findViewById(R.id.gridView);
        mGridView.setAdapter(new GridViewAdapter(emotionDisplayList));
        mGridView.setOnItemClickListener(this);
	}
	
	 
	
    /**
     * Adapter over a list of drawable ids. Each item is rendered as an ImageView, and the list
     * position doubles as the item id.
     */
    private class GridViewAdapter extends BaseAdapter {
        List<Integer> list;
        
        public GridViewAdapter(List<Integer> list) {
            this.list = list;
        }

        
        @Override
        public int getCount() {
            // The count is the size of the whole display list, which is the first table's ids
            // followed by the second table's.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the item id. onItemClick maps the tap back to a drawable
            // through the position, not through this id.
            return position;
        }

        /**
         * Cells are square, with side send_mblog_emotion_height plus twice
         * emotion_item_view_height (p). p is applied as top and bottom padding, so the image keeps
         * the base height. For example, a base of 30px with p of 5px gives a 40x40 cell with 5px
         * above and below the image.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int p = getResources().getDimensionPixelSize(R.dimen.emotion_item_view_height);
            int resId = (Integer) getItem(position);
            ImageView iv = null;
            // Size, background and padding are set only when a new view is created. A recycled
            // convertView already has them from its first use, so it only needs its image replaced
            // below.
            if (convertView == null) {
                // The ImageView is built with the application context rather than the view's own
                // context.
                iv = new ImageView(getContext().getApplicationContext());
                int itemHeight = getContext().getResources().getDimensionPixelSize(R.dimen.send_mblog_emotion_height) + p * 2;
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemHeight, itemHeight);
                iv.setLayoutParams(params);
                iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face));
                iv.setPadding(0, p, 0, p);
            } else {
                iv = (ImageView) convertView;
            }
            // Runs for both new and recycled views, so a reused cell always shows the drawable for
            // its current position.
            iv.setImageResource(resId);
          
            return iv;
        }

    }
    
    
    /**
     * initViews runs during construction, so mGridView is set before any call to initSkin or
     * reBuildViews.
     */
    public EmotionView(Context context) {
        super(context);
        initViews();
    }

    /**
     * This constructor is used when the view is inflated from XML with attributes. It builds the
     * grid at once, like the other constructor.
     */
    public EmotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    

	/**
	 * A BitmapDrawable background is set to repeat in both directions, so it tiles across the grid
	 * instead of stretching. Any other drawable type is applied unchanged. This needs mGridView to
	 * be set, which each constructor already does through initViews.
	 */
	public void initSkin() {
		Drawable drawableRepeat = getResources().getDrawable(R.drawable.emotion_background);
		if(drawableRepeat instanceof BitmapDrawable){
			((BitmapDrawable) drawableRepeat).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		// Only the grid gets this background, not the whole EmotionView. A later reBuildViews
		// creates a new grid without it until initSkin is called again.
		mGridView.setBackgroundDrawable(drawableRepeat);
	}
    
    
}
