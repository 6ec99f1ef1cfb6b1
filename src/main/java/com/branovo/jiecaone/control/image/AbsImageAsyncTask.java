/*
 * Small AsyncTask replacement for image work. execute submits the job to a static pool shared by
 * every task, and doInBackground runs on a pool thread. The job then posts to the main thread,
 * where the volatile cancel flag, read at that moment, selects onCancelled or onPostExecute.
 */
package com.branovo.jiecaone.control.image;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 描述：图片加载任务，在自己的线程池里执行，结果回到主线程
 */
public abstract class AbsImageAsyncTask<Params, Result> {

	/**
	 * Three fixed threads with an unbounded queue: at most three tasks run at once, and the rest
	 * wait in submission order.
	 */
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private volatile boolean mCancelled;
	private Future<?> mFuture;

	/** 丢掉还在排队的任务 */
	public static void release() {
		// Jobs removed here never run and never reach onPostExecute or onCancelled.
		sExecutor.getQueue().clear();
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set first, so even a job that has already finished its background work ends
		// in onCancelled. Returns true when execute has not been called yet.
		mCancelled = true;
		return mFuture == null || mFuture.cancel(mayInterruptIfRunning);
	}

	public final AbsImageAsyncTask<Params, Result> execute(final Params... params) {
		mFuture = sExecutor.submit(new Runnable() {
			@Override
			public void run() {
				// A task cancelled before its turn skips doInBackground and passes null along.
				final Result result = mCancelled ? null : doInBackground(params);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mCancelled) {
							onCancelled();
						} else {
							onPostExecute(result);
						}
					}
				});
			}
		});
		return this;
	}
}
