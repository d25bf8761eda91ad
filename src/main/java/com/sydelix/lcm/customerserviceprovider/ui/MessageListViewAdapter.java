/*
 * Shows a list of chat messages, giving each one a text row or an image row based on its content
 * type. For each position, getView builds a fresh row view for the message's chat type and wraps
 * it in a holder. The holder's constructor looks up the shared child views by resource name. Its
 * setupDatas then sets the status indicators and timestamp before handing the content to the
 * subclass through onSetDatas. Image rows load from the network, with the access token when one
 * exists, or from a local path for offline messages. Tapping a row's error icon passes its message
 * to the listener set through setResendMessageListener.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.dena.lcm.photopicker.utils.CustomGlideUrl;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean;
import com.sydelix.lcm.customerserviceprovider.net.VolleyManager;
import com.sydelix.lcm.customerserviceprovider.utils.DataUtils;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;

import java.util.List;

public class MessageListViewAdapter extends BaseAdapter {
    private static final String TAG = "MessageListViewAdapter";
    /**
     * Held by reference and swapped only by refreshData; getCount and getItem read it directly, so
     * it must be non-null from construction on.
     */
    private List<ChatBean.ChatListBean> mMessageList;
    private Context mContext;
    private ResendMessageListener messageListener;

    public MessageListViewAdapter(Context context, List<ChatBean.ChatListBean> messageList) {
        mMessageList = messageList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public ChatBean.ChatListBean getItem(int position) {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when rows before it are inserted or
        // removed.
        return position;
    }


    @Override
    public int getViewTypeCount() {
        //分别是：文字，图片
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Content type 0 maps to row type 0 (text), and every other value maps to 1 (image); for
        // example, content type 2 also gives 1.
        ChatBean.ChatListBean msg = getItem(position);
        int type = 0;
        if (msg.getContentType() != 0) {
            type = 1;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;
        final ChatBean.ChatListBean msg = getItem(position);
        int type = getItemViewType(position);
        // The chat type goes to the row view's constructor, which decides how it affects the row.
        int chatType = msg.getChatType();
        CSLog.d(TAG, "viewTye = " + type);
        switch (type) {
            case 0:
                // Each call creates a new row view and holder, and convertView is not reused, so
                // no holder is ever stored on a view.
                view = new ChatItemTextView(mContext, chatType);
                holder = new TextViewHolder(view);
                break;
            case 1:
                view = new ChatItemImageView(mContext, chatType);
                holder = new ImageViewHolder(view);
                break;
        }
        // getItemViewType only returns 0 or 1, so one of the switch branches has always assigned a
        // holder here.
        if (holder != null) {
            holder.setupDatas(msg);
        }
        return view;
    }

    public void refreshData(List<ChatBean.ChatListBean> data) {
        // A null or empty list keeps the current list, but notifyDataSetChanged still runs so that
        // visible rows rebind.
        if (data != null && data.size() != 0) {
            mMessageList = data;

        }
        this.notifyDataSetChanged();
    }


    /**
     * The error-icon click handler in setupDatas calls this listener directly, so it should be set
     * before rows are shown.
     */
    public void setResendMessageListener(ResendMessageListener listener ){
        messageListener = listener;
    }

    public interface ResendMessageListener {
        void onResendMessage(ChatBean.ChatListBean message);
    }

    /**
     * Every row layout must contain the timestamp, error, avatar and progress-bar ids, because
     * they are looked up by name through Res.
     */
    public abstract class ViewHolder {
        TextView timeStampView;
        ImageView errorView;
        ImageView avater;
        ProgressBar progressBar;


        public ViewHolder(View view) {
            timeStampView = (TextView) view.findViewById(Res.getId(mContext, "chat_tv_timestamp"));
            errorView = (ImageView) view.findViewById(Res.getId(mContext, "chat_iv_error"));
            avater = (ImageView) view.findViewById(Res.getId(mContext, "chat_iv_avater"));
            progressBar = (ProgressBar) view.findViewById(Res.getId(mContext, "chat_progressbar"));
        }

        /**
         * Each status helper shows at most one of the progress bar and the error icon.
         */
        void onMessageSuccess() {
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        }

        void onMessageError() {
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        void onMessageSending() {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        public void setupDatas(final ChatBean.ChatListBean message) {
            // status: 0 = success, 1 = sending, 2 = error
            switch (message.getStatus()) {
                case 0:
                {
                    onMessageSuccess();
                }
                break;
                case 1:
                    onMessageSending();
                    break;
                case 2:
                    onMessageError();
                    break;
            }
            //showtimeStamp
            if (!message.isShowTimeEnable()) {
                timeStampView.setVisibility(View.GONE);
            } else {
                timeStampView.setVisibility(View.VISIBLE);
                // Only runs when the message allows a timestamp; DataUtils turns the raw timestamp
                // into display text.
                timeStampView.setText(DataUtils.formateTime(mContext, message.getTimeStamp()));
            }

            //加载数据
            onSetDatas(message);

            //错误处理
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message captured is the one bound in this setupDatas call, so the
                    // listener gets the row's own message.
                    messageListener.onResendMessage(message);
                }
            });
        }

        /**
         * Called after the status and timestamp are set; subclasses fill in only their content
         * view.
         */
        protected abstract void onSetDatas(ChatBean.ChatListBean message);
    }

    public class ImageViewHolder extends ViewHolder {

        ThumbImageView imageView;

        ImageViewHolder(View view) {
            super(view);
            imageView = (ThumbImageView) view.findViewById(Res.getId(mContext, "chat_iv_image"));
        }

        @Override
        protected void onSetDatas(ChatBean.ChatListBean message) {
            VolleyManager instance = VolleyManager.getInstance(mContext);
            String token = instance.getAccessToken();
            GlideUrl url;
            // With a non-empty token, CustomGlideUrl carries it with the request; for example,
            // content "a.jpg" yields picUrlPrefix + "a.jpg" either way.
            if (token != null && token.length() > 0) {
                url = new CustomGlideUrl(LcmChatFragment.picUrlPrefix + message.getContent(), token);
            } else {
                url = new GlideUrl(LcmChatFragment.picUrlPrefix + message.getContent());
            }
            // Offline messages load from the stored local image path, and the URL built above goes
            // unused.
            if(!message.isOfflineMessage()){
                //不是离线消息的类型
                imageView.loadAsHttp(url);
            }else{
                imageView.loadAsPath(message.getImagePath());
            }
        }
    }

    public class TextViewHolder extends ViewHolder {
        TextView contentView;

        TextViewHolder(View view) {
            super(view);
            contentView = (TextView) view.findViewById(Res.getId(mContext, "chat_tv_content"));
        }

        @Override
        protected void onSetDatas(ChatBean.ChatListBean message) {
            // For text rows, the message content itself is the display text.
            contentView.setText(message.getContent());
        }
    }
}
