/*
 * Loads pictures into ImageViews through three levels: an in-memory LRU cache, a file cache in the
 * storage directory, and a network download. load() checks the memory cache first, using a key
 * made of the view's load context and the URL. On a miss, asyncLoad either hands the view to a
 * running task for the same URL or starts a BitmapAsyncLoadTask. In both cases the view gets an
 * AsyncDrawable placeholder that links it to that task. The task reads the cached file, or
 * downloads to a temporary file, renames it and decodes a resized bitmap. Its onPostExecute caches
 * the bitmap and shows it only in views whose placeholder still points to that task, while
 * runningTasks is the shared list that releaseContext and cancelContext use to cancel work by
 * context.
 */
package com.branovo.jiecaone.control.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.example.myusefuldemo.net.IHandleInputStream;
import com.example.myusefuldemo.net.WeiboHttpRequest;
import com.example.myusefuldemo.net.WeiboIOException;
import com.branovo.jiecaone.utils.DensityUtil;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.StorageUtil;
import com.branovo.jiecaone.utils.Util;
import com.branovo.jiecaone.view.TouchImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 图片异步加载类 有点对外来说，最好只调用它的公开过的方法，不要调用非公开的方法。
 */
public class ImageLoader {

	/**
	 * Load types are passed to the task as strings and parsed in doInBackground; only
	 * TYPE_SMALL_PIC gets the 40x40 fallback size, and every other value falls back to the screen
	 * size.
	 */
	public static final int TYPE_SMALL_PIC = 1003;
	public static final int TYPE_BIG_PIC = 1004;

	private static final String LOG_TAG = "ImageDownloader";
	private static final int HARD_CACHE_CAPACITY = 10;
	/**
	 * Set once in getInstance; both the file-cache read and the download write use this directory.
	 */
	private String sdCardDirectory = null;

	/**
	 * Tasks are added after execute and removed in onCancelled, onPostExecute, cancelContext and
	 * releaseContext; hasNoSameUrlTask scans it to reuse a download for the same URL.
	 */
	private List<BitmapAsyncLoadTask> runningTasks = new ArrayList<BitmapAsyncLoadTask>();

	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * Both values are in kilobytes, matching sizeOf below; for example a 64 MB heap gives 65536 /
	 * 8 = 8192, so the cache is capped at 2048 KB.
	 */
	final int cacheSize = Math.min(2048, maxMemory / 8);

	private LruCache<String, Bitmap> sHardBitmapCache = new LruCache<String, Bitmap>(
			cacheSize) {

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Charges each bitmap in whole kilobytes, for example 480x800 ARGB_8888 gives 1920 *
			// 800 / 1024 = 1500 KB, so only one such picture fits in a 2048 KB cache, and a bitmap
			// under 1 KB counts as 0.
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}

	};

	/**
	 * Guards creation of the singleton in getInstance.
	 */
	private static Lock sLock = new ReentrantLock();
	private static ImageLoader instance;

	/**
	 * Screen size taken once from the first context passed to getInstance; used as the decode
	 * bound for big pictures whose view has no measured size.
	 */
	private int MAX_WIDTH;
	private int MAX_HEIGHT;
	private static final int SCALE_SMALL_WIDTH_HEIGHT = 40;

	private static final int MAX_WH = 700;

	private Context mContext;

	/**
	 * 单例，外部通过getInstance获取
	 */
	private ImageLoader() {

	}

	/**
	 * 获取ImageLoader单例
	 */
	public static ImageLoader getInstance(Context pContext) {
		// Double-checked creation: only the first caller's context is used, and only its
		// application context is stored, so the loader holds the application context rather than
		// the caller's.
		if (instance == null) {
			try {
				sLock.lock();
				if (instance == null) {
					instance = new ImageLoader();
					instance.mContext = pContext.getApplicationContext();
					instance.sdCardDirectory = StorageUtil
							.getDir(pContext.getApplicationContext());
					instance.MAX_WIDTH = DensityUtil
							.getDisplayWidth(pContext);
					instance.MAX_HEIGHT = DensityUtil
							.getDisplayHeight(pContext);
				}
			} finally {
				sLock.unlock();
			}
		}
		return instance;
	}

	public void release() {
		// Calls the base task class's release and then empties the tracking list; tasks are not
		// cancelled one by one here.
		AbsImageAsyncTask.release();
		runningTasks.clear();
	}

	public void releaseContext(Context pContext) {
		// A load context is the context's simple class name followed by its hash code in hex, and
		// tasks are matched by equal strings.
		String lContext = getLoadContext(pContext);
		int size = runningTasks.size();
		if (size > 0) {
			// Iterates over a copied array so that removing tasks from runningTasks inside the
			// loop does not disturb the iteration.
			BitmapAsyncLoadTask[] allTask = new BitmapAsyncLoadTask[size];
			runningTasks.toArray(allTask);
			for (BitmapAsyncLoadTask task : allTask) {
				if (task.getLoadContext().equals(lContext)) {
					task.cancel(true);
					runningTasks.remove(task);
				}
			}
		}
		// clearCache evicts the whole memory cache, not only this context's entries.
		clearCache(lContext);
	}

	/**
	 * Same cancellation as releaseContext, but the memory cache is kept.
	 */
	public void cancelContext(Context pContext) {
		String lContext = getLoadContext(pContext);
		int size = runningTasks.size();
		if (size > 0) {
			BitmapAsyncLoadTask[] allTask = new BitmapAsyncLoadTask[size];
			runningTasks.toArray(allTask);
			for (BitmapAsyncLoadTask task : allTask) {
				if (task.getLoadContext().equals(lContext)) {
					task.cancel(true);
					runningTasks.remove(task);
				}
			}
		}
	}

	/**
	 * 针对于大图预览时，完美显示图片(适应屏幕，并居中显示)
	 * 
	 * @param pImageView
	 * @param pWidth
	 *            原始图片宽
	 * @param pHeight
	 *            原始图片高
	 */
	private void perfectDisplay(ImageView pImageView, int pWidth, int pHeight) {
		// Only TouchImageView gets a matrix here; any other ImageView is left unchanged.
		if (pImageView instanceof TouchImageView) {
			int ivWidth = pImageView.getWidth();
			int ivHeight = pImageView.getHeight();
			// When the view is not laid out yet, screen metrics are used instead; if the image
			// width is 0 the method still returns, which avoids dividing by zero.
			if (ivWidth == 0 || pWidth == 0) {
				ivHeight = mContext.getResources().getDisplayMetrics().heightPixels;
				ivWidth = mContext.getResources().getDisplayMetrics().widthPixels;
				if (ivWidth == 0 || pWidth == 0) {
					return;
				}
			}
			Matrix matrix = new Matrix();
			// Scales to fit the width and centres vertically, for example a 1080x1920 view with a
			// 540x300 image gives scale 2.0, height 600 and offset (1920 - 600) / 2 = 660, while a
			// 540x2000 image gives height 4000 and stays top-aligned.
			float fitToScreenWidth = (float) ivWidth / pWidth;
			matrix.postScale(fitToScreenWidth, fitToScreenWidth, 0, 0);
			// Widens the view's zoom limits so the fitted scale always lies inside them.
			if (fitToScreenWidth < ((TouchImageView) pImageView).getMinScale()) {
				((TouchImageView) pImageView).setMinScale(fitToScreenWidth);
			}
			if (fitToScreenWidth > ((TouchImageView) pImageView).getMaxScale()) {
				((TouchImageView) pImageView).setMaxScale(fitToScreenWidth);
			}
			int fitToScreenHeight = (int) (pHeight * fitToScreenWidth);// 缩放到适应宽度后的高度
			matrix.postTranslate(
					0,
					fitToScreenHeight > ivHeight ? 0
							: (ivHeight - fitToScreenHeight) / 2);
			pImageView.setImageMatrix(matrix);
		}
	}

	/**
	 * 下载图片，缓存中有则直接显示，否则异步加载
	 * 
	 * @param url
	 *            图片地址
	 * @param pImageView
	 *            imageview
	 * @param pType
	 *            图片类型
	 * @param pDefaultBitmap
	 *            默认图片
	 * @return 图片从缓存中获取并显示时返回true，否则返回false
	 */
	public boolean load(String url, ImageView pImageView, int pType,
			Bitmap pDefaultBitmap, ILoadImgCallback pCallback,
			BaseAdapter pAdapter, View pProgressBarOrCheckBox) {
		boolean isRetrieved = false;
		try {
			// A null or blank URL shows only the default bitmap and returns false.
			if (url == null || "".equals(url.trim())) {
				pImageView.setImageDrawable(new NoRecycledDrawable(pImageView
						.getResources(), pDefaultBitmap));
			} else {
				// Every space is removed before the URL is used for the cache key, the file name
				// and the download.
				url = url.replaceAll(" ", "");
				// The key is the context followed by the URL, so the same URL loaded in two
				// contexts is cached twice.
				Bitmap lBmp = getBitmapFromCache(getImageCacheKey(url,
						getLoadContext(pImageView)));
				if (lBmp == null) {
					asyncLoad(url, pImageView, pType, pDefaultBitmap, pCallback,
							pAdapter, pProgressBarOrCheckBox);
				} else {
					// Cancels any other-URL task still tied to this view, so it cannot replace the
					// cached image later.
					cancelPotentialAsyncLoad(url, pImageView);
					perfectDisplay(pImageView, lBmp.getWidth(), lBmp
							.getHeight());
					pImageView.setImageDrawable(new NoRecycledDrawable(
							pImageView.getResources(), lBmp));
					if(pCallback!=null)
					pCallback.imageLoaded(lBmp, pImageView, true);
					isRetrieved = true;
				}
			}
		} catch (Exception e) {
			// Any exception or OutOfMemoryError is reported to analytics and swallowed, and the
			// method returns false.
			MobclickAgent.reportError(mContext, e);
		} catch (OutOfMemoryError e) {
			MobclickAgent.reportError(mContext, e);
		}
		return isRetrieved;
	}

	/**
	 * 加载大图，并在进度条中显示下载进度
	 * 
	 * @param pUrl
	 * @param pImageView
	 * @param pCallback
	 * @param pProgressBar
	 * @return 图片从缓存中获取并显示时返回true，否则返回false
	 */
	public boolean load(String pUrl, ImageView pImageView,
			ILoadImgCallback pCallback, ProgressBar pProgressBar) {
		// The progress-bar variant loads a big picture with no default bitmap and no adapter.
		return load(pUrl, pImageView, ImageLoader.TYPE_BIG_PIC, null, pCallback,
				null, pProgressBar);
	}

	/**
	 * 下载图片，默认为大图
	 * 
	 * @param url
	 *            图片地址
	 * @param pImageView
	 *            imageview
	 * @param pDefaultBitmap
	 *            默认图片
	 * @return 图片从缓存中获取并显示时返回true，否则返回false
	 */
	public boolean load(String url, ImageView pImageView,
			Bitmap pDefaultBitmap, BaseAdapter pAdapter) {
		// The overloads below all use TYPE_BIG_PIC and pass null for the arguments they do not
		// take.
		return load(url, pImageView, TYPE_BIG_PIC, pDefaultBitmap, null,
				pAdapter, null);
	}

	public boolean load(String url, ImageView pImageView,
			Bitmap pDefaultBitmap) {
		return load(url, pImageView, TYPE_BIG_PIC, pDefaultBitmap, null, null,
				null);
	}

	public boolean load(String url, ImageView pImageView,
			Bitmap pDefaultBitmap, ILoadImgCallback pCallback,
			ProgressBar pProgressBar) {
		return load(url, pImageView, TYPE_BIG_PIC, pDefaultBitmap, pCallback,
				null, pProgressBar);
	}

	/**
	 * 异步下载图片
	 * 
	 * @param pUrl
	 *            图片地址
	 * @param pImageView
	 *            图片放置控件
	 * @param pType
	 *            图片类型
	 * @param pDefaultBitmap
	 *            默认图片
	 */
	private void asyncLoad(String pUrl, ImageView pImageView, int pType,
			Bitmap pDefaultBitmap, ILoadImgCallback pCallback,
			BaseAdapter pAdapter, View pProgressBarOrCheckBox) {

		// Returns false only when the view's own task already finished with this URL, and in that
		// case nothing new is started.
		if (cancelPotentialAsyncLoad(pUrl, pImageView)) {// 检查imageView的task中的url是不是所需加载的图片url
			// hasNoSameUrlTask returns false when a live task for this URL already exists and has
			// been attached to this view.
			if (!hasNoSameUrlTask(pUrl, pImageView, pDefaultBitmap, pCallback,
					pAdapter)) {
				return;
			}
			// 创建新任务
			BitmapAsyncLoadTask task = new BitmapAsyncLoadTask(pImageView,
					pUrl, pProgressBarOrCheckBox);
			if (pCallback != null) {
				task.setListener(pCallback);
			}
			// The placeholder shows the default bitmap and weakly references the task, so later
			// calls can find the view's task through getDrawable.
			AsyncDrawable asyncDrawable = new AsyncDrawable(task, pDefaultBitmap);
			pImageView.setImageDrawable(asyncDrawable);
			// The context string is what releaseContext and cancelContext compare, and what
			// onPostExecute uses for the cache key.
			task.setLoadContext(getLoadContext(pImageView));
			// The type travels as the task's only String parameter.
			task.execute(String.valueOf(pType));
			runningTasks.add(task);
		}
	}

	/**
	 * 检查imageView的task中的url是不是所需加载的图片url，同时判断该task是否已经下载成功了
	 * 
	 * @param url
	 * @param imageView
	 * @return imageView中的task是同url的且已下载成功时返回false，否则返回true（不同url的task会被取消）
	 */
	private boolean cancelPotentialAsyncLoad(String url, ImageView imageView) {
		// Finds the task through the view's current AsyncDrawable placeholder.
		BitmapAsyncLoadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			// A task for a different or null URL is cancelled, and true is returned so a new load
			// can go ahead.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else if (bitmapDownloaderTask.isSuccessLoad) { // 同一个url已经下载好，刚好onPost了
				return false;
			}
		}
		return true;
	}

	private boolean hasNoSameUrlTask(String pUrl, ImageView pImageView,
			Bitmap pDefaultBitmap, ILoadImgCallback pCallback,
			BaseAdapter pAdapter) {

		// Only the first live, uncancelled task with the same URL is considered; if it already
		// belongs to this view, nothing changes.
		for (BitmapAsyncLoadTask task : runningTasks) {
			if (task.url.equals(pUrl) && !task.isCancelled()) {
				ImageView ivPrev = null;
				if (task.imageViewReference != null) {
					ivPrev = task.imageViewReference.get();
					if (ivPrev == pImageView) {
						return false;
					}
				}
				// Otherwise the task is moved to the new view. For example, row A asks for URL U
				// and then row B asks for U, so the task now fills B and keeps A and A's listener
				// to receive the same bitmap. The new callback replaces the old one even when it
				// is null.
				ILoadImgCallback listenerPrev = task.listener;
				AsyncDrawable asyncDrawable = new AsyncDrawable(task,
						pDefaultBitmap);
				pImageView.setImageDrawable(asyncDrawable);// 先显示默认图片
				task.imageViewReference = new WeakReference<ImageView>(
						pImageView);
				task.setLoadContext(getLoadContext(pImageView));
				task.setListener(pCallback);
				// 如果取消掉相同地址下载task的arrayIV中还有IV，则下载好图片后要显示到这些IV中
				if (ivPrev != null) {
					task.setPrevImageView(ivPrev, listenerPrev);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * @param imageView
	 *            Any imageView
	 * @return Retrieve the currently active download task (if any) associated
	 *         with this imageView. null if there is no such task.
	 */
	private static BitmapAsyncLoadTask getBitmapDownloaderTask(
			ImageView imageView) {
		// Returns null for a null view, for a drawable that is not a placeholder (such as an
		// already shown picture), or when the task has been collected.
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable downloadedDrawable = (AsyncDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * Adds this bitmap to the cache.
	 * 
	 * @param bitmap
	 *            The newly downloaded bitmap.
	 */
	private void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			// Writes come from onPostExecute and reads come from load, and both lock the same
			// cache object.
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.put(url, bitmap);
			}
		}
	}

	/**
	 * Returns the bitmap cached under the given key, or null if there is none.
	 */
	private Bitmap getBitmapFromCache(String url) {
		synchronized (sHardBitmapCache) {
			return sHardBitmapCache.get(url);
		}
	}

	/**
	 * Decodes the cached file resized to the given bounds; on each hit the file's modification
	 * time is set to now, and a missing file gives null.
	 */
	private Bitmap getBitmapFromFile(String pTempFileName, int pWidth,
			int pHeight) {
		Bitmap result = null;
		File cacheFile = new File(sdCardDirectory, pTempFileName);
		if (cacheFile.exists()) {
			result = Util.getResizeBitmap(cacheFile.getAbsolutePath(), pWidth,
					pHeight);
			cacheFile.setLastModified(System.currentTimeMillis());
		}
		return result;
	}

	private void clearCache(String pContext) {
		// The context is only checked for null; everything in the cache is evicted.
		if (pContext != null && sHardBitmapCache != null) {
			sHardBitmapCache.evictAll();
		}
	}

	private String getLoadContext(ImageView pImageView) {
		// Built from the view's own context, so it matches getLoadContext(Context) for the same
		// activity.
		return pImageView.getContext().getClass().getSimpleName()
				+ Integer.toHexString(pImageView.getContext().hashCode());
	}

	private String getLoadContext(Context pContext) {
		return pContext.getClass().getSimpleName()
				+ Integer.toHexString(pContext.hashCode());
	}

	private String getImageCacheKey(String url, String context) {
		// The context comes first and the URL follows, for example a context string followed by
		// the URL.
		StringBuilder sb = new StringBuilder(context);
		sb.append(url);
		return sb.toString();
	}

	/**
	 * Bound to the looper of the thread that first creates the loader; the tasks post
	 * progress-view visibility changes through it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * 实体位图下载类
	 */
	private class BitmapAsyncLoadTask extends
			AbsImageAsyncTask<String, Bitmap> {
		/**
		 * The view is held weakly and can be replaced by hasNoSameUrlTask; isSuccessLoad is set
		 * only when the bitmap is shown in that view.
		 */
		private WeakReference<ImageView> imageViewReference;
		private String url;
		private boolean isSuccessLoad;
		private String loadContext;
		private ILoadImgCallback listener;
		/**
		 * Views that requested the same URL before the task moved on; each one still gets the
		 * bitmap if its placeholder points to this task.
		 */
		private List<WeakReference<ImageView>> prevImageViewList;
		private Map<ImageView, ILoadImgCallback> prevListeners;
		private View pb;
		/**
		 * Measured size of the view at construction, 0 if it was not measured yet; doInBackground
		 * replaces zeros with fallback bounds.
		 */
		private int scaleWidth;
		private int scaleHeight;

		/**
		 * Receives message what 0 with the percentage in arg1, sent from the download loop.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Only a progress bar shows progress; a checkbox passed instead is left alone.
					if (pb instanceof ProgressBar) {
						((ProgressBar) pb).setProgress(msg.arg1);
					}
				}
			}
		};

		public BitmapAsyncLoadTask(ImageView pIv, String pUrl,
				View pProgressBarOrCheckBox) {
			imageViewReference = new WeakReference<ImageView>(pIv);
			url = pUrl;
			pb = pProgressBarOrCheckBox;
			isSuccessLoad = false;
			if (pIv != null) {
				// Measured now, on the calling thread, because doInBackground must not read the
				// view.
				scaleWidth = pIv.getMeasuredWidth();
				scaleHeight = pIv.getMeasuredHeight();
			}
		}

		public void setPrevImageView(ImageView pIv,
				ILoadImgCallback pCallback) {
			if (prevImageViewList == null)
				prevImageViewList = new ArrayList<WeakReference<ImageView>>();
			prevImageViewList.add(new WeakReference(pIv));
			if (pCallback != null) {
				if (prevListeners == null) {
					prevListeners = new HashMap<ImageView, ILoadImgCallback>();
				}
				prevListeners.put(pIv, pCallback);
			}
		}

		public void setListener(ILoadImgCallback pCallback) {
			listener = pCallback;
		}

		public boolean isSuccessLoad() {
			return isSuccessLoad;
		}

		public void setLoadContext(String pContext) {
			this.loadContext = pContext;
		}

		public String getLoadContext() {
			return this.loadContext;
		}
 
		/**
		 * @param params
		 *            0 load type
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				if (pb != null) {
					// The progress view is made visible through the loader's handler, not directly
					// from the background thread.
					handler.post(new Runnable() {
						public void run() {
							pb.setVisibility(View.VISIBLE);
						}
					});
				}

				int type = Integer.parseInt(params[0]);

				// The same name is used for the final cached file and, with a suffix, for the
				// partial download.
				String tempFileName = StorageUtil.getTempFileName(url);

				// With no measured size, a small picture is decoded within 40x40; otherwise it is
				// bounded to the screen size.
				if (scaleWidth == 0 || scaleHeight == 0) {
					if (type == TYPE_SMALL_PIC) {
						scaleWidth = SCALE_SMALL_WIDTH_HEIGHT;
						scaleHeight = SCALE_SMALL_WIDTH_HEIGHT;
					} else {
						scaleWidth = MAX_WIDTH;
						scaleHeight = MAX_HEIGHT;
					}
				}

				// A cached file returns at once without any network access.
				Bitmap bm = getBitmapFromFile(tempFileName, scaleWidth, scaleHeight);
				if (bm != null) {
					return bm;
				}

				WeiboHttpRequest wr = new WeiboHttpRequest();
				// The stream callback writes the response to disk and returns the decoded bitmap,
				// which is cast to Bitmap here.
				bm = (Bitmap) wr.openUrlStrem(mContext, url, "GET",
						null, null, 1, new IHandleInputStream() {
							
							@Override
							public Object onRecvInputStream(InputStream is,
									long length) throws IOException {

								File path = new File(sdCardDirectory);
								if (!path.exists()) {
									path.mkdirs();
								}
								// Bytes go to a suffixed temporary file and are renamed only after
								// a full write, so getBitmapFromFile never reads a partial
								// download under the final name.
								File f = new File(path, tempFileName + ".tmp001");

								if (!f.exists()) {
									f.createNewFile();
								}

								int bytesReceived = 0;
								FileOutputStream out = null;

								try {
									out = new FileOutputStream(f);
									byte[] buffer = new byte[512];
									int ret = 0;
									float lastProgress = 0;

									while ((ret = is.read(buffer)) != -1) {
										out.write(buffer, 0, ret);
										bytesReceived += ret;
										// Progress is sent in steps of at least 10 %, for example
										// with length 10000 and 512-byte reads the first message
										// comes after 1024 bytes with value 10, and the next one
										// comes at or after 0.2024.
										float progress = ((float) bytesReceived) / length;
										// 每增长10%才更新一次进度
										if (progress - lastProgress >= 0.1) {
											lastProgress = progress;
											mHandler.sendMessage(mHandler
													.obtainMessage(0, (int) (100 * progress), 0));
										}
									}

									out.flush();
									out.close();
									// The rename happens after close, and the decode that follows
									// reads the renamed file.
									f.renameTo(new File(path, tempFileName));
									return getBitmapFromFile(tempFileName, scaleWidth,
											scaleHeight);
								} catch (FileNotFoundException e) {
									// File can't be created.
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									// On an IO failure the streams are closed here and the
									// final-name file is tried below; if no rename happened, that
									// gives null.
									if (is != null) {
										is.close();
									}
									if (out != null) {
										out.flush();
										out.close();
									}
								}
								return getBitmapFromFile(tempFileName, scaleWidth,
										scaleHeight);
							}
						});
				return bm;
			} catch (WeiboIOException e) {
				// Every failure is logged and gives null, so onPostExecute only hides the progress
				// view.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				LogUtil.e(LOG_TAG, "OutOfMemoryError", e);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// A cancelled task leaves the list, so hasNoSameUrlTask no longer finds it.
			runningTasks.remove(this);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Removed first so a finished task is never reused by hasNoSameUrlTask, even when it
			// was cancelled.
			runningTasks.remove(this);
			if (isCancelled()) {
				return;
			}

			if (bitmap != null) {
				// Cached under the task's current context, which may belong to the view it was
				// most recently moved to.
				addBitmapToCache(getImageCacheKey(url, loadContext), bitmap);

				if (imageViewReference != null) {
					ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						BitmapAsyncLoadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
						// 只有获取到的bitmapDownloaderTask是当前执行task，才显示到imageView
						if (this == bitmapDownloaderTask) {
							isSuccessLoad = true;// 标识出此drawable的属主实例下载成功了
							perfectDisplay(imageView, bitmap.getWidth(), bitmap
									.getHeight());
							imageView.setImageDrawable(new NoRecycledDrawable(
									imageView.getResources(), bitmap));
							if (listener != null) {
								listener.imageLoaded(bitmap, imageView, true);
							}
						}
					}
				}
				// 如果取消掉相同地址下载task的arrayIV中还有IV，则下载好图片后要显示到这些IV中
				if (prevImageViewList != null) {
					// Earlier views are filled only while their placeholder still points to this
					// task, but their listeners are called whenever the view is still alive.
					for (WeakReference<ImageView> ivref : prevImageViewList) {
						ImageView image = ivref.get();
						if (image != null) {
							BitmapAsyncLoadTask bitmapDownloaderTask = getBitmapDownloaderTask(image);
							// 只有获取到的bitmapDownloaderTask是当前执行task，才显示到imageView
							if (this == bitmapDownloaderTask) {
								perfectDisplay(image, bitmap.getWidth(), bitmap
										.getHeight());
								image.setImageDrawable(new NoRecycledDrawable(
										image.getResources(), bitmap));
							}
							if (prevListeners != null) {
								ILoadImgCallback prevListener = prevListeners.get(image);
								if (prevListener != null)
									prevListener.imageLoaded(bitmap,
											image, true);
							}
						}
					}
				}
			}

			// Hides the progress view after both success and failure; a cancelled task returns
			// earlier and leaves it as it is.
			if (pb != null) {
				handler.post(new Runnable() {
					public void run() {
						pb.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * 绘制前判断bitmap是否已被recycle，已回收的图片不绘制，防止绘制已回收图片时报错
	 */
	private static class NoRecycledDrawable extends BitmapDrawable {

		/**
		 * Used for every shown picture so that a recycled bitmap is skipped in drawing rather than
		 * drawn.
		 */
		public NoRecycledDrawable(Resources res, Bitmap bitmap) {
			super(res, bitmap);
		}

		@Override
		public void draw(Canvas canvas) {
			if (this.getBitmap() != null && !getBitmap().isRecycled()) {
				super.draw(canvas);
			}
		}
	}

	/**
	 * Type used such that imageView can know their owner when queued.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the placeholder does not keep the task alive; runningTasks holds it while it
		 * runs.
		 */
		private WeakReference<BitmapAsyncLoadTask> bitmapDownloaderTaskReference;

		public AsyncDrawable(BitmapAsyncLoadTask bitmapDownloaderTask,
				Bitmap defaultbitmap) {
			// The default bitmap may be null, and draw then paints nothing.
			super(defaultbitmap);
			bitmapDownloaderTaskReference = new WeakReference<BitmapAsyncLoadTask>(
					bitmapDownloaderTask);
		}

		public BitmapAsyncLoadTask getBitmapDownloaderTask() {
			if (bitmapDownloaderTaskReference != null) {
				return bitmapDownloaderTaskReference.get();
			} else {
				return null;
			}
		}

		@Override
		public void draw(Canvas canvas) {
			if (this.getBitmap() != null && !getBitmap().isRecycled()) {
				super.draw(canvas);
			}
		}
	}

}
