/*
 * Chat row for one image message: a viewType of 0 inflates the send-side layout, and any other
 * value inflates the receive-side layout. The type is kept so getChatType can report it.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.utils.Res;

public class ChatItemImageView extends LinearLayout {

    private static final String TAG = "ChatItemImageView";
    private int chatType = 0;

    public ChatItemImageView(Context context) {
        // Defaults to viewType 0, which gives the send layout.
        this(context, 0);
    }

    public ChatItemImageView(Context context, int viewType) {
        super(context);
        chatType = viewType;
        CSLog.d(TAG, "LCM：  viewType=" + viewType);
        if (viewType != 0) {
            CSLog.d(TAG, "LCM： chat_item_receive_image_message 0000");
            // Layouts are looked up by name at runtime through Res and attached as children of
            // this LinearLayout.
            LayoutInflater.from(context).inflate(Res.getLayout(context,"chat_item_receive_image_message"), this);
        } else {
            CSLog.d(TAG, "LCM：  chat_item_send_image_message   11111" );
            LayoutInflater.from(context).inflate(Res.getLayout(context,"chat_item_send_image_message"), this);
        }
    }

    public int getChatType() {
        return chatType;
    }
}
