/*
 * Holds a finished task's outcome: the task, a state code and the object it produced.
 */
package com.branovo.jiecaone.control;

/**
 * 描述：任务结果数据体
 */
public class TaskResult 
{
	public GenericTask task;
	public int stateCode;
	public Object retObj;

	public TaskResult(){}
	public TaskResult(int stateCode,GenericTask task,Object obj)
	{
		this.stateCode = stateCode;
		this.task = task;
		this.retObj = obj;
	}
}
