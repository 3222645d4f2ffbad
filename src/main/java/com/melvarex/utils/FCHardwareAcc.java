/*
 * Reports whether a view is hardware accelerated by calling View.isHardwareAccelerated through
 * reflection, so the code still runs on platform versions without that method. The method lookup
 * is done once and cached in static fields. When the lookup or the call fails, the error is logged
 * and false is returned.
 */
package com.melvarex.utils;

import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FCHardwareAcc {
	private static boolean isHardwareAccInit = false;
	private static Method isHardwareAcc;
	
	public static boolean isHardwareAccelerated(View view) {
		if(isHardwareAccInit == false) {
			//look up View.isHardwareAccelerated, which may not exist on this platform
			Class<?> viewClass = View.class;
			try {
				isHardwareAcc = viewClass.getMethod("isHardwareAccelerated", (Class<?> [])null);
			} catch (SecurityException e) {
				Log.e("Melvarex", "SecurityException caught while checking for hardware acceleration");
			} catch (NoSuchMethodException e) {
				Log.e("Melvarex", "NoSuchMethodException caught while checking for hardware acceleration");
			}
			
			// Set even when the lookup failed, so a missing method is not searched for on every
			// call.
			isHardwareAccInit = true;
		}
		
		if(isHardwareAcc != null) {
			//invoking hardware acceleration method
			try {
				// The reflective call returns a boxed Boolean, which is unwrapped here.
				return ((Boolean)isHardwareAcc.invoke(view, (Object[])null)).booleanValue();
			} catch (IllegalArgumentException e) {
				Log.e("Melvarex", "IllegalArgumentException caught while checking for hardware acceleration");
			} catch (IllegalAccessException e) {
				Log.e("Melvarex", "IllegalAccessException caught while checking for hardware acceleration");
			} catch (InvocationTargetException e) {
				Log.e("Melvarex", "InvocationTargetException caught while checking for hardware acceleration");
			}
		}
		
		// Reached when the method is missing or the call threw, so accelerated drawing is treated
		// as off.
		return false;
	}
}
