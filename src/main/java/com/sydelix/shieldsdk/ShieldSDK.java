/*
 * Filters sensitive words out of game text through one shared instance. initFilter asks the server
 * whether filtering is on. Only when the switch is 1 does serverAsyncShield load a word list into
 * SensitiveWordUtil, either a downloaded file in app storage or a bundled asset, and then compare
 * the server's version and md5 with saved preferences to decide whether to fetch a new encrypted
 * list. filterShieldWords replaces matches with "*" on a worker thread and passes the result to
 * the handler, which calls the game's callback and, when the text changed, posts a record to the
 * server. initFilter must run first; until the switch arrives as 1, filtering returns the text
 * unchanged.
 */
package com.sydelix.shieldsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sydelix.lcm.http.HttpHelper;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.callback.FileCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.processor.OkHttpProcessor;
import com.sydelix.lcm.common.Utils;
import com.sydelix.shieldsdk.api.FilterApiCallback;
import com.sydelix.shieldsdk.api.InitApiCallback;
import com.sydelix.shieldsdk.utils.DesFileUtil;
import com.sydelix.shieldsdk.utils.FileUtil;
import com.sydelix.shieldsdk.utils.SensitiveWordUtil;
import com.sydelix.shieldsdk.utils.SharedPreferencesUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShieldSDK {
    private String TAG = "ShieldSDK";
    private Activity mActivity;
    /**
     * Set true only when the switch endpoint answers code 1000 with switch 1. Any other answer, or
     * an HTTP failure, leaves it false, and filterShieldWords then answers FILTER_FAILED with the
     * original text.
     */
    private Boolean switchFlag = false;
    private Map<String, String> appinfo = new HashMap<>();
    /**
     * Basic authorization header built in initFilter and reused by the version request; empty
     * before initFilter runs.
     */
    private HashMap<String, Object> mAuthorization = new HashMap<>();
    private static ShieldSDK shieldSDK = null;
    private FilterApiCallback mFilterApiCallback;
    /**
     * Created in serverAsyncShield, so it stays null while the switch is off. Handler case 0 and
     * downloadMaskWord use it only after a download that serverAsyncShield started.
     */
    private SharedPreferencesUtil sp_Helper;
    private String productId = "";
    private String storeType = "";
    private String filterResult = "";
    private String inputMessage;
    private String gameUserId;
    private String filename;
    private String mConsumerSecret;
    /**
     * Set when the version request succeeds: the downloaded encrypted list is "maskWord" in the
     * app files directory, and its decrypted copy is "maskWord_2".
     */
    private String encryptFile;
    private String decryptFile;
    private String HostConfig_DOMAIN = "https://filter-service.example";
    private InitApiCallback mApiCallback;

    /**解析出result，最后回调出去*/
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 arrives after a downloaded list has been processed. Message 1 carries the
            // Object array built in filterShieldWords.
            switch (msg.what) {
                case 0:
                    Log.i(TAG, "new maskWord md5:" + FileUtil.getMD5(encryptFile));
                    // Saves the encrypted file's md5 as newMd5. serverAsyncShield later compares
                    // this with the file's current md5, so a file changed or removed on disk
                    // triggers a new download.
                    sp_Helper.put("newMd5", FileUtil.getMD5(encryptFile));
                    break;
                case 1:

                    // Index order (original text, filtered text, callback) must match the array
                    // built in filterShieldWords.
                    Object[] filtered = (Object[]) msg.obj;
                    inputMessage = (String) filtered[0];
                    filterResult = (String) filtered[1];
                    mFilterApiCallback = (FilterApiCallback) filtered[2];
                    Log.i(TAG, "mFilterApiCallback:" + filterResult);
                    mFilterApiCallback.onFinish(FilterCode.FILTER_WORDS_SUCCESS, filterResult);

                    // When nothing was replaced, or replacement threw, the result equals the input
                    // and no record is sent.
                    if (!filterResult.equals(inputMessage)) {
                        //只有处理后的结果不同，才向网站发送记录
                        sendMessage_Server(inputMessage, filterResult);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    private ShieldSDK() {
    }

    /**
     * singleton,obtain an ShieldSDK instance.
     *
     * @return shieldSDK instance.
     */
    public static ShieldSDK getInstance() {
        // Locking on the class means the first caller creates the instance and every later call
        // returns that same object.
        synchronized (ShieldSDK.class) {
            if (shieldSDK == null) {
                shieldSDK = new ShieldSDK();
            }
            return shieldSDK;
        }
    }


    /**
     * @param Activity        mActivity
     * @param String          consumerKey
     * @param String          consumerSecret
     * @param InitApiCallback apiCallback
     *                        方法：初始化
     */
    public void initFilter(Activity mActivity, String consumerKey, String consumerSecret, final InitApiCallback apiCallback) {
        Log.i(TAG, "ShieldSDK.init");
        this.mActivity = mActivity;

        this.mConsumerSecret = consumerSecret;
        this.mApiCallback = apiCallback;

        // The HTTP helper needs its OkHttp processor before any request below is made.
        HttpHelper.obtain().init(new OkHttpProcessor());
        mAuthorization = getAuthorization(consumerKey, consumerSecret);//用于验证接口

        // Switch request. Its answer decides between failing the init callback and continuing to
        // serverAsyncShield.
        HttpHelper.obtain().get(HostConfig_DOMAIN + "/green/sdk/switch/v2", new HashMap(), mAuthorization, new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {

                Log.i(TAG, "switch_url:" + result.toString());

                try {
                    //解析{"code":"1000","data":"{\"switch\":1}","msg":null}
                    JSONObject mObject = new JSONObject(result);

                    // Calling toString on the value lets both a JSON number 1000 and the string
                    // "1000" match.
                    if (!mObject.get("code").toString().equals("1000"))//接口调用异常
                    {
                        switchFlag = false;
                        apiCallback.onFailure("switch code is not 1000");
                    } else {
                        // "data" holds JSON encoded as a string, so it is parsed a second time.
                        JSONObject dataObject = new JSONObject(mObject.get("data").toString());

                        if (!dataObject.get("switch").toString().equals("1")) {
                            switchFlag = false;

                            // A JSON null comes back as JSONObject.NULL, whose toString is "null",
                            // so the fixed text below is used in that case.
                            if (!mObject.get("msg").toString().equals("null")) {
                                apiCallback.onFailure(mObject.get("msg").toString());
                            } else {
                                apiCallback.onFailure("屏蔽词功能关闭，若要开启，请联系LCM组");
                            }
                        } else {
                            //switch=1，屏蔽词功能开启，开启后面流程

                            switchFlag = true;
                            // switchFlag is already true here, so filterShieldWords starts working
                            // before the word list has finished loading.
                            serverAsyncShield(consumerKey, consumerSecret, apiCallback);
                        }
                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing key ends here with only a log, so apiCallback
                    // gets neither onSuccess nor onFailure.
                    Log.e(TAG, "Exception:" + e.toString());
                }
            }

            @Override
            public void onFailure(HttpError error) {
                switchFlag = false;
                apiCallback.onFailure("switch_url HttpError" + error.toString());
            }
        });

    }

    /**
     * @param FilterApiCallback mFilterApiCallback
     * @param String            message
     *                          方法：过滤屏蔽词
     *                          获取回调的结果filterResult，最后回调给mFilterApiCallback.onFinish(FilterCode.FILTER_WORDS_SUCCESS, filterResult);
     */
    public void filterShieldWords(String message, FilterApiCallback mFilterApiCallback) {
        // Only the length is logged, 0 for null, not the text itself.
        Log.i(TAG, "filterShieldWords：" + (message == null ? 0 : message.length()));
        // For null or empty text nothing else happens and the callback is never called.
        if (!TextUtils.isEmpty(message)) {
            inputMessage = message;
            this.mFilterApiCallback = mFilterApiCallback;
            if (!switchFlag) {
                /**switch为0，直接返回给game结果*/
                filterResult = message;
                this.mFilterApiCallback.onFinish(FilterCode.FILTER_FAILED, filterResult);
            } else {
                new Thread() {
                    public void run() {
                        // Starts as the original text, so if replacement throws, the handler
                        // receives input equal to result and the server is not notified.
                        String result = message;
                        try {
                            //全角半角转换
                            result = SensitiveWordUtil.replaceSensitiveWords(FileUtil.fullAngle2HalfAngle(message), "*");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The callback travels inside the message, so each call's own callback
                        // receives its own result.
                        handler.obtainMessage(1, new Object[]{message, result, mFilterApiCallback}).sendToTarget();
                    }
                }.start();
            }

        } else {
            Log.i(TAG, "message is null,return");
        }
    }

    /**
     * 方法：获取Authorization
     */
    private HashMap<String, Object> getAuthorization(String appKey, String appSecret) {
        String mAuthorization = "";
        try {
            // Key and secret are each URL-encoded, joined with ":", and Base64-encoded; NO_WRAP
            // keeps the header on one line. For example, key "a b" and secret "x" become "a+b:x"
            // before encoding.
            mAuthorization = "Basic " + android.util.Base64.encodeToString(
                    (URLEncoder.encode(appKey, "UTF-8")
                            .concat(":")
                            .concat(URLEncoder.encode(appSecret,"UTF-8"))).getBytes(), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException:" + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.toString());
        }

        // If encoding threw, the map still holds "Authorization" mapped to the empty string.
        HashMap<String, Object> Authorization = new HashMap<>();
        Authorization.put("Authorization", mAuthorization);
        return Authorization;
    }

    /**
     * @param String gameUserId
     *               方法：游戏传过来的userId
     */
    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }

    /**
     * 方法：获取gameUserId
     */
    public String getGameUserId() {
        return gameUserId;
    }

    /**
     * 方法：请求下载
     */
    private void downloadMaskWord(final String maskWordUrl, final String encryptFile, final String decryptFile, final InitApiCallback apiCallback) {
        // Saves the download at the encryptFile path, which is the same "maskWord" file
        // serverAsyncShield checks on a later init.
        HttpHelper.obtain().download(maskWordUrl, encryptFile, new FileCallBack() {
            @Override
            public void onSuccess(File file) {
                Log.i(TAG, "downloadMaskWord onSuccess");
                //执行解密文件操作

                File encryptFileExists = new File(encryptFile);
                if (!encryptFileExists.exists()) {
                    Log.e(TAG, "downloadMaskWord_Success,encryptFile is not exist");
                    return;
                }

                // The consumer secret from initFilter serves as the decryption key.
                DesFileUtil.decryptFile(encryptFile, decryptFile, mConsumerSecret);
                Log.i(TAG, "downloadMaskWord end md5:" + FileUtil.getMD5(decryptFile));

                File decryptFileExists = new File(decryptFile);
                // The decrypted file's md5 must equal the "md5" value that serverAsyncShield saved
                // just before starting the download. On a mismatch the encrypted file is deleted,
                // so the next init loads the assets list and downloads again.
                if ((!decryptFileExists.exists()) || (!FileUtil.getMD5(decryptFile).equals(sp_Helper.get("md5", "").toString()))) {
                    Log.e(TAG, "downloadMaskWord_Success,decrypt_file is not exists or md5 is different");
                    encryptFileExists.delete();
                    return;
                }

                new Thread() {
                    public void run() {

                        try {
                            // Runs off the calling thread. The handler message below is sent even
                            // if this step throws.
                            FileUtil.specificSymbolMaskWord(mActivity, "maskWord_2", "maskWord");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The new list is not loaded into SensitiveWordUtil here. That happens on
                        // the next init, when serverAsyncShield finds the maskWord file.
                        handler.sendEmptyMessage(0);

                    }
                }.start();
            }

            @Override
            public void onFailure(HttpError error) {
                Log.e(TAG, "downloadMaskWord_Failure error:" + error.toString());
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onStart(long totalSize) {

            }
        });
    }

    /**
     * 方法：获取maskWord文件
     * 结果是屏蔽敏感词词库加载结果，存放在sensitiveWordMap中
     */
    private void intLocalShield(String orgin) {
        // "SD" reads "maskWord" from app storage; any other origin reads "shieldwords.txt". The
        // origin is also passed on to FileUtil.getFile.
        filename = "shieldwords.txt";
        if ("SD".equals(orgin)) {
            filename = "maskWord";
        }

        // Loading runs on its own thread, so init reports success before the map is filled, and
        // early filtering uses whatever the map holds at that point.
        new Thread() {
            public void run() {

                try {
                    Log.i(TAG, "intLocalShield orgin：" + orgin + "，filename：" + filename);
                    SensitiveWordUtil.init(FileUtil.getFile(mActivity, filename, orgin));
                    Log.i(TAG, "sensitiveWordMap-->size:" + SensitiveWordUtil.sensitiveWordMap.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 方法：从网站拉取服务端的屏蔽词more
     * shield_more_url
     */
    private void serverAsyncShield(String consumerKey, String consumerSecret, final InitApiCallback apiCallback) {
        sp_Helper = new SharedPreferencesUtil(mActivity, "shieldSDK_sp");

        // Version request. It uses the header built in initFilter, so it needs that call to have
        // run.
        HttpHelper.obtain().get(HostConfig_DOMAIN + "/green/text/version", new HashMap(), mAuthorization, new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {

                encryptFile = mActivity.getFilesDir() + File.separator + "maskWord";
                decryptFile = mActivity.getFilesDir() + File.separator + "maskWord_2";

                File maskWordFile = new File(mActivity.getFilesDir() + File.separator + "maskWord");
                // The list is loaded and success reported before the response is parsed, so the
                // callback fires even when a new download follows.
                if (maskWordFile.exists()) {
                    Log.i(TAG, "serverAsyncShield");
                    intLocalShield("SD");//本地文件加载敏感词
                    mApiCallback.onSuccess("ShieldSDK serverShield Success");
                } else {
                    Log.i(TAG, "localShield");
                    intLocalShield("ASSERTS");//assets中加载敏感词
                    mApiCallback.onSuccess("ShieldSDK localShield Success");
                }

                try {
                    //解析样例{"code":"1000","data":"{\"md5\":\"11223344\",\"maskWordUrl\":\"files.example\",\"version\":\"1.5.0\"}","msg":null}
                    JSONObject mObject = new JSONObject(result);

                    if (!mObject.get("code").toString().equals("1000"))//接口调用异常
                    {
                        Log.e(TAG, "ServerAsyncShield-->code:" + mObject.get("code").toString());
                    } else {
                        JSONObject dataObject = new JSONObject(mObject.get("data").toString());

                        /**先判断sp数据是否存在*/
                        if ((!sp_Helper.contain("version")) || (!sp_Helper.contain("md5")) || (!sp_Helper.contain("newMd5"))) {
                            Log.i(TAG, "sharedPreferences is not exist version or md5,newMd5");
                            // Saved before the download, because downloadMaskWord checks the
                            // decrypted md5 against this value.
                            sp_Helper.put("version", dataObject.get("version"));
                            sp_Helper.put("md5", dataObject.get("md5"));

                            Log.i(TAG, "downloadMaskWord start");
                            downloadMaskWord(dataObject.get("maskWordUrl").toString(), encryptFile, decryptFile, apiCallback);

                        } else {
                            /**md5和本地sp里面的预留字段of md5是否一样，不一样再下载setVersion、setMd5、 maskWord start*/
                            String localVersion = sp_Helper.get("version", "").toString();
                            String serverVersion = dataObject.get("version").toString();

                            // String comparison goes character by character. "1.4.0" against
                            // "1.5.0" stops at '4' versus '5' and gives a negative result, which
                            // triggers a download; equal versions give 0.
                            int compareVersion = localVersion.compareTo(serverVersion);//version对比
                            Log.i(TAG, "sharedPreferences-->localVersion:" + localVersion + "，serverVersion:" + serverVersion + "，compareVersion:" + compareVersion);

                            if (compareVersion < 0) {
                                /**version升高，需要更新*/

                                sp_Helper.put("version", dataObject.get("version"));
                                sp_Helper.put("md5", dataObject.get("md5"));

                                Log.i(TAG, "downloadMaskWord start");
                                downloadMaskWord(dataObject.get("maskWordUrl").toString(), encryptFile, decryptFile, apiCallback);

                            } else if ((!sp_Helper.get("md5", "").toString().equals(dataObject.get("md5"))) || (!sp_Helper.get("newMd5", "").toString().equals(FileUtil.getMD5(encryptFile)))) {

                                /**md5被更新了，需要更新md5及maskWord*/
                                sp_Helper.put("version", dataObject.get("version"));
                                sp_Helper.put("md5", dataObject.get("md5"));

                                Log.i(TAG, "downloadMaskWord start");
                                downloadMaskWord(dataObject.get("maskWordUrl").toString(), encryptFile, decryptFile, apiCallback);

                            } else {
                                // Everything matches, so the list already loaded from storage is
                                // kept.
                                Log.i(TAG, "new md5:" + FileUtil.getMD5(encryptFile));
                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpError error) {
                Log.e(TAG, "ServerAsyncTask-->onFailure" + error.toString());
                // If the version request fails, the bundled list is used and init still reports
                // success, with a message that names the HTTP error.
                intLocalShield("ASSERTS");//assets中加载敏感词
                apiCallback.onSuccess("Http request error!ShieldSDK localShield Success");
            }
        });
    }

    /**
     * @param String inputMessage
     * @param String filterResult
     *               方法：向网站发送记录
     */
    private void sendMessage_Server(String inputMessage, String filterResult) {
        // If the raw app info is empty, productId and storeType keep their previous values, which
        // start out as empty strings.
        if (!Utils.getAppInfoFromRaw(mActivity).equals("")) {
            appinfo = Utils.jsonString2HashMap(Utils.getAppInfoFromRaw(mActivity));
            if (!appinfo.containsKey("productId")) {
                productId = "";
            } else {
                productId = appinfo.get("productId").toString();
            }

            if (!appinfo.containsKey("storeType")) {
                storeType = "";
            } else {
                storeType = appinfo.get("storeType").toString();
            }
        }

        HashMap params = new HashMap<>();
        params.put("originalContent", inputMessage);//原始输入
        params.put("resultContent", filterResult);//处理后的结果
        // The value given to setGameUserId; it is null if that method was never called.
        params.put("gameId", ShieldSDK.getInstance().getGameUserId());//游戏用户id
        params.put("bundleId", mActivity.getPackageName());//包名
        params.put("deviceId", Utils.getAndroidId(mActivity));//设备唯一标识
        params.put("deviceType", "2");//终端类型，2: Android
        params.put("storeType", storeType);//渠道标识，默认：空
        params.put("productId", productId);//游戏id，默认:空

        Log.i(TAG, "record_url params：" + params.toString());
        // Posted without the Authorization map. Either outcome is only logged and does not reach
        // the game.
        HttpHelper.obtain().post(HostConfig_DOMAIN + "/green/log/record", params, new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "record_url onSuccess result：" + result.toString());

            }

            @Override
            public void onFailure(HttpError error) {
                Log.i(TAG, "record_url onFailure error：" + error.toString());
            }
        });
    }
}
