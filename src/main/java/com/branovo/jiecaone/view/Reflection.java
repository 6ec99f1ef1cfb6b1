/*
 * Looks up a public method on the owner's runtime class by name and parameter types, then invokes
 * it with args.
 */
package com.branovo.jiecaone.view;

import java.lang.reflect.Method;

/**
 * 通过反射调用对象的方法（低版本SDK没有的方法）
 */
public class Reflection {

	public Object invokeParamsMethod(Object owner, String methodName, Class<?>[] paramTypes, Object[] args)
			throws Exception {
		Method method = owner.getClass().getMethod(methodName, paramTypes);
		return method.invoke(owner, args);
	}
}
