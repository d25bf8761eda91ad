/*
 * Requests Android runtime permissions one at a time and reads device and network identifiers once
 * they are granted, all through static state shared by every caller. The public getters return
 * AsyncJob objects; when a permission is missing they call requestPermission, directly or through
 * the requestPermission1 queue, which stores a single pending listener and either shows the system
 * dialog or opens the app's settings page. The host activity has to forward
 * onRequestPermissionsResult and onActivityResult here, because only those calls fire the pending
 * listener and complete the callbacks. A per-permission flag and the name of the permission in
 * progress are kept in SharedPreferences, so init can clear state left by a process that ended
 * mid-request. Read values and system services are cached in static fields after their first
 * successful lookup.
 */
package com.sydelix.lcm.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.sydelix.lcm.permission.async.AsyncJob;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.permission.async.Func;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class PermissionUtils {
    /**
     * Name of the SharedPreferences file that holds the per-permission flags, keyed by the
     * permission string itself, and the in-progress permission under CURRENT_PERMISSION_KEY.
     */
    private static final String PERMISSION_KEY = "lcm.dena.permission";
    private static final String CURRENT_PERMISSION_KEY = "lcm.dena.permission.current_permission";
    private static final String TAG = PermissionUtils.class.getSimpleName();
    /**
     * Fixed request codes passed to the system. getRequestCode looks up only the five registered
     * in permissionRequestCodeMap; any other permission gets a random code the first time it is
     * asked for.
     */
    private static final int REQUEST_CODE_PERMISSION_READ_PHONE_STATE = 1000;// 读imei imsi 权限
    private static final int REQUEST_CODE_PERMISSION_ACCESS_WIFI_STATE = 1001;//读取 mac地址权限
    private static final int REQUEST_CODE_PERMISSION_ACCESS_NETWORK_STATE = 1002;//读取 gprs wifi 网络 权限
    private static final int REQUEST_CODE_PERMISSION_SYSTEM_ALERT_WINDOW = 1003;// 悬浮窗口的权限
    private static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 1004;//读取sd卡权限
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 1005;//写入sd卡权限
    private static final int REQUEST_CODE_PERMISSION_READ_SMS = 1006;// 读短信权限
    private static final int REQUEST_CODE_PERMISSION_GET_ACCOUNTS = 1007; // 读Account权限
    private static final int REQUEST_CODE_PERMISSION_ACCOUNT_MANAGER = 1008; // AccountManager权限
    private static final int QUEUE_CAPACITY = 5;

    /*上下文*/
    private static Context mContext;
    /**
     * Cached system services, each filled by its getter on the first call and then reused.
     * Whatever context arrives first provides the instance.
     */
    private static ConnectivityManager cm;
    private static TelephonyManager tm;
    private static WindowManager wm;
    private static TimeZone tz;
    private static WifiManager wifiManager;
    private static PackageManager pm;
    private static ApplicationInfo ai;
    /**
     * Callbacks waiting on each permission queued through requestPermission1. reqestPermission3
     * runs and clears a permission's list once that permission is granted.
     */
    private static Map<String, List<Callback>> requestCallbackMap = new HashMap<String, List<Callback>>();
    /**
     * Queue of permissions for requestPermission1. requestPermission2 always takes the last
     * element, so the most recently added permission is requested first.
     */
    private static List<String> permissionList = new ArrayList<String>();
    /**
     * Set once by init. Later calls then skip the cleanup of stale preferences.
     */
    private static boolean isInit = false;
    /**
     * In-memory copy of the CURRENT_PERMISSION_KEY preference. onActivityResult re-checks this
     * permission when the settings screen returns.
     */
    private static String currentPermission;
    /**
     * Only one listener can be pending. A new requestPermission call that needs the system
     * overwrites any earlier listener that has not fired.
     */
    private static RequestPermissionListener currentPermissionListener;
    /**
     * Cache of the permissions the manifest declares. It is filled by getPermissionList and
     * re-read whenever it is empty.
     */
    private static Set<String> manifestPermissionList = new HashSet<String>();
    /**
     * Identifier caches. An empty or null value means the value has not been read yet, so the
     * getters query the system again.
     */
    private static String imei;
    private static String imsi;
    private static String networkType;
    private static String mac;
    private static String androidId;
    private static String carrier;
    private static long timeZoneOffset;
    private static String timeZoneName;
    /**
     * Shared dialog supplied by the host. It can be shown at most once per enable cycle, because
     * its dismiss listener switches isShowInfoDialog off.
     */
    private static Dialog permissionInfoDialog; //权限提示dialog 权限申请并弹出前才显示此Dialog
    /**
     * 申请单个权限时是否显示权限提示
     */
    private static boolean isShowInfoDialog = true;

    /**
     * 设置权限提示的Dialog
     */
    public static void setPermissionInfoDialog(Dialog permissionInfoDialog) {
        PermissionUtils.permissionInfoDialog = permissionInfoDialog;
    }

    /**
     * 设置是否显示提示权限提示Dialog
     */
    public static void setPermissionInfoDialogEnable(boolean isShowInfoDialog) {
        PermissionUtils.isShowInfoDialog = isShowInfoDialog;
    }

    /**
     * Re-enables the info dialog after a dismissal has turned it off. This also overrides the
     * static block that disables it below API 23.
     */
    public static void resetPermissionDialogStatus() {
        isShowInfoDialog = true;
    }

    /**
     * 检查悬浮框权限
     */
    @SuppressLint("NewApi")
    public static boolean checkPermissionSystemAlertWindow(Activity activity) {
        // Settings.canDrawOverlays exists from API 23. On older systems the overlay permission is
        // checked like any ordinary permission.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(activity);
        } else {
            return checkPermission(activity, Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
    }

    /**
     * 请求悬浮框权限
     */
    public static void requestPermissionSystemAlertWindow(final Activity activity, int requestCode) {
        // Does nothing below API 23, when the manifest does not declare SYSTEM_ALERT_WINDOW, or
        // when overlays are already allowed. No result is reported in those cases.
        Set<String> set = getManifestPermissionList(activity);
        if (Build.VERSION.SDK_INT >= 23 && set.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            if (!Settings.canDrawOverlays(activity)) {
                try {
                    // The settings action name is read by reflection. Any failure along this path,
                    // including starting the activity, falls to the catch block, which only shows
                    // a toast.
                    Field ACTION_MANAGE_OVERLAY_PERMISSION_FIELD = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
                    String action = ACTION_MANAGE_OVERLAY_PERMISSION_FIELD.get(null).toString();
                    Intent intent = new Intent(action);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    // resolveActivity returns null when no settings screen handles the overlay
                    // action. In that case the normal runtime-permission flow is used instead, and
                    // its callback only writes log lines.
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        Log.i(TAG, "can not find android.settings.action.MANAGE_OVERLAY_PERMISSION window");
                        requestPermission(activity, requestCode, new Callback<Object>() {
                            @Override
                            public void onError(Exception e) {
                                Log.i(TAG, "can't get SYSTEM_ALERT_WINDOW permission");
                            }

                            @Override
                            public void onResult(Object o) {
                                Log.i(TAG, "get SYSTEM_ALERT_WINDOW permission");
                            }
                        }, Manifest.permission.SYSTEM_ALERT_WINDOW);
                    }

                } catch (Exception e) {
                    Toast.makeText(activity, "进入设置页面失败，请手动设置", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 请求权限
     */
    public static void requestPermission(final Activity activity, final int requestCode, final Callback callable, final String permission) {
        // init runs first, so flags left by an earlier process are cleared before this call stores
        // its own current permission.
        init(activity);
        // The permission is stored before the check so that onActivityResult can re-check it after
        // the settings screen returns.
        setCurrentPermission(activity,permission);
        // When the permission is already granted the callback runs at once and no listener is
        // installed. The flag is removed so a later request starts from the first-ask state.
        if (checkPermission(activity, permission)) {
            callable.onResult(null);
            removeFlag(activity,permission);
        } else {
            Log.d(TAG, "requestPermission:" + permission);
            // Fired by notifyRequestPermissionListener. Only grantResults[0] is read, since each
            // request carries one permission. On denial the flag is kept, so the next call can be
            // routed to the settings screen.
            currentPermissionListener = new RequestPermissionListener() {
                @Override
                public void onCompile(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callable.onResult(null);
                        removeCurrentPermission(activity);
                        removeFlag(activity,permission);
                    } else {
                        callable.onError(new Exception("deny " + permission + " permission"));
                    }
                }
            };
            // The old flag is read before setFlag overwrites it. With 0 (never asked) the system
            // dialog is used. With 1 it is used only while the rationale is still offered. With -1
            // the settings page opens. Example: the first call reads 0, stores 1 and shows the
            // dialog. The user picks "don't ask again", so the second call reads 1, sees no
            // rationale, stores -1 and opens settings.
            int flag = getFlag(activity, permission);
            setFlag(activity, permission);
            if (flag == -1 || (flag == 1 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))) {
                Log.i(TAG, "should to setting activity");
                openApplicationSetting(activity, requestCode);
            } else {
                requestPermissionWithInfoDialog(activity, requestCode, callable, permission);
            }
        }
    }

    /**
     * 申请框前显示Info Dialog
     */
    public static void requestPermissionWithInfoDialog(final Activity activity, final int requestCode, final Callback callable, final String permission) {
        // With no dialog set, or with it disabled, the system request goes out at once. Otherwise
        // it waits until the info dialog is dismissed, and that dismissal also disables the info
        // dialog for later requests.
        if (permissionInfoDialog == null || isShowInfoDialog == false) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            permissionInfoDialog.setCancelable(false);
            permissionInfoDialog.show();
            permissionInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PermissionUtils.setPermissionInfoDialogEnable(false);
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            });
        }
    }

    /**
     * Returns the cached IMEI when it has one. A missing READ_PHONE_STATE permission goes through
     * the requestPermission1 queue, so an IMEI request and an IMSI request made at the same time
     * share a single system request.
     */
    public static AsyncJob<String> getIMEI(final Activity activity) {
        return new AsyncJob<String>() {
            @Override
            public void start(final Callback<String> callback) {
                if (TextUtils.isEmpty(imei)) {
                    if (!checkPermission(activity, android.Manifest.permission.READ_PHONE_STATE)) {
                        new AsyncJob<String>() {
                            @Override
                            public void start(Callback<String> callback) {
                                requestPermission1(activity, PermissionUtils.REQUEST_CODE_PERMISSION_READ_PHONE_STATE, callback, android.Manifest.permission.READ_PHONE_STATE);
                            }
                        }.start(new Callback<String>() {
                            @Override
                            public void onError(Exception e) {
                                e.printStackTrace();
                                Log.i(TAG, "onError");
                                callback.onError(e);
                            }

                            @Override
                            public void onResult(String o) {
                                // Runs only after the queue reports the grant. getImei then reads
                                // the device id and caches it.
                                callback.onResult(getImei(activity));
                            }
                        });
                    } else {
                        callback.onResult(getImei(activity));
                    }
                } else {
                    callback.onResult(imei);
                }
            }
        };
    }

    /**
     * Same flow as getIMEI, but it reads and caches the subscriber id.
     */
    public static AsyncJob<String> getIMSI(final Activity activity) {
        return new AsyncJob<String>() {
            @Override
            public void start(final Callback<String> callback) {
                if (TextUtils.isEmpty(imsi)) {
                    if (!checkPermission(activity, android.Manifest.permission.READ_PHONE_STATE)) {
                        new AsyncJob<String>() {
                            @Override
                            public void start(Callback<String> callback) {
                                requestPermission1(activity, PermissionUtils.REQUEST_CODE_PERMISSION_READ_PHONE_STATE, callback, android.Manifest.permission.READ_PHONE_STATE);
                            }
                        }.start(new Callback<String>() {
                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }

                            @Override
                            public void onResult(String o) {
                                callback.onResult(getImsi(activity));
                            }
                        });
                    } else {
                        callback.onResult(getImsi(activity));
                    }
                } else {
                    callback.onResult(imsi);
                }
            }
        };
    }

    /**
     * Unlike the phone-state getters, this one first checks that the manifest declares
     * ACCESS_WIFI_STATE. If it does not, the callback gets an error instead of a request. The
     * request goes straight to requestPermission, not the queue.
     */
    public static AsyncJob<String> getMacAddress(final Activity activity) {

        return new AsyncJob<String>() {
            @Override
            public void start(final Callback<String> callback) {
                if (TextUtils.isEmpty(mac)) {
                    if (!checkPermission(activity, android.Manifest.permission.ACCESS_WIFI_STATE)) {
                        if (getManifestPermissionList(activity).contains(Manifest.permission.ACCESS_WIFI_STATE)) {
                            new AsyncJob<String>() {
                                @Override
                                public void start(Callback<String> callback) {
                                    requestPermission(activity, PermissionUtils.REQUEST_CODE_PERMISSION_ACCESS_WIFI_STATE, callback, android.Manifest.permission.ACCESS_WIFI_STATE);
                                }
                            }.start(new Callback<String>() {
                                @Override
                                public void onError(Exception e) {
                                    callback.onError(e);
                                }

                                @Override
                                public void onResult(String o) {
                                    callback.onResult(getMacAddressStr(activity));
                                }
                            });
                        } else {
                            // An undeclared permission cannot be granted at runtime, so the
                            // request is skipped and an error is reported instead.
                            callback.onError(new Exception("not request permission " + Manifest.permission.ACCESS_WIFI_STATE + " in manifest"));
                        }


                    } else {
                        callback.onResult(getMacAddressStr(activity));
                    }
                } else {
                    callback.onResult(mac);
                }
            }
        };

    }

    /**
     * The id is read when this method is called, not when the job starts. It needs no permission.
     */
    public static AsyncJob<String> getAndroidId(final Context activity) {
        return AsyncJob.wrapper(getAndroidIdStr(activity));
    }

    /**
     * Same manifest check and request flow as getMacAddress, for ACCESS_NETWORK_STATE. The type
     * stays null when there is no active network, so the next call queries again.
     */
    public static AsyncJob<String> getNetworkType(final Activity activity) {

        return new AsyncJob<String>() {
            @Override
            public void start(final Callback<String> callback) {
                if (TextUtils.isEmpty(networkType)) {
                    if (!checkPermission(activity, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
                        if (getManifestPermissionList(activity).contains(Manifest.permission.ACCESS_NETWORK_STATE)) {
                            new AsyncJob<String>() {
                                @Override
                                public void start(Callback<String> callback) {
                                    requestPermission(activity, PermissionUtils.REQUEST_CODE_PERMISSION_ACCESS_NETWORK_STATE, callback, android.Manifest.permission.ACCESS_NETWORK_STATE);
                                }
                            }.start(new Callback<String>() {
                                @Override
                                public void onError(Exception e) {
                                    callback.onError(e);
                                }

                                @Override
                                public void onResult(String o) {
                                    callback.onResult(getNetworkTypeStr(activity));
                                }
                            });
                        } else {
                            callback.onError(new Exception("not request permission " + Manifest.permission.ACCESS_NETWORK_STATE + " in manifest"));
                        }
                    } else {
                        callback.onResult(getNetworkTypeStr(activity));
                    }
                } else {
                    callback.onResult(networkType);
                }
            }
        };
    }

    /**
     * Reports true right away when overlays are already allowed. Otherwise it starts the overlay
     * request; requestPermissionSystemAlertWindow itself takes no callback.
     */
    public static AsyncJob<Boolean> hasAlertWindowPermission(final Activity activity) {
        return new AsyncJob<Boolean>() {
            @Override
            public void start(final Callback<Boolean> callback) {
                if (!checkPermissionSystemAlertWindow(activity)) {
                    new AsyncJob<Boolean>() {
                        @Override
                        public void start(Callback<Boolean> callback) {
                            requestPermissionSystemAlertWindow(activity, PermissionUtils.REQUEST_CODE_PERMISSION_SYSTEM_ALERT_WINDOW);
                        }
                    }.start(new Callback<Boolean>() {
                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }

                        @Override
                        public void onResult(Boolean o) {
                            callback.onResult(o);
                        }
                    });
                } else {
                    callback.onResult(true);
                }
            }
        };
    }

    /**
     * Delegates to checkAndRequestPermission, which returns false when the manifest does not
     * declare the permission.
     */
    public static AsyncJob<Boolean> reqestWritePermission(final Activity activity) {
        return checkAndRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
    }

    public static AsyncJob<Boolean> reqestReadPermission(final Activity activity) {
        return checkAndRequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE);
    }

    /**
     * The permission check uses ACCESS_WIFI_STATE while the request passes ACCESS_NETWORK_STATE.
     * After the request succeeds, the answer comes from isWifiConnectedBoolen.
     */
    public static AsyncJob<Boolean> isWifiConnected(final Activity activity) {

        return new AsyncJob<Boolean>() {
            @Override
            public void start(final Callback<Boolean> callback) {
                if (!checkPermission(activity, android.Manifest.permission.ACCESS_WIFI_STATE)) {
                    new AsyncJob<Boolean>() {
                        @Override
                        public void start(Callback<Boolean> callback) {
                            requestPermission(activity, PermissionUtils.REQUEST_CODE_PERMISSION_ACCESS_WIFI_STATE, callback, android.Manifest.permission.ACCESS_NETWORK_STATE);
                        }
                    }.start(new Callback<Boolean>() {
                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }

                        @Override
                        public void onResult(Boolean o) {
                            callback.onResult(isWifiConnectedBoolen(activity));
                        }
                    });
                } else {
                    callback.onResult(isWifiConnectedBoolen(activity));
                }
            }
        };
    }

    /**
     * The Wi-Fi check picks the source: the Wi-Fi connection info when connected, otherwise a scan
     * of all network interfaces.
     */
    public static AsyncJob<String> getIp(final Activity activity) {
        return isWifiConnected(activity).flatMap(new Func<Boolean, AsyncJob<String>>() {
            @Override
            public AsyncJob<String> call(Boolean bool) {
                return AsyncJob.wrapper(bool ? getIpFromWifi(activity) : getIpFromMobileNetwork(activity));
            }
        });
    }

    public static AsyncJob<Boolean> hasReadSMSPermission(final Activity activity) {
        return checkAndRequestPermission(activity, android.Manifest.permission.READ_SMS, REQUEST_CODE_PERMISSION_READ_SMS);
    }

    public static AsyncJob<Boolean> hasGetAccountsPermission(final Activity activity) {
        return checkAndRequestPermission(activity, android.Manifest.permission.GET_ACCOUNTS, REQUEST_CODE_PERMISSION_GET_ACCOUNTS);
    }

    public static AsyncJob<Boolean> hasAccountManagerPermission(final Activity activity) {
        // The permission is given as a literal string and comes with its own request code, so the
        // random code in getRequestCode is not involved.
        return checkAndRequestPermission(activity, "android.permission.ACCOUNT_MANAGER", REQUEST_CODE_PERMISSION_ACCOUNT_MANAGER);
    }

    /**
     * Neither cached nor queued: each start checks READ_PHONE_STATE again and reads the serial
     * number again.
     */
    public static AsyncJob<String> getSimSerialNum(final Activity activity) {
        return new AsyncJob<String>() {
            @Override
            public void start(final Callback<String> callback) {
                if (!checkPermission(activity, android.Manifest.permission.READ_PHONE_STATE)) {
                    new AsyncJob<String>() {
                        @Override
                        public void start(Callback<String> callback) {
                            requestPermission(activity, PermissionUtils.REQUEST_CODE_PERMISSION_READ_PHONE_STATE, callback, android.Manifest.permission.READ_PHONE_STATE);
                        }
                    }.start(new Callback<String>() {
                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }

                        @Override
                        public void onResult(String o) {
                            callback.onResult(getSimSerialNumStr(activity));
                        }
                    });
                } else {
                    callback.onResult(getSimSerialNumStr(activity));
                }
            }
        };
    }

    /**
     * The host activity must call this from its own onRequestPermissionsResult. Without it the
     * pending listener never fires.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "requestCode:" + requestCode);
        Log.i(TAG, "permissions:" + permissions);
        notifyRequestPermissionListener(requestCode, permissions, grantResults);
    }

    /**
     * The listener is taken out of the field before it runs, so a callback that starts another
     * request can install a new listener without it being wiped afterwards. mContext is non-null
     * here, because requestPermission calls init before it installs any listener.
     */
    private static void notifyRequestPermissionListener(int requestCode, String[] permissions, int[] grantResults) {
        if (currentPermissionListener != null) {
            RequestPermissionListener temp = currentPermissionListener;
            currentPermissionListener = null;
            removeCurrentPermission(mContext);
            temp.onCompile(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called after the settings or overlay screen returns. The real grant state of the stored
     * permission is packed into a one-entry result and handed to the pending listener, so a grant
     * made in settings completes the request just as the dialog would. The incoming requestCode is
     * not used.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        if (!TextUtils.isEmpty(currentPermission)) {
            Log.i(TAG, "currentPermission:" + currentPermission);
            Log.i(TAG, "sss:" + ContextCompat.checkSelfPermission(activity, currentPermission));
            notifyRequestPermissionListener(getRequestCode(currentPermission), new String[]{currentPermission}, new int[]{ContextCompat.checkSelfPermission(activity, currentPermission)});
        }
    }

    public static void onPause(Activity activity) {

    }

    public static void onResume(Activity activity) {

    }

    /**
     * Clears the flag of the permission still in progress, so the next attempt starts at the
     * system dialog instead of the settings page, and drops the pending listener.
     */
    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
        if(currentPermission!=null){
            removeFlag(activity,currentPermission);
        }

        removeCurrentPermission(activity);
        currentPermissionListener = null;
    }


    /**
     * READ_EXTERNAL_STORAGE was introduced in API 16, so below that it counts as granted without
     * asking the system.
     */
    public static boolean checkPermission(Context context, String permission) {
        return (Build.VERSION.SDK_INT < 16 && permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String getSimSerialNumStr(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        return tm.getSimSerialNumber();
    }

    private static String getIpFromWifi(Context context) {
        WifiManager wm = getWifiManager(context);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
        return ip;
    }

    /**
     * Every interface is scanned and each non-loopback IPv4 address overwrites the last, so the
     * last one found is returned. Returns null when there is none or when the interface list
     * cannot be read.
     */
    private static String getIpFromMobileNetwork(Context context) {
        String ip = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return ip;
    }

    /**
     * True only when an active network exists, is connected and has the type name "WIFI" in any
     * letter case.
     */
    private static boolean isWifiConnectedBoolen(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm = getConnectivityManager(context);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
            isConnected = true;
        }
        return isConnected;
    }

    /**
     * Reads the system only while the cached IMEI is empty. Once a non-empty value has been read
     * it is returned for the rest of the process.
     */
    private static String getImei(Context context) {
        if (TextUtils.isEmpty(imei)) {
            imei = getTelephonyManager(context).getDeviceId();
        }
        return imei;
    }

    private static String getImsi(Context context) {
        if (TextUtils.isEmpty(imsi)) {
            imsi = getTelephonyManager(context).getSubscriberId();
        }
        return imsi;
    }

    private static String getMacAddressStr(Context context) {
        if (TextUtils.isEmpty(mac)) {
            mac = getWifiManager(context).getConnectionInfo().getMacAddress();
        }
        return mac;
    }


    /**
     * Reads Settings.Secure.ANDROID_ID, which needs no runtime permission, and caches it the same
     * way as the other identifiers.
     */
    private static String getAndroidIdStr(Context context) {
        if (TextUtils.isEmpty(androidId)) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    private static String getNetworkTypeStr(Context context) {
        if (TextUtils.isEmpty(networkType)) {
            // Writes the shared cm field directly, the same field getConnectivityManager fills.
            cm = getConnectivityManager(context);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                networkType = info.getTypeName();
            }
        }

        return networkType;
    }


    private static ConnectivityManager getConnectivityManager(Context context) {
        if (cm == null) {
            cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return cm;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        if (tm == null) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        }
        return tm;
    }

    private static WindowManager getWindowManager(Context context) {
        if (wm == null) {
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        }
        return wm;
    }

    private static TimeZone getTimeZone() {
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        return tz;
    }

    private static WifiManager getWifiManager(Context context) {

        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        }
        return wifiManager;
    }

    /**
     * Taken from the application context, so the cached instance does not keep a reference to an
     * activity.
     */
    private static PackageManager getPackageManager(Context context) {
        if (pm == null) {
            pm = context.getApplicationContext().getPackageManager();

        }
        return pm;
    }

    /**
     * Returns null when the package lookup fails. The field then stays null, so the next call
     * tries again.
     */
    private static ApplicationInfo getApplicationInfo(Context context) {
        if (ai == null) {
            try {
                ai = getPackageManager(context).getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Error get ApplicationInfo", e);
            }

        }
        return ai;
    }

    /**
     * A missing list is created and stored before it is returned, so callers always get a non-null
     * list and can change it in place.
     */
    private static List<Callback> getRequestCallbackList(String permission) {
        List<Callback> list = requestCallbackMap.get(permission);
        if (list == null) {
            list = new ArrayList<Callback>();
            requestCallbackMap.put(permission, list);
        }
        return list;
    }

    /**
     * Stores 1 on the first request for a permission, when no flag exists yet. On later requests
     * it stores 1 while the system still offers a rationale and -1 once it no longer does. commit
     * writes synchronously, so the new value is on disk before the request goes out.
     */
    private static void setFlag(Activity activity, String permission) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PERMISSION_KEY, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        int flag = 1;
        if (sharedPreferences.getInt(permission, 0) != 0) {
            flag = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ? 1 : -1;
        }
        editor.putInt(permission, flag);
        editor.commit();
    }

    /**
     * 0 means the permission has never been requested, or its flag was cleared after a grant or by
     * cleanup.
     */
    private static int getFlag(Context context, String permission) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PERMISSION_KEY, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(permission, 0);
    }

    /**
     * Removing the key puts the permission back into the never-asked state that getFlag reports as
     * 0.
     */
    private static void removeFlag(Context context, String permission) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PERMISSION_KEY, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.remove(permission);
        editor.commit();
    }

    /**
     * Opens this app's system details page. The user's return comes back through onActivityResult
     * with the same request code.
     */
    private static void openApplicationSetting(Activity activity, int requestCode) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Single pending-result hook. requestPermission installs it and
     * notifyRequestPermissionListener calls it.
     */
    private interface RequestPermissionListener {
        void onCompile(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * Queued request. isneed is read before the add, so only the call that finds the queue empty
     * starts processing. Later calls just add their callback. Example: getIMEI and then getIMSI
     * before a grant both add to READ_PHONE_STATE's list, but only the first starts a request, and
     * one grant answers both.
     */
    public static void requestPermission1(final Activity activity, final int requestCode, final Callback callback, final String permission) {
        boolean isneed = permissionList.isEmpty();
        if (!permissionList.contains(permission)) {
            permissionList.add(permission);
        }
        List<Callback> callbackList = getRequestCallbackList(permission);
        callbackList.add(callback);
        if (isneed) {
            requestPermission2(activity);
        }
    }

    /**
     * Takes the newest queued permission and requests it. An empty queue ends the chain.
     */
    public static void requestPermission2(final Activity activity) {
        if (!permissionList.isEmpty()) {
            String permission = permissionList.get(permissionList.size() - 1);
            final int requestCode = getRequestCode(permission);
            reqestPermission3(activity, requestCode, permission);
        }
    }

    /**
     * On a grant, every callback waiting on the permission gets onResult(null), the permission
     * leaves the queue, and the next one is requested. On a denial the help dialog's OK button
     * retries the same permission, so queued callbacks only ever receive onResult.
     */
    private static void reqestPermission3(final Activity activity, final int requestCode, final String permission) {
        requestPermission(activity, requestCode, new Callback() {
            @Override
            public void onResult(Object o) {
                Log.i(TAG, "callback:" + this);
                List<Callback> list = getRequestCallbackList(permission);
                for (Callback callback : list) {
                    callback.onResult(null);
                }
                permissionList.remove(permission);
                for (int i = 0; i < permissionList.size(); i++) {
                    Log.i(TAG, "index:" + i+"   permission:" + permissionList.get(i));
                }
                list.clear();
                requestPermission2(activity);
            }

            @Override
            public void onError(Exception e) {
                showAfterDialog(activity, permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        reqestPermission3(activity, requestCode, permission);
                    }
                });
            }
        }, permission);
    }

    /**
     * Runs once per process. A permission recorded as in progress by an earlier process has its
     * flag removed, so a request cut short by the process ending is not treated as a denial.
     */
    private static void init(Activity activity) {
        if (!isInit) {
            isInit = true;
            mContext = activity.getApplication();
            String permission = getCurrentPermission(mContext);
            if (!TextUtils.isEmpty(permission)) {
                removeFlag(mContext, permission);
            }
            removeCurrentPermission(mContext);
        }
    }

    /**
     * Kept both in memory and in preferences. The saved copy lets init find the permission after a
     * restart.
     */
    private static void setCurrentPermission(Context context, String permission) {
        currentPermission = permission;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PERMISSION_KEY, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putString(CURRENT_PERMISSION_KEY, permission);
        editor.commit();
    }

    /**
     * Clears both copies. Called when a result arrives, after a grant, and from onDestroy.
     */
    private static void removeCurrentPermission(Context context) {
        currentPermission = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PERMISSION_KEY, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.remove(CURRENT_PERMISSION_KEY);
        editor.commit();
    }

    private static String getCurrentPermission(Context context) {
        return context.getSharedPreferences(PERMISSION_KEY, Context.MODE_PRIVATE).getString(CURRENT_PERMISSION_KEY, null);
    }

    /**
     * Request codes for the five permissions with fixed codes. getRequestCode adds random codes
     * for any other permission.
     */
    private static Map<String, Integer> permissionRequestCodeMap = new HashMap<String, Integer>();

    static {
        permissionRequestCodeMap.put(Manifest.permission.READ_PHONE_STATE, REQUEST_CODE_PERMISSION_READ_PHONE_STATE);
        permissionRequestCodeMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE);
        permissionRequestCodeMap.put(Manifest.permission.READ_SMS, REQUEST_CODE_PERMISSION_READ_SMS);
        permissionRequestCodeMap.put(Manifest.permission.GET_ACCOUNTS, REQUEST_CODE_PERMISSION_GET_ACCOUNTS);
        permissionRequestCodeMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);

    }

    /**
     * Receives the optional permissions that were denied. It is called with no arguments when
     * nothing needed asking.
     */
    public interface OnRegisterPermissionListener {
        void onRegisterPermissionsComplete(String... permissions);
    }

    static {
        // Static initializers run in source order, so this block runs after isShowInfoDialog was
        // set to true and turns the info dialog off below API 23.
        if (Build.VERSION.SDK_INT < 23) { //6.0以前的版本不显示权限提示Dialog
            isShowInfoDialog = false;
            Log.i(TAG, "PermissionUtils isShowInfoDialog:" + isShowInfoDialog);
        }
    }

    /**
     * Pending permissions from registerPermissions, each mapped to whether it is required. The map
     * is static and keeps entries across calls until each is handled. HashMap order decides which
     * is asked next.
     */
    private static Map<String, Boolean> regestPermissionMap = new HashMap<String, Boolean>();
    /**
     * One shared AlertDialog. Showing a new one dismisses the one still visible.
     */
    private static AlertDialog dialog;

    /**
     * Permissions already granted are skipped and their flags cleared. The rest go into
     * regestPermissionMap and are requested one after another by requestRegestPermission. A null
     * or empty map completes right away with no arguments.
     */
    public static void registerPermissions(final Activity activity, Map<String, Boolean> permissionMap, final OnRegisterPermissionListener regestPermissionListener) {
        StringBuilder permissionNameBuilder = new StringBuilder();
        StringBuilder unmusterPermissionNameBuilder = new StringBuilder();
        List<String> permissionTemp = new ArrayList<String>();
        List<Boolean> isMustTemp = new ArrayList<Boolean>();
        Set<String> k = null;
        Iterator<String> it = null;
        if (permissionMap != null && !permissionMap.isEmpty()) {
            k = permissionMap.keySet();
        }

        if (k != null && !k.isEmpty()) {
            it = k.iterator();
        }
        if (it != null) {
            while (it.hasNext()) {
                String permission = it.next();
                if (checkPermission(activity, permission)) {
                    removeFlag(activity, permission);
                    continue;
                }
                // The Boolean is unboxed. The map's value says whether the permission is required
                // (true) or optional (false).
                boolean isMust =permissionMap.get(permission);
                regestPermissionMap.put(permission, isMust);
                isMustTemp.add(isMust);
                permissionTemp.add(permission);

                permissionNameBuilder.append("「");
                permissionNameBuilder.append(SPResource.getInstance(activity).getString(permission));
                permissionNameBuilder.append("」");
                if(isMust){
                    unmusterPermissionNameBuilder.append("「");
                    unmusterPermissionNameBuilder.append(SPResource.getInstance(activity).getString(permission));
                    unmusterPermissionNameBuilder.append("」");
                }

            }
        }
        int len = isMustTemp.size();
        boolean[] temp = new boolean[len];
        String[] strTemp = new String[len];
        for (int i = 0; i < len; i++) {
            temp[i] = isMustTemp.get(i);
            strTemp[i] = permissionTemp.get(i);
        }

        // With nothing left to ask, the listener completes synchronously with zero-length varargs.
        if (permissionTemp.isEmpty()) {
            regestPermissionListener.onRegisterPermissionsComplete();
        } else {
            requestRegestPermission(activity, regestPermissionListener, new ArrayList<String>());
        }

    }

    /**
     * Recurses once per result. A grant or an optional denial removes the permission and moves on,
     * and optional denials are collected into unPermssions. A required denial keeps the entry, so
     * the help dialog's OK button asks for the same permission again. When the map is empty, the
     * collected denials are reported.
     */
    private static void requestRegestPermission(final Activity activity, final OnRegisterPermissionListener regestPermissionListener, final List<String> unPermssions) {
        Set<String> k = regestPermissionMap.keySet();
        Iterator<String> it = null;
        if (k != null) {
            it = k.iterator();
        }
        Log.i(TAG, "regestPermissionMap:" + regestPermissionMap);
        if (it != null && it.hasNext()) {
            final String permission = it.next();
            Log.i(TAG, "requestRegestPermission:" + permission);
            final int requestCode = getRequestCode(permission);

            requestPermission(activity, requestCode, new Callback() {
                @Override
                public void onResult(Object o) {
                    Log.i(TAG, "requestRegestPermission:onResult");
                    regestPermissionMap.remove(permission);
                    requestRegestPermission(activity, regestPermissionListener, unPermssions);
                }

                @Override
                public void onError(Exception e) {

                    // false marks an optional permission. Its denial is recorded and the flow
                    // moves on instead of blocking.
                    if (!regestPermissionMap.get(permission)) {
                        unPermssions.add(permission);
                        regestPermissionMap.remove(permission);
                        requestRegestPermission(activity, regestPermissionListener, unPermssions);
                    } else {

                        showAfterDialog(activity, permission, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                requestRegestPermission(activity, regestPermissionListener, unPermssions);
                            }
                        });
                    }
                }
            }, permission);
        } else {
            int len = unPermssions.size();
            String[] unp = new String[len];
            for (int i = 0; i < len; i++) {
                unp[i] = unPermssions.get(i);
            }
            regestPermissionListener.onRegisterPermissionsComplete(unp);
        }

    }

    /**
     * A missing code is drawn from 1 to 20000 by a time-seeded Random and stored, so the same
     * permission keeps the same code for the rest of the process.
     */
    private static int getRequestCode(String permission) {
        Integer requestCode = permissionRequestCodeMap.get(permission);
        if (requestCode == null) {
            Random random = new Random(System.currentTimeMillis());
            requestCode = random.nextInt(20000) + 1;
            permissionRequestCodeMap.put(permission, requestCode);
        }
        return requestCode;
    }


    /**
     * The message lists all the given permissions and, separately, the required ones. An isMusts
     * array that is missing or too short treats the remaining permissions as required.
     */
    private static void showBeforDialog(Context context, DialogInterface.OnClickListener onClickListener, String[] permissions, boolean[] isMusts) {
        StringBuilder permissionNameBuilder = new StringBuilder();
        StringBuilder unmusterPermissionNameBuilder = new StringBuilder();
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                boolean isMust=true;
                if(isMusts!=null&&i<isMusts.length){
                     isMust = isMusts[i];
                }

                permissionNameBuilder.append("「");
                permissionNameBuilder.append(SPResource.getInstance(context).getString(permission));
                permissionNameBuilder.append("」");
                if(isMust){
                    unmusterPermissionNameBuilder.append("「");
                    unmusterPermissionNameBuilder.append(SPResource.getInstance(context).getString(permission));
                    unmusterPermissionNameBuilder.append("」");
                }

            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(SPResource.getInstance(context).getString("lcm_permission_dialog_title_text"));
        String message = SPResource.getInstance(context).getString("lcm_permission_dialog_message", permissionNameBuilder.toString(),unmusterPermissionNameBuilder.toString());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(SPResource.getInstance(context).getString("lcm_permission_dialog_ok"), onClickListener);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Explains which permission is missing. The exit button finishes the activity and ends the
     * process with System.exit(0). The OK button runs the caller's retry listener.
     */
    private static void showAfterDialog(final Activity activity, final String permission, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 设置参数
        builder.setMessage(SPResource.getInstance(activity).getString("lcm_permission_dialog_help_text", SPResource.getInstance(activity).getString(permission)));
        builder.setCancelable(false);
        builder.setNegativeButton(SPResource.getInstance(activity).getString("lcm_permission_dialog_exit"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
                System.exit(0);
            }
        });
        builder.setPositiveButton(SPResource.getInstance(activity).getString("lcm_permission_dialog_ok"), onClickListener);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();

    }


    /**
     * The manifest permissions are read by reflection from a hidden framework class, or from the
     * package info where that class lacks the constructor. On failure the set stays empty, and
     * getManifestPermissionList tries again on the next call.
     */
    private static void getPermissionList(Context context) {
        List permList = null;
        try {
            // The hidden framework class is loaded by name, so any step can throw. Each failure is
            // only logged, and the set stays as it was.
            Class mAppSecPermissionst = Class.forName("android.widget.AppSecurityPermissions");
            Constructor mAppSecPermissionstcon = mAppSecPermissionst.getConstructor(Context.class, String.class);
            Object appSecurityPermissions = mAppSecPermissionstcon.newInstance(context, context.getPackageName());
            // getFieldValue searches superclasses too and returns null when the field is not
            // there, which leads to the null branch below.
            Object mPermsList = PermissionUtils.getFieldValue(appSecurityPermissions, "mPermsList");
            permList = (List) mPermsList;
            if (permList != null) {
                for (Object permissionItem : permList) {
                    PermissionUtils.getFieldValue(permissionItem, "name").toString();
                    String per = PermissionUtils.getFieldValue(permissionItem, "name").toString();
                    Log.i(TAG, permissionItem + ":" + per);
                    manifestPermissionList.add(per);
                }
            } else {
                Log.i(TAG, "permissonList is null");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            // From API 23 the hidden class has no such constructor: the package's requested
            // permissions are the manifest's.
            try {
                manifestPermissionList.addAll(Arrays.asList(context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions));
            } catch (PackageManager.NameNotFoundException notFound) {
                notFound.printStackTrace();
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the field is not found or cannot be read. Access checks are turned off
     * first, so private fields can be read.
     */
    public static Object getFieldValue(final Object object, final String fieldName) {

        Field field = getDeclaredField(object, fieldName);
        Object value = null;

        if (field != null) {
            field.setAccessible(true);

            try {
                value = field.get(object);

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Walks from the object's class up through its superclasses and returns the first declared
     * field with that name. Fields of Object itself are not searched, and null means no class
     * declares it.
     */
    public static Field getDeclaredField(final Object object, final String fieldName) {
        Field field = null;

        Class<?> clazz = object.getClass();

        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(fieldName);
                return field;
            } catch (final Exception e) {
                // 当前类没有该字段，继续在父类中查找
            }
        }

        return null;
    }

    /**
     * An empty set counts as not loaded, so a failed read is retried on every call. The shared set
     * is returned as it is, not a copy.
     */
    public static Set<String> getManifestPermissionList(Context context) {
        if (manifestPermissionList.isEmpty()) {
            getPermissionList(context);
        }
        return manifestPermissionList;
    }

    /**
     * Three outcomes. A permission the manifest does not declare yields false without asking. An
     * already granted one yields true. Otherwise a request runs, and afterwards the real grant
     * state is checked again instead of trusting the callback's value.
     */
    public static AsyncJob<Boolean> checkAndRequestPermission(final Activity activity, final String permission, final int requestCode) {
        Set<String> set = getManifestPermissionList(activity);
        if (!set.contains(permission)) {
            return AsyncJob.wrapper(false);
        } else if (checkPermission(activity, permission)) {
            return AsyncJob.wrapper(true);
        } else {
            return new AsyncJob<Boolean>() {
                @Override
                public void start(Callback<Boolean> callback) {
                    requestPermission(activity, requestCode, callback, permission);
                }
            }.flatMap(new Func<Boolean, AsyncJob<Boolean>>() {
                @Override
                public AsyncJob<Boolean> call(Boolean o) {

                        return AsyncJob.wrapper(checkPermission(activity, permission));
                }
            });
        }
    }
}
