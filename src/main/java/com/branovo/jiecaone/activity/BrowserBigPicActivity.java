/*
 * Shows one picture, named by the launching intent's data URI, either as a GIF in a WebView or as
 * a still image in a TouchImageView, and saves it to the download directory on request. onCreate
 * sets up the views, then the gesture listener, then reads the intent, and finally starts the
 * matching loader, handing it the activity as ILoadImgCallback. imageLoaded records in
 * mDownloadSuccess whether the load finished. Saving checks that flag together with the cached
 * file to choose between copying the cache and writing from the URL. Every touch also passes
 * through a GestureDetector that hides or toggles the title bar.
 */
package com.branovo.jiecaone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.control.GenericTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.control.TaskResult;
import com.branovo.jiecaone.control.image.GifDownloaderTask;
import com.branovo.jiecaone.control.image.ILoadImgCallback;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.StorageUtil;
import com.branovo.jiecaone.utils.Util;
import com.branovo.jiecaone.view.TouchImageView;

import java.io.File;
import java.io.IOException;

public class BrowserBigPicActivity extends BaseActivity implements
		View.OnClickListener, ILoadImgCallback {
	private View mShwoGifLayout;
	private View mShowImgLayout;
	private String url;
	private WebView webView;
	private TouchImageView mShowImg;
	private Bitmap mDefaultBigPic;
	ProgressDialog dialog;
	private boolean mDownloadSuccess = false; // 标记图片是否已经下载，下载好才可以保存
	private Button rightButton;
	private ProgressBar gifProgressBar;
	private ProgressBar imgProgressBar;
	/**
	 * Read from INTENT_MEDIA_TYPE with TYPE_IMAGE as the default; showImageOrGif treats every
	 * value other than TYPE_GIF as a still image, and saveImageOrGif uses it to derive the file
	 * name.
	 */
	private int mImgType;
	private RelativeLayout mTitleLayout;
	
	int srcW;
	int srcH;
	private boolean zoomout = true;
	
	
	/**
	 * Bound to the main thread's looper, since the activity is built there; the save tasks post
	 * dialog.show() through it so the dialog opens on that thread. Messages sent to it are not
	 * acted on.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browserbigpicactivity_layout);
		// Order matters: initListener attaches to rightButton, which initView finds, and
		// showImageOrGif reads the url and mImgType that initIntent sets.
		initView();
		initListener();
		initIntent();
		showImageOrGif(mImgType);
	}

	private void initIntent() {
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// The intent must carry data; a null URI throws a NullPointerException here.
		url = uri.toString();
		mImgType = intent.getIntExtra(Constants.INTENT_MEDIA_TYPE, Constants.TYPE_IMAGE);
	}

	private void initView() {
		mTitleLayout = (RelativeLayout) findViewById(R.id.title_bar);
		mShwoGifLayout = findViewById(R.id.fl_show_gif);
		mShowImgLayout = findViewById(R.id.fl_show_image);
		mShowImg = (TouchImageView) findViewById(R.id.iv_show_image);
		// Placeholder handed to ImageLoader for the still-image path.
		mDefaultBigPic = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_content_center_sel);
		rightButton = (Button) findViewById(R.id.title_right_btn);
		rightButton.setText(R.string.save);
		gifProgressBar = (ProgressBar) findViewById(R.id.pb_gif);
		imgProgressBar = (ProgressBar) findViewById(R.id.pb_img);
		webView = (WebView) findViewById(R.id.iv);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
		
		webView.setVerticalScrollBarEnabled(false); 
		webView.setHorizontalScrollBarEnabled(false);
		
		// Not cancelable, so it stays up until a save task's onPostExecute, or onDestroy,
		// dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.saving));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
	}

	private void initListener() {
		rightButton.setOnClickListener(this);
		// dispatchTouchEvent feeds every event to gd, so it must exist before the first touch
		// arrives.
		gd = new GestureDetector(this, new onDoubleClick());
	}

	private void showImageOrGif(int meidiaType) {
		if (meidiaType == Constants.TYPE_GIF) {
			mShwoGifLayout.setVisibility(View.VISIBLE);
			mShowImgLayout.setVisibility(View.GONE);
			GifDownloaderTask task = new GifDownloaderTask(this, gifProgressBar, url, webView,this);
			task.execute(url);
		} else {
			mShwoGifLayout.setVisibility(View.GONE);
			mShowImgLayout.setVisibility(View.VISIBLE);
			// Passing this as the callback is what lets imageLoaded set mDownloadSuccess for later
			// saves.
			ImageLoader.getInstance(this).load(url, mShowImg, mDefaultBigPic,this,imgProgressBar);
		}
	}

	private void saveImageOrGif(int meidiaType, final String url) {
		// The cached copy and the saved copy share one name, derived from the media type and URL,
		// so a cached file found under that name is copied to the same name in the download
		// directory.
		String srcFileName = StorageUtil.getFileNameByUrl(meidiaType, url);
		File srcFilePath = new File(Constants.PATH_CACHE);
		File destFilePath = new File(Constants.PATH_DOWNLOAD);
		// The download directory is created before the storage state is checked.
		if(!destFilePath.exists()) {
			destFilePath.mkdirs();
		}
		final File srcFile = new File(srcFilePath, srcFileName);
		final File destFile = new File(destFilePath, srcFileName);
		// 先检查是否存在SDcard
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 如果已经下载成功
			if (srcFile.exists() && mDownloadSuccess) {
				// Fast path: the load reported success and the cached file is present, so the file
				// is copied locally instead of fetched again.
				new GenericTask() {

					@Override
					protected TaskResult doInBackground(TaskParams... params) {
						// Posted through handler so the dialog is shown on the main thread rather
						// than from doInBackground.
						handler.post(new Runnable() {

							@Override
							public void run() {
								dialog.show();
							}
						});
						// A failed copy returns a result with -1, and no save prompt is shown.
						try {
							StorageUtil.copyFile(srcFile, destFile);
						} catch (IOException e) {
							e.printStackTrace();
							return new TaskResult(-1, this, null);
						}
						// A null result is the success signal that onPostExecute checks.
						return null;
					}

					@Override
					protected void onPostExecute(TaskResult result) {
						super.onPostExecute(result);
						// Dismissed on both outcomes; only a null result goes on to the save
						// prompt.
						dialog.dismiss();
						if (result == null) {
							showSaveSuccess();
						}
					}
				}.execute();
				
			}
			// 未下载成功
			else {
				// Reached when the load has not reported success or the cache file is missing; the
				// picture is written from the URL straight to destFile, and a false return yields
				// the -1 result that suppresses the prompt.
				LogUtil.e("tanqian", "download has not finish yet!!");
				new GenericTask() {

					@Override
					protected TaskResult doInBackground(TaskParams... params) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								dialog.show();
							}
						});
						if (!StorageUtil.writeToSDCardOrCache(
								BrowserBigPicActivity.this, url, destFile)) {
							return new TaskResult(-1, this, null);
						}
						return null;
					}

					@Override
					protected void onPostExecute(TaskResult result) {
						dialog.dismiss();
						if (result == null) {
							showSaveSuccess();
						}
					}
				}.execute();
				
			}
		} else {
			// Without mounted external storage nothing is copied or written; only a toast is
			// shown.
			Util.showToast(BrowserBigPicActivity.this,
					getResources().getString(R.string.insert_sdcard));
		}
	}

	/**
	 * Skipped while the activity is finishing or destroyed (onDestroy drops webView), so no dialog
	 * is opened on a closing window. The confirm button only closes it.
	 */
	private void showSaveSuccess() {
		if(!isFinishing() && webView != null) {
			Dialog alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.system_prompt))
					.setMessage(getResources().getString(R.string.save_message))
					.setIcon(R.drawable.icon)
					.setPositiveButton(getResources().getString(R.string.confirm),new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			alertDialog.show();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A save still running must not leave its progress window behind.
		dialog.dismiss();
		// Swaps in a blank page and stops loading before the reference is dropped, so GIF playback
		// ends with the activity.
		webView.loadUrl("about:blank");
		webView.stopLoading();
		webView = null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.iv_show_image:
			showOrHideTitle();
			break;
		case R.id.title_right_btn:
			// Saves with the media type and URL read from the intent.
			saveImageOrGif(mImgType, url);
			break;
		default:
			break;
		}
	}
	
	private GestureDetector gd;
	
	/**
	 * Both gestures act on the title bar: a double tap always hides it, and a confirmed single tap
	 * toggles it. Because gd gets events from dispatchTouchEvent, this works over the WebView and
	 * the image alike, whatever those views do with the touch.
	 */
	private class onDoubleClick extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mTitleLayout.setVisibility(View.GONE);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			showOrHideTitle();
			return super.onSingleTapConfirmed(e);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's return value is ignored, so it only observes; every event still reaches
		// the views below.
		gd.onTouchEvent(ev);	
		return super.dispatchTouchEvent(ev);
	}
	
	private void showOrHideTitle() {
		// VISIBLE becomes INVISIBLE, while INVISIBLE or GONE (left by a double tap) becomes
		// VISIBLE, so one single tap after a double tap shows the bar again.
		int visiableFlag = mTitleLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
		mTitleLayout.setVisibility(visiableFlag);
	}

	@Override
	public void imageLoaded(Bitmap bitmap, ImageView imgView,
			boolean isLoaded) {
		// Holds the latest report: a false after a true sends the next save down the URL path.
		mDownloadSuccess = isLoaded;
	}

	@Override
	public void onLoading(int per) {
		
	}
	
}
