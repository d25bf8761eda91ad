/*
 * Loads one store-specific auth implementation by reflection and forwards lifecycle, credential,
 * account, logout, menubar and real-name calls to it. getInstance reads the class name from
 * AuthClassMap, builds the class through its (Activity, String) constructor and caches the wrapper
 * in the static insMap by auth type. Later calls for that type get the same wrapper until
 * onDestroy removes it. Each forwarding method finds its target by name and parameter types and
 * invokes it, logging failures instead of throwing them. Calls that report back pass a dynamic
 * proxy of the implementation's own callback interface, which turns its calls into this package's
 * listener calls.
 */
package com.sydelix.lcm.store.dena.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class AuthProvider {

	/**
	 * Auth type picked by the two-argument getInstance; static, so all callers share it, and it is
	 * set only once a candidate has constructed.
	 */
	private static String localAuthType;
	private static final String TAG = AuthProvider.class.getSimpleName();
	/**
	 * Order sets preference: auto-detection tries gfi, then dena, then LCM_A_CN, and keeps the
	 * first that loads and constructs.
	 */
	public static final String[] SUPPORTED_AUTH_TYPE = new String[]{"gfi", "dena", "LCM_A_CN"};

	/**
	 * Built on first use by getAuthClassMap and not replaced afterwards.
	 */
	private static Map<String, String> authClassMap = null;
	/**
	 * One wrapper per auth type; getInstance adds entries and onDestroy removes them.
	 */
	private static Map<String, AuthProvider> insMap = new HashMap<String, AuthProvider>();

	private String authType;
	private Class<?> clazz;
	private Object instance;
	
    /**
     * Keys used with AuthClassMap. SAMSUNG has no entry there, so requesting it by name ends in
     * AuthProviderException.
     */
    public class AuthType { 
        public static final String SAMSUNG = "samsung";
        public static final String GFI = "gfi";
        public static final String DENA = "dena";
        public static final String LCM_A_CN = "LCM_A_CN";
    } 

	/**
	 * Returns the cached wrapper for authType, or builds it on first use. Any failure while
	 * building is logged as a warning and then reported as AuthProviderException. Such failures
	 * include an unmapped type (its class name is null), a class that is not present, a missing
	 * (Activity, String) constructor, or a constructor that throws.
	 */
	public static AuthProvider getInstance(Activity activity, String authType, String authUrlPrefix)
			throws AuthProviderException, IllegalArgumentException {

		AuthLog.init(activity);

		if(authType == null || "".equals(authType)){
			AuthLog.e(TAG, "authType can not be null");
			throw new IllegalArgumentException("authType can not be null");
		}
		// authType is already non-null here, so a miss in insMap is what triggers construction.
		if(authType == null || insMap == null || insMap.get(authType) == null){
			try {
				AuthLog.d(TAG, "authType : " + authType);
				String className = getAuthClassMap().get(authType);
				AuthLog.d(TAG, "className: " + className);
				Class<?> clazz = Class.forName(className);
				Constructor<?> ctor = clazz.getConstructor(Activity.class,
						String.class);
				AuthProvider mInstance = new AuthProvider();
				mInstance.authType = authType;
				mInstance.clazz = clazz;
				// authUrlPrefix reaches only the constructor; a wrapper returned from the cache
				// ignores any later prefix.
				mInstance.instance = ctor.newInstance(activity, authUrlPrefix);
				insMap.put(authType, mInstance);
			} catch (Exception e) {
				AuthLog.w(TAG, "***** Instantiate AuthProvider error. Notice that this may be not a real error,"
						+ "because another auth provider may be loaded by necessary *****", e);
			}
			if(insMap.get(authType) != null){
				return insMap.get(authType);
			}else{
				throw new AuthProviderException("Can not instantiate AuthProvider.");
			}
		}else{
			return insMap.get(authType);
		}
	}

	/**
	 * Auto-detects the auth type. Each entry of SUPPORTED_AUTH_TYPE is tried in order, and the
	 * first whose class loads and constructs is kept and recorded in localAuthType. For example,
	 * if the gfi class is absent, that attempt throws, the error is logged, and dena is tried
	 * next.
	 */
	public static AuthProvider getInstance(Activity activity, String authUrlPrefix)
			throws AuthProviderException, IllegalArgumentException {
		AuthLog.init(activity);
		// Reuses the earlier choice while its wrapper is still cached; after onDestroy removes it,
		// detection starts again from the top of the list.
		if(localAuthType == null || insMap == null || insMap.get(localAuthType) == null) {
			for (String tryAuthType : SUPPORTED_AUTH_TYPE) {
				try {
					AuthLog.d(TAG, "tryAuthType : " + tryAuthType);
					String className = getAuthClassMap().get(tryAuthType);
					AuthLog.d(TAG, "className: " + className);
					Class<?> clazz = Class.forName(className);
					Constructor<?> ctor = clazz.getConstructor(Activity.class,
							String.class);
					AuthProvider mInstance = new AuthProvider();
					mInstance.authType = tryAuthType;
					mInstance.clazz = clazz;
					mInstance.instance = ctor.newInstance(activity, authUrlPrefix);
					insMap.put(tryAuthType, mInstance);
					localAuthType = tryAuthType;
					break;
				} catch (Exception e) {
					AuthLog.w(TAG, "***** Instantiate AuthProvider error. Notice that this may be not a real error,"
							+ "because another auth provider may be loaded by necessary *****", e);
				}
			}
			// If no candidate succeeded on this pass, insMap holds nothing under localAuthType,
			// which is still null or the earlier type, so the exception is thrown.
			if (insMap.get(localAuthType) != null) {
				return insMap.get(localAuthType);
			} else {
				throw new AuthProviderException("Can not instantiate AuthProvider.");
			}
		} else {
			return insMap.get(localAuthType);
		}
	}

	public String getAuthType() {
		return authType;
	}

	private static Map<String, String> getAuthClassMap() {
		if(authClassMap == null){
			authClassMap = new AuthClassMap();
		}
		return authClassMap;
	}

	/**
	 * Answers Object methods reaching a callback proxy through its handler; equals compares proxy
	 * identity.
	 */
	private static Object invokeOnHandler(Object proxy, Object handler, Method method, Object[] args)
			throws Throwable {
		// Identity comparison keeps each proxy equal only to itself; other methods, such as
		// hashCode and toString, are answered by the handler object.
		if ("equals".equals(method.getName()) && args != null && args.length == 1) {
			return proxy == args[0];
		}
		return method.invoke(handler, args);
	}

	/**
	 * Forwards to the implementation's public onCreate(Activity). The method is looked up on every
	 * call, and a missing method or an exception it throws is logged and swallowed; the other
	 * lifecycle forwarders work the same way.
	 */
	public void onCreate(Activity activity) {
		AuthLog.i(TAG, "onCreate()");
		try {
			// Reads the wrapper cached under authType rather than this object's own fields; once
			// onDestroy has removed it, get returns null and the call falls into the catch.
			Method method = insMap.get(authType).clazz.getMethod("onCreate", Activity.class);
			method.invoke(insMap.get(authType).instance, activity);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onCreate found.\n" + e.toString(), e);
		}
	}

	public void onResume(Activity activity) {
		AuthLog.i(TAG, "onResume()");
		try {
			Method method = insMap.get(authType).clazz.getMethod("onResume", Activity.class);
			method.invoke(insMap.get(authType).instance, activity);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onResume found.\n" + e.toString(), e);
		}
	}

	public void onPause(Activity activity) {
		AuthLog.i(TAG, "onPause()");
		try {
			Method method = insMap.get(authType).clazz.getMethod("onPause", Activity.class);
			method.invoke(insMap.get(authType).instance, activity);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onPause found.\n" + e.toString(), e);
		}
	}

	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		AuthLog.i(TAG, "onConfigurationChanged()");
		try {
			Method method = insMap.get(authType).clazz.getMethod(
					"onConfigurationChanged", Activity.class, Configuration.class);
			method.invoke(insMap.get(authType).instance, activity, newConfig);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onConfigurationChanged found.\n" + e.toString(), e);
		}
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		AuthLog.i(TAG, "onRequestPermissionsResult()");
		try {
			Method method = insMap.get(authType).clazz.getMethod(
					"onRequestPermissionsResult", Activity.class, int.class, String[].class, int[].class);
			method.invoke(insMap.get(authType).instance, activity, requestCode, permissions, grantResults);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onRequestPermissionsResult found.\n" + e.toString(), e);
		}
	}

	public void onDestroy(Activity activity) {
		AuthLog.i(TAG, "onDestroy()");
		try {
			Method method = insMap.get(authType).clazz.getMethod("onDestroy", Activity.class);
			method.invoke(insMap.get(authType).instance, activity);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onDestroy found.\n" + e.toString(), e);
		}
		// Removes the cached wrapper even when the forwarded onDestroy failed, so the next
		// getInstance builds a fresh implementation.
		insMap.remove(authType);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		AuthLog.i(TAG, "onActivityResult(). requestCode: " + requestCode + "; resultCode: " + resultCode);
		try {
			Method method = insMap.get(authType).clazz.getMethod(
					"onActivityResult",
					Activity.class, int.class, int.class, Intent.class);
			method.invoke(insMap.get(authType).instance, activity, requestCode, resultCode, data);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onActivityResult found.\n" + e.toString(), e);
		}
	}
	
	/**
	 * Reads three entries for the current auth type: the implementation's callback interface name
	 * and its success and error method names. It builds a proxy of that interface and passes it to
	 * the implementation's getStoreCredential(Activity, interface). For dena the keys are
	 * denaStoreCredentialCallback, denaStoreCredentialCallbackSuccess and
	 * denaStoreCredentialCallbackError.
	 */
	public void getStoreCredential(
			final Activity activity,
			final OnGetCredential onGetCredential) {
		AuthLog.i(TAG, "getStoreCredential()");
		try {
			final String callbackClassName = getAuthClassMap().get(
					authType + AuthClassMap.STORE_CREDENTIAL_CALLBACK);
			final String callbackSuccessMethodName = getAuthClassMap().get(
					authType + AuthClassMap.STORE_CREDENTIAL_CALLBACK_SUCCESS);
			final String callbackErrorMethodName = getAuthClassMap().get(
					authType + AuthClassMap.STORE_CREDENTIAL_CALLBACK_ERROR);
			// The interface is loaded by name through the activity's class loader, and the same
			// Class object serves as the proxy's type and as the parameter type in the getMethod
			// lookup below.
			ClassLoader classLoader = activity.getClassLoader();
			Class<?> clazz = classLoader.loadClass(callbackClassName);
			Object clazzInstance = Proxy.newProxyInstance(classLoader,
					new Class[] { clazz }, new InvocationHandler() {
						@Override
						public Object invoke(Object obj, Method method,
								Object[] args) throws Throwable {
							// Dispatch is by method name only. The success call is read as (String
							// extension, String token) and the error call as (Integer code, String
							// message); arguments of other types fail the casts, and that
							// exception goes back to the caller of the proxy.
							if (method.getName().equals(callbackSuccessMethodName)) {
								AuthLog.d(TAG, callbackClassName + "." + callbackSuccessMethodName);
								String extension = (String) args[0];
								String token = (String) args[1];
								AuthLog.i(TAG, "extension:" + extension);
								// Only whether a non-empty token arrived is logged, not the token
								// itself.
								AuthLog.i(TAG, "token received:" + (token != null && token.length() > 0));
								onGetCredential.onGetToken(extension, token);
								return null;
							} else if (method.getName().equals(callbackErrorMethodName)) {
								AuthLog.d(TAG, callbackClassName + "." + callbackErrorMethodName);
								int errorCode = (Integer) args[0];
								String errorMsg = (String) args[1];
								onGetCredential.onError(errorCode, errorMsg);
								return null;
							} else {
								// Answered by this handler rather than the proxy, so it does not
								// re-enter this handler.
								return invokeOnHandler(obj, this, method, args);
							}
						}
					});
			
			// Done after the proxy is built because the second parameter type is the interface
			// loaded above.
			Method method = insMap.get(authType).clazz.getMethod(
					"getStoreCredential", Activity.class, clazz);
			method.invoke(insMap.get(authType).instance,activity,  clazzInstance);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method getStoreCredential found.\n" + e.toString(), e);
		}
	}
	
	/**
	 * Same proxy pattern as getStoreCredential, using the StoreAccountCallback keys, the context's
	 * class loader and the implementation's getStoreAccount(Context, interface). The success call
	 * supplies user id, device token and advertising id, in that order.
	 */
	public void getStoreAccount(
			final Context context,
			final OnGetStoreAccount onGetStoreAccount) {
		AuthLog.i(TAG, "getStoreAccount()");
		try {
			final String callbackClassName = getAuthClassMap().get(authType + AuthClassMap.STORE_ACCOUNT_CALLBACK);
			AuthLog.d(TAG, callbackClassName);
			final String callbackSuccessMethodName = getAuthClassMap().get(
					authType + AuthClassMap.STORE_ACCOUNT_CALLBACK_SUCCESS);
			final String callbackErrorMethodName = getAuthClassMap().get(
					authType + AuthClassMap.STORE_ACCOUNT_CALLBACK_ERROR);
			ClassLoader classLoader = context.getClassLoader();
			Class<?> clazz = classLoader.loadClass(callbackClassName);
			Object clazzInstance = Proxy.newProxyInstance(classLoader, new Class[] { clazz },
					new InvocationHandler() {
						@Override
						public Object invoke(Object obj, Method method, Object[] args)
										throws Throwable {
							if (method.getName().equals(callbackSuccessMethodName)) {
								AuthLog.d(TAG, callbackClassName + "." + callbackSuccessMethodName);
								String storeUserId = (String) args[0];
								String deviceToken = (String) args[1];
								String advertisingId = (String) args[2];
								onGetStoreAccount.onSuccess(storeUserId, deviceToken, advertisingId);
								return null;
							} else if (method.getName().equals(callbackErrorMethodName)) {
								AuthLog.d(TAG, callbackClassName + "." + callbackErrorMethodName);
								int errorCode = (Integer) args[0];
								String errorMsg = (String) args[1];
								onGetStoreAccount.onError(errorCode, errorMsg);
								return null;
							} else {
								return invokeOnHandler(obj, this, method, args);
							}
						}
					});
			
			Method method = insMap.get(authType).clazz.getMethod(
					"getStoreAccount", Context.class, clazz);
			method.invoke(insMap.get(authType).instance, context,  clazzInstance);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method getStoreAccount found.\n" + e.toString(), e);
		}
	}
	
	public void logout(Activity activity) {
		AuthLog.i(TAG, "logout()");
		try {
			Method method = insMap.get(authType).clazz.getMethod("logout", Activity.class);
			method.invoke(insMap.get(authType).instance, activity);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method logout found.\n" + e.toString(), e);
		}
	}
	
	/**
	 * Registers a proxy of the implementation's logout listener interface. Only a success method
	 * is mapped, and with a null onLogoutListener the event is dropped.
	 */
	public void setOnLogoutListener(
			final Activity activity, final OnLogoutListener onLogoutListener) {
		AuthLog.i(TAG, "setOnLogoutListener");
		try {
			final String callbackClassName = getAuthClassMap().get(
					authType + AuthClassMap.STORE_LOGOUT_CALLBACK);
			AuthLog.d(TAG, callbackClassName);
			final String callbackSuccessMethodName = getAuthClassMap().get(
					authType + AuthClassMap.STORE_LOGOUT_CALLBACK_SUCCESS);
			ClassLoader classLoader = activity.getClassLoader();
			Class<?> clazz = classLoader.loadClass(callbackClassName);
			Object clazzInstance = Proxy.newProxyInstance(classLoader,
					new Class[] { clazz }, new InvocationHandler() {
						@Override
						public Object invoke(Object obj, Method method,
								Object[] args) throws Throwable {
							if (method.getName().equals(callbackSuccessMethodName)) {
								AuthLog.d(TAG, callbackClassName + "." + callbackSuccessMethodName);
								String extra = (String) args[0];
								if(onLogoutListener != null){
									onLogoutListener.onLogout(extra);
								}
								return null;
							} else {
								return invokeOnHandler(obj, this, method, args);
							}
						}
					});
			
			Method method = insMap.get(authType).clazz.getMethod(
					"setOnLogoutListener", Activity.class, clazz);
			method.invoke(insMap.get(authType).instance, activity, clazzInstance);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method logout found.\n" + e.toString(), e);
		}
	}

	public void showMenubar(Activity activity) {
	        AuthLog.i(TAG, "showMenubar(activity)");
		try {
			Method method = insMap.get(authType).clazz.getMethod(
				"showMenubar",
				Activity.class);
			method.invoke(insMap.get(authType).instance, activity);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onResume found.\n" + e.toString(), e);
		}
   	}

   	/**
   	 * position stays boxed because getMethod matches declared parameter types exactly, so this
   	 * finds showMenubar(Activity, Integer) and not a version taking a primitive int.
   	 */
   	public void showMenubar(Activity activity, Integer position) {
      		AuthLog.i(TAG, "showMenubar(activity, position)");
		try {
			Method method = insMap.get(authType).clazz.getMethod(
				"showMenubar",
				Activity.class, Integer.class);
			method.invoke(insMap.get(authType).instance, activity, position);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onResume found.\n" + e.toString(), e);
		}
   	}

	public void hideMenubar(Activity activity) {
	        AuthLog.i(TAG, "hideMenubar(activity)");
		try {
			Method method = insMap.get(authType).clazz.getMethod(
				"hideMenubar",
				Activity.class);
			method.invoke(insMap.get(authType).instance, activity);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method onResume found.\n" + e.toString(), e);
		}
  	}

   	/**
   	 * Boolean is boxed for the same reason: the lookup only finds setHasMenubar(Boolean).
   	 */
   	public void setHasMenubar(Boolean hasMenubar) {
	        AuthLog.i(TAG, "setHasMenubar");
		try {
			Method method = insMap.get(authType).clazz.getMethod(
				"setHasMenubar",
				Boolean.class);
			method.invoke(insMap.get(authType).instance, hasMenubar);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method setHasMenubar found.\n" + e.toString(), e);
		}
  	}

   	public void additionalFunction(Activity activity, Integer additional) {
		AuthLog.i(TAG, "additionalFunction");
		try {
			Method method = insMap.get(authType).clazz.getMethod(
					"additionalFunction",
					Activity.class, Integer.class);
			method.invoke(insMap.get(authType).instance, activity, additional);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method additionalFunction found.\n", e);
		}
	}

	/**
	 * Returns false unless the implementation's method exists and returns true. Any failure,
	 * including a null result that cannot be unboxed, lands in the catch and leaves false.
	 */
	public boolean isUserNeedRealNameRegister(Activity activity) {
		AuthLog.i(TAG, "isUserNeedRealNameRegister");
		boolean isUserNeedRealNameRegister = false;
		try {
			Method method = insMap.get(authType).clazz.getMethod(
					"isUserNeedRealNameRegister",
					Activity.class);
			isUserNeedRealNameRegister = (Boolean) method.invoke(insMap.get(authType).instance, activity);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method isUserNeedRealNameRegister found.\n", e);
		}
		return isUserNeedRealNameRegister;
	}

	/**
	 * Builds a proxy of the real-name listener interface mapped for this auth type and passes it
	 * to the implementation's doRealNameAuth(Activity, interface). The proxy's complete call is
	 * read as (result, code, message).
	 */
	public void doRealNameAuth(Activity activity, final OnRealNameListener callback) {
		AuthLog.i(TAG, "doRealNameAuth");
		try {
			final String callbackClassName = getAuthClassMap().get(
					authType + AuthClassMap.DO_REAL_NAME_CALLBACK);
			AuthLog.d(TAG, callbackClassName);
			final String callbackCompleteMethodName = getAuthClassMap().get(
					authType + AuthClassMap.DO_REAL_NAME_CALLBACK_COMPLETE);
			ClassLoader classLoader = activity.getClassLoader();
			Class<?> clazz = classLoader.loadClass(callbackClassName);
			Object clazzInstance = Proxy.newProxyInstance(classLoader,
					new Class[]{clazz}, new InvocationHandler() {
						@Override
						public Object invoke(Object obj, Method method,
											 Object[] args) throws Throwable {
							if (method.getName().equals(callbackCompleteMethodName)) {
								AuthLog.d(TAG, callbackClassName + "." + callbackCompleteMethodName);
								// Defaults used when an argument is absent or of another type:
								// null result, code 0 and an empty message.
								String result = null;
								int errCode = 0;
								String errMsg = "";
								if (args != null && args.length > 0) {
									if (args[0] instanceof String) {
										result = (String) args[0];
									}
									if (args[1] instanceof Integer) {
										errCode = (Integer) args[1];
									}
									if (args[2] instanceof String) {
										errMsg = (String) args[2];
									}
								}
								if (callback != null) {
									callback.onComplete(result, errCode, errMsg);
								} else {
									AuthLog.e(TAG, "OnRealNameListener callback is null.");
								}
								return null;
							} else {
								return invokeOnHandler(obj, this, method, args);
							}
						}
					});

			Method method = insMap.get(authType).clazz.getMethod(
					"doRealNameAuth", Activity.class, clazz);
			method.invoke(insMap.get(authType).instance, activity, clazzInstance);
		} catch (Exception e) {
			AuthLog.e(TAG, "No method doRealNameAuth found.\n", e);
		}
	}

}
