package fr.belmerix.gind.commons.utils.lang.reflect;

import java.lang.reflect.Method;

public class ReflectionHelper {

	/** The method of the caller's class that is calling this one. */
	public static Method getCurrentMethod(Object caller) {
		String name = Thread.currentThread().getStackTrace()[2].getMethodName();
		for (Class<?> clazz = caller.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					return method;
				}
			}
		}
		return null;
	}
}
