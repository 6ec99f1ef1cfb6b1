/*
 * String key-value bag passed to tasks. Putting a key again replaces its value, and unknown keys
 * read back as null.
 */
package com.branovo.jiecaone.control;

import java.util.HashMap;

/**
 * 描述：任务参数
 */
public class TaskParams
{
	private HashMap<String, String> mParams = new HashMap<String, String>();

	public void put(String key, String value)
	{
		mParams.put(key, value);
	}

	public String getString(String key)
	{
		return mParams.get(key);
	}
}
