/*
 * Gives the rest of the SDK one static entry point for device values, configuration checks and
 * state updates, each turned into a numeric action code and forwarded through the nested
 * EventBridge to EventCenter. Getters pass a second-level code to getData or getDataWithFlag,
 * check the type of the returned Object and fall back to an empty string, a fixed string, false,
 * null or a caller-supplied default. The outer-class getters catch every Throwable, so a failed
 * lookup ends in that fallback instead of an exception. The sync methods wrap one value in a
 * Bundle and send it under action 11, while initServerConfig registers a ServerConfigCallback and
 * sends the app key and SDK version once per process, guarded by the shared initialized flag.
 * DataCollectorApi is a per-process singleton whose persisted configControl flag decides whether
 * three values are read through getData or through getDataWithFlag with the flag set.
 */
package cn.jiguang.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.app.AccessValid;
import cn.jiguang.app.AppKeyHelper;
import cn.jiguang.commons.event.EventCallback;
import cn.jiguang.commons.event.EventCenter;
import cn.jiguang.log.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 采集层对外帮助类
 *
 */
public class JCommonHelper {

    /**
     * Log tag shared by every outer-class method and by EventBridge's logging; DataCollectorApi
     * logs under its own literal tag instead.
     */
    private static final String TAG = "JCommonHelper";

    /**
     * Bundle keys offered to callers that build their own bundles, for example for syncUserConfig.
     * These fields are public and not final, so reassigning one changes the key used by later
     * calls; syncChannel reads channelKey at call time.
     */
    public static String disableDataKey = "DISABLE_DATA";
    public static String enableDataKey = "ENABLE_DATA";
    public static String channelKey = "KEY_CHANNEL";
    public static String platformTypeKey = "KEY_PLATFORM_TYPE";
    public static String platformRegIdKey = "KEY_PLATFORM_REGID";


    /**
     * 获取指定包的PackageInfo，有infoFlag控制，可以获取activities，intents，permissions等信息
     *
     * @param packageName packageName
     * @param infoFlag    infoFlag
     * @return PackageInfo
     */
    public static PackageInfo getPackageInfo(String packageName, int infoFlag) {
        try {
            // Action 17 with the package name and flags as the varargs. A null result passes the
            // cast and comes back as null; any other non-PackageInfo result throws
            // ClassCastException, which the catch below turns into null as well.
            return (PackageInfo) EventBridge.dispatchEvent(17, null, null, packageName, infoFlag);
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getPackageInfo: "), TAG);
        }
        return null;
    }


    /**
     * 返回当前系统型号
     *
     * @return 系统型号
     */
    public static String getModel2() {
        try {
            // Reads code 1013 through getData. Anything that is not a String, including the null
            // getData returns after catching its own exception, is logged and replaced by the
            // empty string, so callers never receive null.
            Object obj = getData(1013);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getModel() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getModel: "), TAG);
        }
        return "";
    }

    /**
     * Same code 1013 as getModel2, but read through getDataWithFlag with the flag true, which
     * appends that boolean to the action 14 arguments; the fallback rules are unchanged.
     */
    public static String getModelApi() {
        try {
            Object obj = getDataWithFlag(1013, true);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getModel() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getModel: "), TAG);
        }
        return "";
    }

    /**
     * Action 27 is sent with no extra arguments and its JSONObject result is reduced to one int.
     * Traced: {"isCharging":true,"plugged":2} gives 2; {"isCharging":true} gives -1 from the
     * optInt default; {"isCharging":false} or a missing isCharging key gives -1 no matter what
     * chargedDefault is. Only a non-JSONObject result or an exception returns chargedDefault.
     */
    public static int getChargedStatus2(int chargedDefault) {
        try {
            Object obj = EventBridge.dispatchEvent(27, null, null);
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                boolean isCharged = json.optBoolean("isCharging");
                if (isCharged) {
                    int chargeT = json.optInt("plugged", -1);
                    return chargeT;
                } else {
                    return -1;
                }

            } else {
                Logger.i(TAG, "getChargedStatus() returned non-Integer object: " + obj);
                return chargedDefault;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getChargedStatus: "), TAG);
        }
        return chargedDefault;
    }

    /**
     * 获取当前连接wifi名称
     *
     * @return String
     */
    public static String getLocalSsid2() {
        try {
            // Same getData pattern as getModel2 with code 1608; null or a non-String result
            // becomes the empty string.
            Object obj = getData(1608);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getLocalSsid() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getLocalSsid: "), TAG);
        }
        return "";
    }

    /**
     * 获取配置数据
     *
     * @param key key
     * @return long
     */
    public static long getConfigLong(int key) {
        // Reads the "sc" field of the config for this key. Both a null config and a config without
        // "sc" give 0, so callers cannot tell a missing value from a stored 0.
        JSONObject jso = getConfig(key);
        if (jso != null) {
            long sc = jso.optLong("sc");
            return sc;
        }
        return 0;
    }

    public static long getLongDefault(String d) {
        return 0;
    }

    /**
     * 获取build fingerprint
     *
     * @return String
     */
    public static String getFingerprint2() {
        try {
            // Same getData pattern with code 1007; any failure gives the empty string.
            Object obj = getData(1007);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getFingerprint() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getFingerprint: "), TAG);
        }
        return "";
    }

    /**
     * 获取当前连接wifi的Mac地址
     *
     * @return String
     */
    public static String getLocalBssid2() {
        try {
            // Same getData pattern with code 1601; any failure gives the empty string.
            Object obj = getData(1601);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getLocalBssid() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getLocalBssid: "), TAG);
        }
        return "";
    }

    /**
     * 获取屏幕分辨率
     *
     * @return String
     */
    public static String getResolution() {
        try {
            // Same getData pattern with code 1017, but the fallback is the fixed string "0*0"
            // rather than the empty string, so callers that split on the asterisk still get two
            // parts.
            Object obj = getData(1017);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getResolutione() returned non-String object: " + obj);
                return "0*0";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getResolutione: "), TAG);
        }
        return "0*0";
    }


    /**
     * getData 获取采集的数据
     *
     * @param action int
     * @return Object
     */
    public static Object getData(int action) {
        try {
            // Central read path for most getters: action 14 with the caller's code as the only
            // vararg. It returns whatever EventCenter produces without checking its type, so each
            // caller does its own instanceof test; on an exception it returns null, which those
            // tests also treat as a failure.
            return EventBridge.dispatchEvent(14, null, null, action);
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getData: "), TAG);
        }
        return null;
    }

    /**
     * 获取imsi
     *
     * @param d2 默认值
     * @return String
     */
    public static String getImsi2(String d2) {
        try {
            // Code 2005 through getData; unlike the no-argument getters, a failure returns the
            // caller's d2, so passing null lets the caller detect failure. getImei2 and
            // getNetworkOperator2 follow the same rule.
            Object obj = getData(2005);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getImsi() returned non-String object: " + obj);
                return d2;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getImsi: "), TAG);
        }
        return d2;
    }

    /**
     * 获取imei
     *
     * @param d2 默认值
     * @return String
     */
    public static String getImei2(String d2) {
        try {
            // Code 2004 through getData, falling back to d2; getImeiDefault calls this with the
            // empty string.
            Object obj = getData(2004);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getImei() returned non-String object: " + obj);
                return d2;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getImei: "), TAG);
        }
        return d2;
    }

    /**
     * 获取屏幕尺寸
     *
     * @return String
     */
    public static String getScreenSize2() {
        try {
            // Code 1020 through getData; the fallback here is "0", not the empty string.
            Object obj = getData(1020);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getScreenSize() returned non-String object: " + obj);
                return "0";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getScreenSize: "), TAG);
        }
        return "0";
    }

    /**
     * 获取 系统networkoperator
     *
     * @param d2 默认值
     * @return String
     */
    public static String getNetworkOperator2(String d2) {
        try {
            // Code 1506 through getData, falling back to d2; getNetworkOperatorDefault passes the
            // empty string.
            Object obj = getData(1506);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getNetworkOperator() returned non-String object: " + obj);
                return d2;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getNetworkOperator: "), TAG);
        }
        return d2;
    }

    public static void reserved(String value) {
    }

    /**
     * 获取当前网络类型，用于上报
     *
     * @param d2 String
     * @return String
     */
    public static String getIntNetworkType2(String d2) {
        try {
            // Code 1504 through getData; only a String result is returned, even though the value
            // describes a network type, and anything else yields d2.
            Object obj = getData(1504);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getIntNetworkType() returned non-Integer object: " + obj);
                return d2;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getIntNetworkType: "), TAG);
        }
        return d2;
    }

    public static JSONObject getConfig(int key) {
        // Action 24 with the key as the vararg. A null result is logged and returned; any
        // non-JSONObject result fails the cast, is caught, and also ends as null, which
        // getConfigLong maps to 0.
        try {
            JSONObject jsonObject = (JSONObject) EventBridge.dispatchEvent(24, null, null, key);
            Logger.d(TAG, "getConfig: " + jsonObject);
            return jsonObject;
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getConfig: "), TAG);
        }
        return null;
    }

    /**
     * Same action 14 as getData, with isRemind appended as a second vararg, so EventCenter
     * receives two arguments instead of one for the same code.
     */
    public static Object getDataWithFlag(int action, boolean isRemind) {
        try {
            return EventBridge.dispatchEvent(14, null, null, action, isRemind);
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getData: "), TAG);
        }
        return null;
    }


    /**
     * 上报sessionInfo
     *
     * @param info Bundle
     */
    public static void sendSessionInfo(Bundle info) {
        try {
            // Forwards the caller's Bundle unchanged under action 15; it is not copied here, so
            // later changes the caller makes to it are not isolated from the receiver.
            Logger.d(TAG, "si");
            EventBridge.dispatchEvent(15, null, info);
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in si: "), TAG);
        }
    }

    /**
     * 上报网络事件信息
     *
     * @param connInfo Bundle
     */
    public static void sendConnectionInfo(Bundle connInfo) {
        try {
            // Forwards the caller's Bundle unchanged under action 16.
            Logger.d(TAG, "cm");
            EventBridge.dispatchEvent(16, null, connInfo);
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in cm: "), TAG);
        }
    }

    /**
     * 首次启动事件
     *
     * @param d2 默认值
     * @return 首次启动信息
     */
    public static String getFirstBoot2(String d2) {
        try {
            // Code 1032 through getData, falling back to d2; getFirstBootDefault passes the empty
            // string.
            Object obj = getData(1032);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getFirstBoot() returned non-String object: " + obj);
                return d2;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getFirstBoot: "), TAG);
        }
        return d2;
    }

    /**
     * Shortcut for getAppList with isSys false.
     */
    public static List<String> getAppListDefault(int max) {
        return getAppList(false, max);
    }

    /**
     * 统一SendAction
     *
     * @param info   Bundle
     * @param params Object[]
     * @return Object
     */
    public static Object sendAction(Bundle info, Object... params) {
        try {
            // Action 26 with the caller's Bundle. Because params is already an Object[], it
            // becomes the varargs array of dispatchEvent directly instead of being wrapped, so
            // EventCenter sees the same elements the caller passed.
            return EventBridge.dispatchEvent(26, null, info, params);
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in sendAction: "), TAG);
        }
        return null;
    }


    /**
     * 同步已连接的socket状态
     *
     * @param connected 是否已经连接
     */
    public static void syncConnectedState(boolean connected) {
        try {
            // Sends only the "connected" key under action 11, the same action used by the other
            // sync methods; each call carries one key, so the receiver must merge them rather than
            // replace earlier state.
            Logger.d(TAG, "syncConnectedState");
            Bundle bundle = new Bundle();
            bundle.putBoolean("connected", connected);
            EventBridge.dispatchEvent(11, null, bundle);
        } catch (Throwable t) {
            androidx.activity.b_2.q(t, new StringBuilder("Exception in syncConnectedState: "), TAG);
        }
    }

    public static void syncAuthState(boolean auth) {
        try {
            // Same action 11 as syncConnectedState, carrying only the "auth" key.
            Bundle bundle = new Bundle();
            bundle.putBoolean("auth", auth);
            EventBridge.dispatchEvent(11, null, bundle);
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in syncAuthState: "), TAG);
        }
    }


    /**
     * getDeviceInfo 获取设备信息
     *
     * @param isImmediately boolean
     * @return JSONObject
     */
    public static JSONObject getDeviceInfo2(boolean isImmediately) {
        try {
            // Action 21 with isImmediately as the only vararg; a non-JSONObject or null result is
            // logged and returns null. getDeviceInfoDefault calls this with false.
            Object obj = EventBridge.dispatchEvent(21, null, null, isImmediately);
            if (obj instanceof JSONObject) {
                Logger.d(TAG, "getDeviceInfo: " + obj);
                return (JSONObject) obj;
            } else {
                Logger.i(TAG, "getDeviceInfo() returned non-JSONObject object: " + obj);
                return null;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getDeviceInfo: "), TAG);
        }
        return null;
    }

    /**
     * 获取设备基带信息
     *
     * @return String
     */
    public static String getBaseBand2() {
        try {
            // Code 2001 through getData; any failure gives the empty string.
            // DataCollectorApi.fetchBaseBand reads the same code through getDataWithFlag.
            Object obj = getData(2001);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getBaseBand() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getBaseBand: "), TAG);
        }
        return "";
    }

    /**
     * Same result as isConfigEnabledSimple: both check with useUserConfig true through
     * isConfigEnabledWithUserConfig.
     */
    public static boolean isConfigEnabled(int action) {
        return isConfigEnabledWithUserConfig(action, true);
    }

    public static boolean isConfigEnabledSimple(int action) {
        return isConfigEnabledWithUserConfig(action, true);
    }

    public static boolean isConfigEnabledWithUserConfig(int action, boolean useUserConfig) {

    // Fixes useRegisterPro to true and useForeground, useMethodFrq and useMethodCount to false, so
    // only useUserConfig varies.
    return isConfigEnable(action, useUserConfig, true, false, false, false);

    }

    public static boolean isConfigEnabledForeground(int action, boolean useUserConfig) {
        // Like isConfigEnabledWithUserConfig but with useForeground true.
        return isConfigEnable(action, useUserConfig, true, true, false, false);
    }

    /**
     * 获取应用列表
     *
     * @param isSys    boolean
     * @param maxParam maxParam
     * @return List<String>
     */
    public static List<String> getAppList(boolean isSys, int maxParam) {
        try {
            // Action 22 with isSys and maxParam. Only the List type is checked, not the element
            // types, so the unchecked cast passes whatever elements EventCenter put in the list;
            // null, a non-List result or an exception all give null.
            Object obj = EventBridge.dispatchEvent(22, null, null, isSys, maxParam);
            if (obj == null) {
                return null;
            }
            if (obj instanceof List) {
                List<String> result = (List<String>) obj;
                return result;
            } else {
                return null;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getAppList: "), TAG);
        }
        return null;
    }


    /**
     * 上报数据管理登陆信息
     *
     * @param serverTime 服务器时间
     */
    public static void onLogin(long serverTime) {
        try {
            // Sends serverTime under action 13 in a fresh Bundle.
            Logger.d(TAG, "onLogin");
            Bundle bundle = new Bundle();
            bundle.putLong("serverTime", serverTime);
            EventBridge.dispatchEvent(13, null, bundle);
        } catch (Throwable e) {
            androidx.activity.b_2.q(e, new StringBuilder("Exception in onLogin: "), TAG);
        }
    }


    /**
     * 上报数据管理注册信息
     *
     * @param uid      uid
     * @param password password
     * @param regId    regId
     */
    public static void onRegister(long uid, String password, String regId) {
        try {
            // Packs uid, regId and password into one Bundle under action 12; a null regId or
            // password is stored as null in the Bundle rather than rejected here.
            Logger.d(TAG, "onRegister");
            Bundle bundle = new Bundle();
            bundle.putLong("uid", uid);
            bundle.putString("regId", regId);
            bundle.putString("password", password);
            EventBridge.dispatchEvent(12, null, bundle);
        } catch (Throwable e) {
            androidx.activity.b_2.q(e, new StringBuilder("Exception in onRegister: "), TAG);
        }
    }

    /**
     * 初始化服务端配置
     *
     * @param context Context
     */
    public static void initServerConfig(Context context) {
        try {
            Logger.d(TAG, "initServerConfig");
            // An empty or null app key returns before touching the initialized flag, so a later
            // call with a configured key can still initialize.
            String appKey = AppKeyHelper.getAppKey(context);
            if (TextUtils.isEmpty(appKey)) {
                Logger.i(TAG, "initServerConfig appKey: " + appKey);
                return;
            } else {
                // compareAndSet lets exactly one caller per process register the callback and send
                // init, even when several threads call at once. The flag stays true even if
                // addCallback or init catches an exception, so a failed init is not retried by a
                // later call. The callback is added before init so it is already registered when
                // the action 10 event is sent.
                if (initialized.compareAndSet(false, true)) {
                    addCallback(new ServerConfigCallback());
                    // Passes the SDK's own version name and code from SdkVersion, not the host
                    // app's version.
                    JCommonHelper.init(context, appKey, cn.jiguang.version.SdkVersion.versionName, cn.jiguang.version.SdkVersion.versionCode);
                }
            }

        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in initServerConfig: "), TAG);
        }
    }


    /**
     * 初始化jcommon
     *
     * @param app         Context
     * @param appKey      appKey
     * @param version     jversion_name
     * @param versionCode jversion
     */
    private static void init(Context app, String appKey, String version, int versionCode) {
        try {
            Logger.d(TAG, "initServerConfig imp");
            // Builds the only event sent with a Context: appKey, jversion_name and jversion under
            // action 10.
            Bundle bundle = new Bundle();
            bundle.putString("appKey", appKey);
            bundle.putString("jversion_name", version);
            bundle.putInt("jversion", versionCode);

            EventBridge.dispatchEvent(app, 10, null, bundle);
        } catch (Throwable e) {
            androidx.activity.b_2.q(e, new StringBuilder("Exception in init: "), TAG);
        }
    }


    public static void syncUserConfig(Bundle bundle) {
        // Forwards the caller's Bundle under action 11, the same action the single-key sync
        // methods use; keys such as channelKey can be combined here in one call.
        try {
            Logger.d(TAG, "syncUserConfig");
            EventBridge.dispatchEvent(11, null, bundle);
        } catch (Throwable t) {
            androidx.activity.b_2.q(t, new StringBuilder("Exception in syncUserConfig: "), TAG);
        }
    }


    /**
     * 同步渠道信息
     *
     * @param channel channel
     */

    public static void syncChannel(String channel) {
        try {
            Logger.d(TAG, "syncChannel");
            // Uses the current value of channelKey as the Bundle key; a null channel is stored as
            // null.
            Bundle bundle = new Bundle();
            bundle.putString(JCommonHelper.channelKey, channel);
            EventBridge.dispatchEvent(11, null, bundle);
        } catch (Throwable t) {
            androidx.activity.b_2.q(t, new StringBuilder("Exception in syncChannel: "), TAG);
        }
    }

    public static void dispatchAction(String action, Bundle info) {
        // Action 25 is the only call that fills the data slot, which carries the action string,
        // and EventBridge logs it.
        try {
            EventBridge.dispatchEvent(25, action, info);
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in sendAction: "), TAG);
        }
    }


    /**
     * 同步sdk前后台状态
     *
     * @param state need control state
     */
    public static void syncForegroundState(boolean state) {
        try {
            // Sends only the "isForeground" key under action 11.
            Logger.d(TAG, "syncForegroundState");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isForeground", state);
            EventBridge.dispatchEvent(11, null, bundle);
        } catch (Throwable t) {
            androidx.activity.b_2.q(t, new StringBuilder("Exception in syncForegroundState: "), TAG);
        }
    }


    /**
     * 注册观察者
     *
     * @param cb EventCallback
     */
    private static void addCallback(EventCallback cb) {
        try {
            // Only initServerConfig calls this, once per process behind the initialized flag, so
            // ServerConfigCallback is registered at most once from here.
            EventBridge.registerCallback(cb);
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in addCallback: "), TAG);
        }
    }

    /**
     * Thin wrapper around EventCenter that logs each action code and data string before
     * forwarding; every event in this file passes through one of its two dispatchEvent overloads.
     */
    public static class EventBridge {
        public static void registerCallback(EventCallback callback) {
            EventCenter.addCallback(callback);
        }

        /**
         * Returns EventCenter's result unchanged; args may be empty, as for actions 20 and 27, and
         * callers check the result's type themselves.
         */
        public static Object dispatchEvent(int action, String data, Bundle bundle, Object... args) {
            Logger.d(TAG, "onEvent: " + action + ", action:" +  data);
            return EventCenter.onEvent(
                    action, data, bundle, args);
        }

        /**
         * Overload that also passes a Context; in this class only init uses it.
         */
        public static Object dispatchEvent(Context context, int action, String data, Bundle bundle, Object... args) {
            Logger.d(TAG, "onEvent c: " + action + ", action:" + data );
            return EventCenter.onEvent(context,action, data, bundle, args);
        }
    }

    /**
     * 检测是否有权限获取当前设备的某项信息
     *
     * @param configId       校验字段
     * @param useUserConfig  useUserConfig
     * @param useRegisterPro useRegisterPro
     * @param useForeground  useForeground
     * @param useMethodFrq   useMethodFrq
     * @param useMethodCount useMethodCount
     * @return boolean
     */
    @SuppressLint("DefaultLocale")
    public static boolean isConfigEnable(int configId, boolean useUserConfig, boolean useRegisterPro, boolean useForeground, boolean useMethodFrq, boolean useMethodCount) {
        try {
            // String.format runs on every call even when debug logging is off.
            Logger.d(TAG, String.format("Checking isConfigEnable, params: configId=%d, useUserConfig=%b, useRegisterPro=%b, useForeground=%b," +
                            " useMethodFrq=%b, useMethodCount=%b",
                    configId, useUserConfig, useRegisterPro, useForeground, useMethodFrq, useMethodCount));

            // Action 18 carries all six arguments in this order, so EventCenter reads them by
            // position; reordering parameters here would silently change their meaning.
            Object obj = EventBridge.dispatchEvent(18, null, null,
                    configId, useUserConfig, useRegisterPro, useForeground, useMethodFrq, useMethodCount);

            // Only a Boolean result is accepted; null or any other type counts as disabled, so a
            // check that cannot be answered denies by default.
            if (obj instanceof Boolean) {
                Logger.d(TAG, "isConfigEnable result: " + obj);
                return (Boolean) obj;
            } else {
                Logger.i(TAG, "isConfigEnable returned non-Boolean: " + obj);
                return false;
            }
        } catch (Throwable th) {
            // Unlike the other methods, the exception is logged through Logger.i with the configId
            // and message, and the result is false.
            Logger.i(TAG, String.format("Exception in isConfigEnable (configId=%d): %s", configId, th.getMessage()));
            return false;
        }
    }

    /**
     * 获取应用包名列表
     *
     * @return List<String>
     */
    public static List<String> getAppPackageNames2() {
        try {
            // Action 20 with no arguments; like getAppList, only the List type is checked before
            // the unchecked cast.
            Object obj = EventBridge.dispatchEvent(20, null, null);
            if (obj instanceof List) {
                return (List<String>) obj;
            } else {
                Logger.i(TAG, "getAppPackageNames() returned non-List object: " + obj);
                return null;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getAppPackageNames: "), TAG);
        }
        return null;
    }

    /**
     * 获取设备信息
     *
     * @return JSONObject
     */
    public static JSONObject getDeviceInfoDefault() {
        // Calls getDeviceInfo2 with isImmediately false.
        return getDeviceInfo2(false);
    }

    /**
     * 获取ncid box信息
     *
     * @return JSONObject
     */
    public static JSONObject getNcidBox2() {
        try {
            // Code 1029 through getData; the result must be a JSONObject, and anything else gives
            // null rather than an empty object.
            Object obj = getData(1029);
            if (obj instanceof JSONObject) {
                return (JSONObject) obj;
            } else {
                Logger.i(TAG, "getNcidBox() returned non-JSONObject object: " + obj);
                return null;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getNcidBox: "), TAG);
        }
        return null;
    }


    /**
     * 获取数据数组
     */
    public static JSONArray getDataArray() {
        try {
            // Calls dispatchEvent directly with action 14 and code 1022 instead of going through
            // getData, so the catch below handles exceptions that getData would otherwise have
            // caught itself; null or a non-JSONArray result gives null.
            Object obj = EventBridge.dispatchEvent(14, null, null, 1022);
            if (obj == null) {
                return null;
            }
            if (!(obj instanceof JSONArray)) {
                return null;
            }
            JSONArray jsonArray = (JSONArray) obj;
            return jsonArray;
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in sendAction: "), TAG);
        }
        return null;
    }

    /**
     * 获取Product
     *
     * @return String
     */
    public static String getProduct2() {
        try {
            // Code 1015 through getData; any failure gives the empty string.
            Object obj = getData(1015);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getProduct() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getProduct: "), TAG);
        }
        return "";
    }

    /**
     * 获取mac
     *
     * @return String
     */
    public static String getMac2() {
        try {
            // Code 1010 through getData; any failure gives the empty string.
            Object obj = getData(1010);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getMac() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getMac: "), TAG);
        }
        return "";
    }

    /**
     * Code 2500 through getData; only a Boolean is unboxed, so null cannot cause a
     * NullPointerException here, and any other result counts as false.
     */
    public static boolean getRootState2() {
        try {
            Object obj = getData(2500);
            if (obj instanceof Boolean) {
                return (Boolean) obj;
            } else {
                Logger.i(TAG, "getRootState() returned non-Boolean object: " + obj);
                return false;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getRootState: "), TAG);
        }
        return false;
    }

    /**
     * 获取Android ID
     *
     * @return String
     */
    public static String getAndroidId2() {
        try {
            // Code 1001 through getData; any failure gives the empty string.
            // DataCollectorApi.fetchAndroidId reads the same code through getDataWithFlag.
            Object obj = getData(1001);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getAndroidId() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getAndroidId: "), TAG);
        }
        return "";
    }

    /**
     * Empty-string default for getImei2, so failure and an empty value look the same.
     */
    public static String getImeiDefault() {
        return getImei2("");
    }

    /**
     * Empty-string default for getFirstBoot2.
     */
    public static String getFirstBootDefault() {
        return getFirstBoot2("");
    }

    /**
     * 获取版本号
     *
     * @return String
     */
    public static String getOsVersionName2() {
        try {
            // Code 1014 through getData; any failure gives the empty string.
            Object obj = getData(1014);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getOsVersionName() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getOsVersionName: "), TAG);
        }
        return "";
    }

    /**
     * 获取时区
     *
     * @return String
     */
    public static String getTimeZone2() {
        try {
            // Code 1026 through getData; any failure gives the empty string.
            Object obj = getData(1026);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getTimeZone() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getTimeZone: "), TAG);
        }
        return "";
    }


    /**
     * 获取厂商信息（设备制造商）
     *
     * @return String
     */
    public static String getManufacturer2() {
        try {
            // Code 1011 through getData; any failure gives the empty string.
            Object obj = getData(1011);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getManufacturer() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getManufacturer: "), TAG);
        }
        return "";
    }

    /**
     * Same code 1011 as getManufacturer2, but read through getDataWithFlag with the flag true.
     */
    public static String getManufacturerApi2() {
        try {
            Object obj = getDataWithFlag(1011, true);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getManufacturerApi() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getManufacturerApi: "), TAG);
        }
        return "";
    }

    /**
     * 获取国家和语言
     *
     * @return String
     */
    public static String getLanguage2() {
        try {
            // Code 1009 through getData; any failure gives the empty string.
            Object obj = getData(1009);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getLanguage() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getLanguage: "), TAG);
        }
        return "";
    }

    /**
     * 获取品牌信息
     *
     * @return String
     */
    public static String getBrand2() {
        try {
            // Code 1002 through getData; any failure gives the empty string.
            Object obj = getData(1002);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getBrand() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getBrand: "), TAG);
        }
        return "";
    }

    /**
     * 获取ROM版本号信息
     *
     * @return String
     */
    public static String getRomVersion2() {
        try {
            // Code 1019 through getData; any failure gives the empty string.
            Object obj = getData(1019);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getRomVersion() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getRomVersion: "), TAG);
        }
        return "";
    }

    /**
     * 获取匿名设备标识符(OAID)
     *
     * @return String
     */
    public static String getOaid2() {
        try {
            // Code 1900 through getData; any failure gives the empty string.
            Object obj = getData(1900);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getOaid() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getOaid: "), TAG);
        }
        return "";
    }

    /**
     * 获取谷歌广告ID
     *
     * @return String
     */
    public static String getGaid2() {
        try {
            // Code 1901 through getData; any failure gives the empty string.
            Object obj = getData(1901);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                Logger.i(TAG, "getGaid() returned non-String object: " + obj);
                return "";
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getGaid: "), TAG);
        }
        return "";

    }

    /**
     * Empty-string default for getNetworkOperator2.
     */
    public static String getNetworkOperatorDefault() {
        return getNetworkOperator2("");
    }

    /**
     * Uses -1 as the default, the same value getChargedStatus2 returns when not charging, so with
     * this wrapper a failed lookup and "not charging" both read as -1.
     */
    public static int getChargedStatusDefault() {
        return getChargedStatus2(-1);
    }

    /**
     * 获取gps信息
     *
     * @return Bundle
     */
    public static Bundle getGps2() {
        try {
            // Action 19 with false as the only vararg; only a Bundle result is returned, otherwise
            // null.
            Object obj = EventBridge.dispatchEvent(19, null, null, false);
            if (obj instanceof Bundle) {
                return (Bundle) obj;
            } else {
                Logger.i(TAG, "getGps() returned non-Bundle object: " + obj);
                return null;
            }
        } catch (Throwable th) {
            androidx.activity.b_2.q(th, new StringBuilder("Exception in getGps: "), TAG);
        }
        return null;
    }
    /**
     * Declared after the methods that use it, but as a static field it is initialized when the
     * class loads, before initServerConfig can run; once set by compareAndSet it is never reset.
     */
    private static AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Chooses between two read paths for base band, Android ID and resolution. When configControl
     * is false it reads through getDataWithFlag with the flag true; once enabled it delegates to
     * the outer getData-based getters. The fallback values are the same on both paths.
     */
    public static class DataCollectorApi {

        /**
         * Context of the first getInstance caller, kept for the singleton's lifetime and used for
         * the preference read and write.
         */
        private Context context;

        /**
         * volatile so that the double-checked locking in getInstance never exposes a partly
         * constructed instance to another thread.
         */
        private static volatile DataCollectorApi defaultInstance;

        /**
         * Mirrors the persisted load_config preference; it only moves from false to true during
         * the instance's life.
         */
        private boolean configControl = false;

        public static DataCollectorApi getInstance(Context context) {
            // Double-checked locking: the unsynchronized check avoids locking after creation, and
            // the second check inside the lock stops two threads from both constructing. Only the
            // first caller's context is used; for example, an Activity passed first stays
            // referenced, and a later application context is ignored.
            if (defaultInstance == null) {
                synchronized (DataCollectorApi.class) {
                    if (defaultInstance == null) {
                        defaultInstance = new DataCollectorApi(context);
                    }
                }
            }
            return defaultInstance;
        }

        private static String fetchBaseBand() {
            // Same code 2001 as getBaseBand2, read through getDataWithFlag with the flag true;
            // used only while configControl is false.
            try {
                Logger.d("DataCollectorDefaultApi", "getBaseBandApi");
                Object obj = getDataWithFlag(2001, true);
                if (obj instanceof String) {
                    return (String) obj;
                } else {
                    Logger.i("DataCollectorDefaultApi", "getBaseBandApi() returned non-String object: " + obj);
                    return "";
                }
            } catch (Throwable th) {
                androidx.activity.b_2.q(th, new StringBuilder("Exception in getBaseBandApi: "),
                        "DataCollectorDefaultApi");
            }
            return "";
        }

        private static cn.jiguang.prefs.PrefEntry<Boolean> createConfigEntry(Context context) {
            // Both the constructor's read and enableConfigControl's write build the entry here, so
            // they always use the same key, made from the fixed prefix plus the context's suffix
            // from AccessValid.
            String key = "cn.jiguang.sdk.common.core_middle_common_" + AccessValid.getKeySuffix(context);
            return new cn.jiguang.prefs.PrefEntry<>(key, "load_config", false);
        }

        /**
         * 获取安卓id
         *
         * @return String
         */
        private static String fetchAndroidId() {
            // Same code 1001 as getAndroidId2, read through getDataWithFlag with the flag true;
            // used only while configControl is false.
            try {
                Logger.d("DataCollectorDefaultApi", "getAndroidIdApi");
                Object obj = getDataWithFlag(1001, true);
                if (obj instanceof String) {
                    return (String) obj;
                } else {
                    Logger.i("DataCollectorDefaultApi", "getAndroidIdApi() returned non-String object: " + obj);
                    return "";
                }
            } catch (Throwable th) {
                androidx.activity.b_2.q(th, new StringBuilder("Exception in getAndroidIdApi: "),
                        "DataCollectorDefaultApi");
            }
            return "";
        }

        /**
         * 获取屏幕分辨率
         *
         * @return String
         */
        private static String fetchResolution() {
            // Same code 1017 and the same "0*0" fallback as the outer getResolution, read through
            // getDataWithFlag with the flag true.
            try {
                Logger.d("DataCollectorDefaultApi", "getAndroidIdApi");
                Object obj = getDataWithFlag(1017, true);
                if (obj instanceof String) {
                    return (String) obj;
                } else {
                    Logger.i("DataCollectorDefaultApi", "getResolutioneApi() returned non-String object: " + obj);
                    return "0*0";
                }
            } catch (Throwable th) {
                androidx.activity.b_2.q(th, new StringBuilder("Exception in getResolutioneApi: "),
                        "DataCollectorDefaultApi");
            }
            return "0*0";
        }

        /**
         * 开启配置控制，并持久化该状态
         */
        public void enableConfigControl() {
            Logger.d("DataCollectorDefaultApi", "setConfigControl:" + this.configControl);
            // Once the flag is true, later calls return without writing again.
            if (configControl) {
                return;
            }
            // Persists true before updating the field, so if the write throws, configControl stays
            // false and a later call tries again. The exception is not caught here and reaches the
            // caller.
            cn.jiguang.prefs.PrefStore.write(context, new cn.jiguang.prefs.PrefEntry<?>[]{createConfigEntry(context).setValue(true)});
            configControl = true;
        }

        public boolean isConfigControl() {
            return configControl;
        }

        private DataCollectorApi(Context context) {
            this.context = context;
            // Loads the value enableConfigControl writes under the same entry, so a new process
            // starts on the path chosen earlier.
            configControl = cn.jiguang.prefs.PrefStore.read(context, createConfigEntry(context));
            Logger.d("DataCollectorDefaultApi", "isConfigControl:" + this.configControl);
        }

        public String getBaseBand3() {
            // With configControl set, the read goes through getBaseBand2 and plain getData;
            // otherwise it uses fetchBaseBand with the flag. Both paths return the empty string on
            // failure.
            if (configControl) {
                return JCommonHelper.getBaseBand2();
            }
            Logger.d("DataCollectorDefaultApi", "getBaseBandApi:" + this.configControl);
            return fetchBaseBand();
        }


        public String getAndroidId3() {
            // Switches between getAndroidId2 and fetchAndroidId on configControl; both return the
            // empty string on failure.
            if (configControl) {
                return JCommonHelper.getAndroidId2();
            }
            return fetchAndroidId();
        }

        public String getResolution() {
            // Switches between the outer getResolution and fetchResolution on configControl; both
            // return "0*0" on failure.
            if (configControl) {
                return JCommonHelper.getResolution();
            }
            Logger.d("DataCollectorDefaultApi", "getResolutioneApi:" + this.configControl);
            return fetchResolution();
        }
    }

}
