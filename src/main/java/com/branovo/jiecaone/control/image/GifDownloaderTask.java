/*
 * Downloads a GIF in the background into the app storage directory and shows it in a WebView
 * through a generated HTML page, with a ProgressBar standing in while it loads. The file is named
 * from the URL's hash code, so a URL already downloaded is served from disk without a request.
 * Visibility changes are posted through a Handler, which binds to the thread that constructs the
 * task, so construction belongs on the UI thread. A failed download returns null, onPostExecute
 * then does nothing, and the bar stays visible.
 */
package com.branovo.jiecaone.control.image;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.StorageUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 异步下载GIF文件 评论图片
 */
public class GifDownloaderTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "GifDownloaderTask";
	Context mContext;
	ProgressBar progressbar;
	String imageUrl;
	WebView webView;
	File filePath;
	private String fileName;
	private ILoadImgCallback mLoadImgCallback;

	public GifDownloaderTask(Context context, ProgressBar progressbar,
			String imageUrl, WebView webView,ILoadImgCallback loadImgCallback) {
		this.mContext = context;
		this.progressbar = progressbar;
		this.imageUrl = imageUrl;
		this.webView = webView;
		this.mLoadImgCallback = loadImgCallback;
	}

	@Override
	protected String doInBackground(String... arg0) {
		Runnable notification = new Runnable() {
			public void run() {
				try {
					progressbar.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					webView.loadUrl("");
				} catch (Throwable e) {
					MobclickAgent.reportError(mContext, e);
					LogUtil.e(TAG, "Throwable", e);
				}
			}
		};
		// doInBackground runs off the UI thread, so the view changes are posted to the handler
		// instead of being made here.
		handler.postDelayed(notification, 0);
		// imageUrl only decides whether to proceed; the address that is downloaded is the first
		// execute argument.
		if (imageUrl != null && imageUrl.length() > 0) {

			String url = arg0[0];
			// The same URL always maps to the same name, and a negative hash code gives a name
			// such as "-42.gif".
			fileName = String.valueOf(url.hashCode()) + ".gif";
			String filedir = StorageUtil.getDir(mContext.getApplicationContext());
			filePath = new File(filedir);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			File file = new File(filePath, fileName);	
			
			// A cached file skips the network, yet onPostExecute still notifies the callback and
			// renders it.
			if (file.exists()) {
				return fileName;
			} else {
				DefaultHttpClient client = MyHttpClient.getHttpClient(mContext);
				HttpGet get = new HttpGet(url);
					get.addHeader("user-agent", "android");
				try {
					HttpResponse response = client.execute(get);
					// 200代表执行成功
					if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
						// 调用getEntity方法得到一个entity
						InputStream input = response.getEntity().getContent();
						Header contentLength = response.getFirstHeader( "Content-Length"); 
						// When no Content-Length arrives, 102400 is the divisor for progress, so
						// progress is then only an estimate and may pass 100%.
						int streamLength = 102400; 
						if (contentLength != null) 
						{ 
							streamLength = Integer.valueOf(contentLength.getValue()); 
						} 
						else 
						{ 
							LogUtil.e(TAG, "Problem communicating with API,stream length equals zero"); 
						}  
						float saveValue = 0; 
						int bytesTotal = 0; 
						int bytesReaded = 0; 
						// If the file appeared since the earlier check, nothing is written and the
						// existing file's name is returned.
						if (!file.exists()) {
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(file);
								byte buffer[] = new byte[512];
								while ((bytesReaded = input.read(buffer))!= -1) 
								{ 
									fos.write(buffer, 0, bytesReaded); 
									bytesTotal += bytesReaded; 
									// With Content-Length 5120, the first 512-byte read gives 0.1
									// and sets the bar to 10; each later update needs roughly
									// another 10%.
									float percent = (float) bytesTotal / streamLength;
										if (percent - saveValue >= 0.1)// 0.1代表10%，每变化10%更新一次进度条 
										{ 
											saveValue = percent; 
											progressbar.setProgress((int) (saveValue * 100));// 更新进度条 
										} 
									} 
								fos.flush(); 
								fos.close();
								input.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								return null;
							} catch (IOException e) {
								e.printStackTrace();
								// A broken download is not kept as a cached picture, and the
								// file and the connection are released.
								get.abort();
								file.delete();
								if (fos != null) {
									fos.close();
								}
								return null;
							}
						}
					} else {
						// Nothing was written: the answer is released and the download fails.
						EntityUtils.consume(response.getEntity());
						return null;
					}
					return fileName;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached after a failed request or when imageUrl is empty: nothing to show.
		return null;
	}

	/**
	 * Cancellation adds nothing of its own, so the progress bar and WebView stay as last set.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// The callback is told of success with no bitmap or view, before the page has been
			// rendered.
			mLoadImgCallback.imageLoaded(null, null, true);
			File file = new File(filePath, result);
			// This local shadows the field, and its absolute path becomes the page's imgUrl.
			String filePath = file.getAbsolutePath();

			// The page preloads the file into an Image to read its natural width, then gives the
			// img element that width and source, centred in a full-size table.
			String gif_static = "<html>\n<head>\n  <meta name=\"viewport\" content=\"width=device-width,user-scalable=no\"/>   <style>\n          html,body{background:transparent;margin:0;padding:0;}              </style>\n     <script type=\"text/javascript\">\n     var imgUrl = \""
					+ filePath
					+ "\";     var objImage = new Image();\n     var realWidth = 0;\n     var realHeight = 0;\n\n     function gifOnLoad() {\n          objImage.onload = function() {\n               realWidth = objImage.width;\n               realHeight = objImage.height;\n\n\t\t\t\t  document.gagImg.style.width=realWidth+'px';\n               document.gagImg.src = imgUrl;\n          }\n          objImage.src = imgUrl;\n     }\n\n     function onResize() {\n          var scale = 1;\n          var newWidth = document.gagImg.width;\n          if (realWidth > newWidth) {\n               scale = realWidth / newWidth;\n          } else {\n               scale = newWidth / realWidth;\n          }\n\n          hiddenHeight = Math.ceil(30 * scale);\n          document.getElementById('hiddenBar').style.height = hiddenHeight + \"px\";\n          document.getElementById('hiddenBar').style.marginTop = -hiddenHeight + \"px\";\n     }\n     </script>\n</head>\n<body>\n     <table style=\"width: 100%;height:100%;\">\n          <tr style=\"width: 100%;\">\n               <td valign=\"middle\" align=\"center\" style=\"width: 100%;\">\n                         <img name=\"gagImg\" src=\"\"  style=\"\" />\n               </td>\n          </tr>\n     </table>\n</body>\n     <script type=\"text/javascript\">\n      window.onload=function(){gifOnLoad();}     </script>\n</html>";
			// Relative references in the page resolve against the cache directory, while the image
			// itself uses the absolute path above.
			String newBaseUrl = "file://" + Constants.PATH_CACHE + "/";
			try {
				webView.loadDataWithBaseURL(newBaseUrl, gif_static,"text/html", "utf-8", null);
			} catch (Throwable e) {
				MobclickAgent.reportError(mContext, e);
				LogUtil.e(TAG, "Throwable", e);
			}
			Runnable notification = new Runnable() {
				public void run() {
					try {
						webView.setVisibility(View.VISIBLE);
						progressbar.setProgress(100);
						progressbar.setVisibility(View.GONE);
					} catch (SecurityException e) {
						LogUtil.e(TAG, "SecurityException", e);
					}
				}
			};
			handler.postDelayed(notification, 0);
		}
	}
	/**
	 * Messages need no handling, because the handler only posts Runnables to its thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
}
