package com.branovo.jiecaone.control;

/**
 * 描述：任务回调
 */
public interface ITaskFinishListener
{
	/**
	 * 任务回调,备注
	 * @param obj 回调所携带的数据对象,任务的查询结果和标记
	 */
	void onTaskFinished(TaskResult obj);
	
}
