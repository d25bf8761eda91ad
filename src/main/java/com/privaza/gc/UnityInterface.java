/*
 * Sends notifications from Java to the Unity game by calling the SendNotification method on the
 * scene object named "App" with a JSON string. That string is built by hand, built with JSONObject
 * or passed in ready-made. showDialog also shows a simple two-button test dialog on the UI thread.
 */
package com.privaza.gc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityInterface {

    private static String TAG = "UnityInterface";
    private static String MAIN_STATIC_OBJECT_NAME = "App";

    private static void Call(String function, String jsonparameterObject){
        // UnitySendMessage delivers the string to the named object's method, so an object with
        // that name must exist in the loaded scene to receive it.
        UnityPlayer.UnitySendMessage(MAIN_STATIC_OBJECT_NAME, function, jsonparameterObject);
    }

    public static void SendNotification(String message)
    {
        // message is inserted without escaping, so it must hold no quotes or backslashes;
        // "SDKPGSLoginSuccess" yields {"message":"SDKPGSLoginSuccess"}.
        String json = String.format("{\"message\":\"%s\"}", message);
        Call("SendNotification", json);
    }

    public static void SendNotification(String message, String arg0)
    {
        try {
            // JSONObject escapes the values, so any text still produces valid JSON.
            JSONObject json = new JSONObject();
            json.put("message", message);
            json.put("arg0", arg0);

            Call("SendNotification", json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "SendNotification error, json has wrong format, please check", e);
        }
    }

    public static void SendNotification(String message, String arg0, String arg1)
    {
        try {
            JSONObject json = new JSONObject();
            json.put("message", message);
            json.put("arg0", arg0);
            json.put("arg1", arg1);

            Call("SendNotification", json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "SendNotification error, json has wrong format, please check", e);
        }
    }

    public static void SendNotificationJson(String jsonString) {
        // The string is forwarded unchanged and must already be the JSON the receiving method
        // expects.
        Call("SendNotification", jsonString);
    }


    public static void showDialog() {
        // Android dialogs must be built on the UI thread, and the caller may be on Unity's own
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                //Builder类的使用
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                //设置标题
                builder.setTitle("测试");
                //设置文字文字的信息
                builder.setMessage("这个是弹出框");
                //设置积极的按钮
                //第一个参数button的名字
                //第二个参数：给积极/消极/中间的按钮设置事件
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Confirms the positive button with a short toast; the dialog closes after
                        // the click.
                        Toast.makeText(UnityPlayer.currentActivity,
                                "show dialog",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                //设置消极的按钮
                builder.setNegativeButton("取消", null);
                //创建一个Dialog对话框
                AlertDialog dialog = builder.create();
                //显示出来
                dialog.show();
            }
        });

    }
}
