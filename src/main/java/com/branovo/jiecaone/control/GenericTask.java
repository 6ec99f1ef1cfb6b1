/*
 * Base for background tasks: once doInBackground returns and the task was not cancelled, the
 * result is handed to an optional finish listener on the main thread.
 */
package com.branovo.jiecaone.control;

import android.os.AsyncTask;

/**
 * 描述：应用的异步任务基类，结束时把结果交给任务回调
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult>
{
	private ITaskFinishListener mListener;

	public void setTaskFinishListener(ITaskFinishListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onPostExecute(TaskResult result)
	{
		if (mListener != null)
		{
			mListener.onTaskFinished(result);
		}
	}
}
