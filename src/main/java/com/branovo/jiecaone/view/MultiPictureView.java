/*
 * Shows up to nine pictures of a feed as thumbnails in a 3x3 grid of ImageViews inflated from a
 * layout. setData hides every cell, trims the list to nine and passes it to showPictures.
 * showPictures maps each index to a row and column, sizes the cell, loads the thumbnail through
 * ImageLoader and, when clicks are enabled, makes the cell open ImageDetailActivity at that index.
 * A second grid of cells is paired with the first, index by index. The view's context must be an
 * Activity, because opening the detail screen casts it to one for the transition.
 */
package com.branovo.jiecaone.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnevio.v4.image.ImageLoader;
import com.ralnevio.v4.model.Feed;
import com.ralnevio.v4.model.Picture;
import com.ralnevio.v4.util.ActivityTransitions;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.activity.ImageDetailActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 类说明：多图九宫格展示
 */
public class MultiPictureView extends RelativeLayout {

	/**
	 * Cells are indexed [row][column] and filled once in init from the inflated layout;
	 * showPictures picks from this grid by picture index.
	 */
	private ImageView[][] primaryGrid = new ImageView[3][3];
	/**
	 * A parallel grid, matched cell for cell with primaryGrid; setData hides it and showPictures
	 * collects its cells into hiddenViews.
	 */
	private ImageView[][] secondaryGrid = new ImageView[3][3];
	private Bitmap placeholderBitmap;
	private Context context;

	/**
	 * Shared by all instances and computed only while it is still 0, as densityDpi / 160, so 320
	 * dpi gives 2.0.
	 */
	private static float density;

	/**
	 * Thumbnail edge in pixels; because it is static, each new instance's init rewrites it for all
	 * instances.
	 */
	private static int pictureSize;

	private List<Picture> pictures;
	private Feed feed;
	private boolean clickable = true;
	private String feedId;
	private String uicode;
	/**
	 * Rebuilt by every showPictures call, with one entry per shown picture.
	 */
	private ImageView[] selectedViews;
	ImageView[] hiddenViews;

	public MultiPictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		this.context = context;
	}

	public MultiPictureView(Context context) {
		super(context);
		init(context);
		this.context = context;
	}

	/**
	 * Passes the index, the count and the picture list to the detail screen. The Serializable cast
	 * needs the runtime list to implement Serializable, and the Activity cast needs the view's
	 * context to be an Activity.
	 */
	private void openDetail(int index) {

		Intent intent = new Intent(context, ImageDetailActivity.class);
		intent.putExtra("INDEX", index);
		intent.putExtra("TOTAL", pictures.size());
		intent.putExtra("PIC_LIST", (Serializable) pictures);
		context.startActivity(intent);
		ActivityTransitions.playOpenAnimation((Activity) context);
		MobclickAgent.onEvent(context, "go_bigPic", "multi");
	}

	/**
	 * Needs layout params to exist already, as they do once the view sits in a parent.
	 */
	private void setSize(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	private void init(Context activity) {
		placeholderBitmap = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.bg_multi_image_placeholder);
		if (density == 0) {
			density = getResources().getDisplayMetrics().densityDpi / 160f;
		}
		pictureSize = activity.getResources().getDimensionPixelSize(
				R.dimen.size_multi_picture_image);

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the layout to this view puts its cells under it, so findViewById below can
		// reach them.
		inflater.inflate(R.layout.picture_view, this, true);

		primaryGrid[0][0] = (ImageView) findViewById(R.id.image1_1_1);
		primaryGrid[0][1] = (ImageView) findViewById(R.id.image1_1_2);
		primaryGrid[0][2] = (ImageView) findViewById(R.id.image1_1_3);
		primaryGrid[1][0] = (ImageView) findViewById(R.id.image1_2_1);
		primaryGrid[1][1] = (ImageView) findViewById(R.id.image1_2_2);
		primaryGrid[1][2] = (ImageView) findViewById(R.id.image1_2_3);
		primaryGrid[2][0] = (ImageView) findViewById(R.id.image1_3_1);
		primaryGrid[2][1] = (ImageView) findViewById(R.id.image1_3_2);
		primaryGrid[2][2] = (ImageView) findViewById(R.id.image1_3_3);

		secondaryGrid[0][0] = (ImageView) findViewById(R.id.image2_1_1);
		secondaryGrid[0][1] = (ImageView) findViewById(R.id.image2_1_2);
		secondaryGrid[0][2] = (ImageView) findViewById(R.id.image2_1_3);
		secondaryGrid[1][0] = (ImageView) findViewById(R.id.image2_2_1);
		secondaryGrid[1][1] = (ImageView) findViewById(R.id.image2_2_2);
		secondaryGrid[1][2] = (ImageView) findViewById(R.id.image2_2_3);
		secondaryGrid[2][0] = (ImageView) findViewById(R.id.image2_3_1);
		secondaryGrid[2][1] = (ImageView) findViewById(R.id.image2_3_2);
		secondaryGrid[2][2] = (ImageView) findViewById(R.id.image2_3_3);
	}

	// GIF 图片显示动图角标
	private void updateGifBadge(Picture pic, ImageView imageView) {
		// The check ignores case, so a URL ending in .GIF also gets the badge; any other URL hides
		// the badge view.
		if (pic.getUrl().toLowerCase().endsWith(".gif")) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.ic_pictures_badge_animated);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	private void showPictures(List<Picture> pictures) {
		final int size = pictures.size();

		selectedViews = new ImageView[size];
		hiddenViews = new ImageView[size];

		// Exactly four pictures form a 2x2 square; other counts fill rows of three. Example: with
		// four pictures, i=3 maps to row 1, column 1; with five, i=3 maps to row 1, column 0 and
		// i=4 to row 1, column 1.
		final int columns = size == 4 ? 2 : 3;
		for (int i = 0; i < size; i++) {
			selectedViews[i] = primaryGrid[i / columns][i % columns];
			selectedViews[i].setVisibility(View.VISIBLE);
			LayoutParams layoutParams = (LayoutParams) selectedViews[i]
					.getLayoutParams();

			layoutParams.width = pictureSize;
			layoutParams.height = pictureSize;
			selectedViews[i].setLayoutParams(layoutParams);

			hiddenViews[i] = secondaryGrid[i / columns][i % columns];

			// The index is handed in through init(i) because the loop variable cannot be captured
			// directly.
			// A view set up as not clickable opens no detail screen.
			selectedViews[i].setOnClickListener(!clickable ? null : new OnClickListener() {
				int index;

				public OnClickListener init(int index) {
					this.index = index;
					return this;
				}

				@Override
				public void onClick(View v) {
					openDetail(index);
				}
			}.init(i));

			// The tag holds the same index that the click listener carries.
			selectedViews[i].setTag(i);

			 ImageLoader.getInstance(getContext()).displayImage(pictures.get(i).getThumbnailUrl(),
			 selectedViews[i], placeholderBitmap, new
			 PictureLoadListener(this, pictures), null);
		}

		// Wrapping content lets the view shrink to the visible rows, since GONE cells take no
		// space.
		setSize(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * clickable is stored before showPictures runs, because it decides whether the cells get a
	 * listener.
	 */
	public void setData(Feed feed, boolean clickable) {
		this.feed = feed;
		this.clickable = clickable;

		// 清空上一次数据
		primaryGrid[0][0].setVisibility(View.GONE);
		primaryGrid[0][1].setVisibility(View.GONE);
		primaryGrid[0][2].setVisibility(View.GONE);
		primaryGrid[1][0].setVisibility(View.GONE);
		primaryGrid[1][1].setVisibility(View.GONE);
		primaryGrid[1][2].setVisibility(View.GONE);
		primaryGrid[2][0].setVisibility(View.GONE);
		primaryGrid[2][1].setVisibility(View.GONE);
		primaryGrid[2][2].setVisibility(View.GONE);

		// The second grid is hidden as well; showPictures itself does not make its cells visible.
		secondaryGrid[0][0].setVisibility(View.GONE);
		secondaryGrid[0][1].setVisibility(View.GONE);
		secondaryGrid[0][2].setVisibility(View.GONE);
		secondaryGrid[1][0].setVisibility(View.GONE);
		secondaryGrid[1][1].setVisibility(View.GONE);
		secondaryGrid[1][2].setVisibility(View.GONE);
		secondaryGrid[2][0].setVisibility(View.GONE);
		secondaryGrid[2][1].setVisibility(View.GONE);
		secondaryGrid[2][2].setVisibility(View.GONE);

		// With an empty list every cell stays hidden and the layout size is left as it was.
		pictures = feed.getPictures();
		if (!pictures.isEmpty()) {
			// Only the first nine are kept, one per grid cell, copied so the list stays
			// Serializable for the detail screen.
			if (pictures.size() > 9) {
				pictures = new ArrayList<Picture>(pictures.subList(0, 9));
			}
			showPictures(pictures);
		}

	}

	public void setFid(String feedId) {
		this.feedId = feedId;
	}

	public void setUicode(String uicode) {
		this.uicode = uicode;
	}
}
