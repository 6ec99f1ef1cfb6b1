/*
 * Builds a row of tab titles, separated by dividers, above an indicator bar for a ViewPager that
 * already has an adapter. setupWithViewPager creates one 66dp title per page, places the indicator
 * under the initial tab through its left margin, and installs page-change and click listeners.
 * setCurrentIndicator then recolours the titles and slides the indicator relative to that starting
 * margin. applyTheme reloads colours and backgrounds, and it depends on setupWithViewPager having
 * created the indicator.
 */
package com.branovo.jiecaone.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevio.v4.util.DensityUtils;
import com.ralnevio.v4.util.ThemeUtils;
import com.branovo.jiecaone.R;

import java.util.ArrayList;

// 类说明：Tab
public class TabIndicator extends LinearLayout {

	private LayoutInflater inflater;
	private LinearLayout titleContainer;
	private LinearLayout indicatorContainer;
	private ImageView indicator;
	ViewPager viewPager;
	private int initialIndex;
	private int currentIndex;
	/**
	 * The indicator's starting left margin, subtracted in setCurrentIndicator because the
	 * animation moves relative to the laid-out position.
	 */
	private int indicatorOffset;

	private int itemWidth;
	android.support.v4.view.bc indicatorListener;
	private float textSize;
	private int normalColor;
	private int selectedColor;
	/**
	 * One entry per tab in page order, so a page index also indexes this list.
	 */
	private ArrayList<TextView> titleViews = new ArrayList<TextView>();
	private ArrayList<ImageView> dividerViews = new ArrayList<ImageView>();


	public TabIndicator(Context context) {
		super(context);
		initViews();
	}

	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.tab_indicator, this);
		titleContainer = (LinearLayout) findViewById(R.id.tab_title_container);
		indicatorContainer = (LinearLayout) findViewById(R.id.tab_indicator_container);

		// Given in scaled pixels, the unit TextView.setTextSize uses by default.
		textSize = 17;
		normalColor = getResources().getColor(
				ThemeUtils.getResourceId(getContext(), R.attr.tab_text_color_normal));
		selectedColor = getResources().getColor(
				ThemeUtils.getResourceId(getContext(), R.attr.tab_text_color_selected));
	}

	  public void applyTheme() {
		indicator.setBackgroundResource(ThemeUtils.getResourceId(getContext(), R.attr.tab_indicator_bg));
		normalColor = getResources().getColor(
				ThemeUtils.getResourceId(getContext(), R.attr.tab_text_color_normal));
		selectedColor = getResources().getColor(
				ThemeUtils.getResourceId(getContext(), R.attr.tab_text_color_selected));
		for (int i = 0; i < titleViews.size(); i++) {
			titleViews.get(i).setTextColor(normalColor);
		}
		for(int i=0;i<dividerViews.size();i++){
				dividerViews.get(i).setImageResource(ThemeUtils.getResourceId(getContext(), R.attr.tab_indicator_divider_bg));
		}
		// The loop above reset all titles to the normal colour; this call colours the current one
		// again. Its animation starts and ends at the same place, so the indicator stays put.
		setCurrentIndicator(currentIndex);
	}

	public void setupWithViewPager(ViewPager viewPager, int initialIndex) {
		if (viewPager.getAdapter() == null) {
			throw new IllegalStateException(
					"setAdapter() must be called before calling setViewpager()!");
		}
		this.viewPager = viewPager;
		this.initialIndex = initialIndex;
		currentIndex = initialIndex;
		int tabCount = this.viewPager.getAdapter().getCount();
		// A limit equal to the page count keeps every page alive.
		this.viewPager.setOffscreenPageLimit(tabCount);
		this.viewPager.setCurrentItem(initialIndex);
		titleViews.clear();
		titleContainer.removeAllViews();
		indicatorContainer.removeAllViews();

		for (int i = 0; i < tabCount; i++) {
			TextView textView = new TextView(getContext());
			textView.setText(this.viewPager.getAdapter().getPageTitle(i));
			textView.setTextSize(textSize);
			// The view id equals the tab's page index.
			textView.setId(i);
			textView.setGravity(Gravity.CENTER);
			if (i == this.initialIndex) {
				textView.setTextColor(selectedColor);
			} else {
				textView.setTextColor(normalColor);
			}
			textView.setOnClickListener(new TabClickListener(this));
			LayoutParams  params = new LayoutParams(DensityUtils.dipToPx(getContext(), 66), LayoutParams.MATCH_PARENT);
			titleViews.add(textView);
			titleContainer.addView(textView, params);
			 // Dividers go only between tabs, so three tabs get two.
			 if(i<tabCount-1){
				 ImageView divider =new ImageView(getContext());
				 divider.setImageResource(ThemeUtils.getResourceId(getContext(), R.attr.tab_indicator_divider_bg));
				 dividerViews.add(divider);
				 divider.setScaleType(ImageView.ScaleType.FIT_XY);
				 LayoutParams  dividerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				 dividerParams.gravity=Gravity.CENTER_VERTICAL;
				 titleContainer.addView(divider, dividerParams);
			 }
		
		}
		itemWidth = DensityUtils.dipToPx(getContext(), 66);
		indicatorOffset = itemWidth * this.initialIndex;
		indicator = new ImageView(getContext());
		indicator.setBackgroundResource(ThemeUtils.getResourceId(getContext(), R.attr.tab_indicator_bg));
		indicator.setScaleType(ImageView.ScaleType.FIT_XY);
		LayoutParams params = new LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
		// The margin places the indicator under the initial tab before any animation runs, for
		// example 132px for index 1 when 66dp is 132px.
		params.leftMargin = this.initialIndex * itemWidth;
		indicatorContainer.addView(indicator, params);
		this.viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
	}

	/**
	 * Example at 132px per tab with initial index 1 (offset 132): moving from tab 1 to tab 3
	 * translates from 0 to 264px. The index must be within the title list, or get throws.
	 */
	public void setCurrentIndicator(int currentindex) {
		int oldCurrent = currentIndex;
		Animation anim = new TranslateAnimation(((itemWidth) * oldCurrent)
				- indicatorOffset, ((itemWidth) * currentindex)
				- indicatorOffset, 0, 0);
		titleViews.get(oldCurrent).setTextColor(normalColor);
		titleViews.get(currentindex).setTextColor(selectedColor);
		// A translate animation moves only the drawing, so fill-after is what keeps the bar at the
		// new tab.
		anim.setFillAfter(true);
		anim.setDuration(100);
		indicator.startAnimation(anim);
		currentIndex = currentindex;
	}

	public void setIndictorListener(
			android.support.v4.view.bc onPageChangeListener) {
		this.indicatorListener = onPageChangeListener;
	}
}
