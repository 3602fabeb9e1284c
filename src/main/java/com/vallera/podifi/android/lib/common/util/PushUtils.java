/*
 * Reads push settings from a UA push library, when present, purely through reflection, so the
 * library is never referenced directly. discoverUaPushParameters first checks that the push
 * manager class can be found. It then tries the UAirship route to a push manager and falls back to
 * the static PushManager.shared route. It reads the manager's channel id and push-enabled flag and
 * copies any differing value into the DeviceResource, returning true only when something changed.
 */
package com.vallera.podifi.android.lib.common.util;

import android.util.Log;

import com.vallera.podifi.android.lib.resource.core.DeviceResource;

import java.lang.reflect.Method;

public class PushUtils {
	
	private static final String TAG = PushUtils.class.getSimpleName();
	private static final String CLASS_PUSH_MANAGER_5_1 = "com.urbanairship.push.PushManager";
	private static final String CLASS_PUSH_MANAGER_6_0 = "com.urbanairship.UAirship";
	
	/**
	 * Same class name as the 5.1 constant; here it serves only as the presence check in
	 * getUaLoadedClass.
	 */
	private static final String CLASS_PUSH_MANAGER_LOADED = "com.urbanairship.push.PushManager";
	
	public static boolean discoverUaPushParameters(DeviceResource device) {
		
		boolean hasUpdates = false;
		
		Class<?> pushManagerClass = getUaLoadedClass();
		Log.d(TAG, "pushManagerClass: " + pushManagerClass);
		Object pushManager = null;
		if (pushManagerClass != null) {
			//check 6.0 first then 5.1 - in 5.1 will throw exception
			pushManager = getUaPushManager6_0_1();
			if (pushManager == null) {
				pushManager = getUaPushManager5_1_5();
			}
			Log.d(TAG, "Push manager:" + pushManager);
		}
		if (pushManagerClass == null || pushManager == null) {
			Log.d(TAG, "Push not loaded or not present");
		} else {
			
			String apId = getUaApId(pushManagerClass, pushManager);
			
			Log.d(TAG, "Apid:" + apId);
			
			boolean isPushEnabled = isUaPushEnabled(pushManagerClass, pushManager);
			
			Log.d(TAG, "isPush enabled:" + isPushEnabled);
			
			// A null channel id leaves the stored token untouched. The enabled flag is compared on
			// every run, and a failed read counts as false.
			if (apId != null) {
				if (!apId.equals(device.getPushToken())) {
					device.setPushToken(apId);
					hasUpdates = true;
				}
			}
			if (isPushEnabled != device.isPushEnabled()) {
				device.setPushEnabled(isPushEnabled);
				hasUpdates = true;
			}
		}
		return hasUpdates;
	}
	
	private static String getUaApId(Class<?> pushManagerClass, Object pushManager) {
		
		String result = null;
		
		try {
			// getMethod finds only public methods, including inherited ones; a missing method or a
			// failed call leaves the result null.
			Method method = pushManagerClass.getMethod("getChannelId");
			Object resObj = method.invoke(pushManager);
			Log.d(TAG, "Got APID:" + resObj);
			if (resObj != null) {
				result = resObj.toString();
			}
		} catch (Exception exp) {
			Log.e(TAG, "Could not get UA APID:" + exp);
		}
		
		return result;
	}
	
	private static boolean isUaPushEnabled(Class<?> pushManagerClass, Object pushManager) {
		
		boolean result = false;
		
		try {
			Method method = pushManagerClass.getMethod("isPushEnabled");
			Object resultObj = method.invoke(pushManager);
			Log.d(TAG, "Got push enabled:" + resultObj);
			if (resultObj != null) {
				// The reflective result is unboxed here; a non-Boolean result throws
				// ClassCastException, which the catch turns into false.
				result = (Boolean)resultObj;
			}
		} catch (Exception exp) {
			Log.e(TAG, "Could not get UA Push Enabled",exp);
		}
		
		return result;
	}
	
	private static Object getUaPushManager5_1_5() {

		Object result = null;
		
		try {
			Class<?> pushManagerClass = Class.forName(CLASS_PUSH_MANAGER_5_1);
			Method sharedMethod = pushManagerClass.getDeclaredMethod("shared");
		    // The receiver is null because shared is invoked as a static method.
		    result = sharedMethod.invoke(null);
		} catch (Exception e) {
			Log.e(TAG, "Could not find UA library for 5.1.5",e);
		}

		return result;
	}
	
	private static Object getUaPushManager6_0_1() {
		
		Object result = null;
		
		try {
			Class<?> pushManagerClass = Class.forName(CLASS_PUSH_MANAGER_6_0);
			Method sharedMethod = pushManagerClass.getDeclaredMethod("shared");
		    result = sharedMethod.invoke(null);
		    // Second reflective step: the singleton returned by shared is asked for its push
		    // manager.
		    Method pushManagerMethod = result.getClass().getDeclaredMethod("getPushManager");
		    result = pushManagerMethod.invoke(result);
		} catch (Exception e) {
			Log.e(TAG, "Could not find UA library for 6.0",e);
		}

		return result;
	}
	
	/**
	 * Get the UA push manager class, preferring an already loaded one and falling back
	 * to Class.forName. Returns null if the class is not available.
	 */
	private static Class<?> getUaLoadedClass() {
		Class<?> result = null;
		
		try {
			ClassLoader cloader = ClassLoader.getSystemClassLoader();
			// findLoadedClass is protected, so it is looked up on ClassLoader and made accessible
			// before being invoked on the system class loader; it returns null for a class that
			// loader has not loaded.
			Method method = ClassLoader.class.getDeclaredMethod("findLoadedClass", new Class[] {String.class});
			method.setAccessible(true);
			Object resObj = method.invoke(cloader, CLASS_PUSH_MANAGER_LOADED);
			if (resObj != null) {
				result = (Class<?>)resObj;
			}
			// Not yet loaded: Class.forName loads the class through this class's own loader, and a
			// failure leaves the result null.
			if (result == null) {
				try {
					result = Class.forName(CLASS_PUSH_MANAGER_LOADED);
				} catch (Exception exp) {
					Log.e(TAG, "Could not get push mgr class via forName", exp);
				}
			}
			
		} catch (Exception exp) {
			Log.e(TAG, "Could not find UA library",exp);
		}
		
		return result;
	}

}
