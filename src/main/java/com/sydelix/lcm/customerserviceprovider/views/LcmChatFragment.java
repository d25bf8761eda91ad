/*
 * Runs a customer-service chat screen against HTTP endpoints under the domain plus "/cs". It pages
 * older history in through fetchBefore and, while resumed, polls every ten seconds for newer
 * messages through fetchAfter. It also sends text and image messages. Every message lives in
 * mMsgBeanList, the same list the adapter draws, and each change ends with refreshData, usually
 * after findShowTimeItem and often followed by scrollToBottom. An outgoing message is first
 * appended as an offline placeholder with status 1. On success it takes the server's id, content
 * and timestamp; on failure it gets status 2, and the adapter's resend callback starts the send
 * again.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean.ChatListBean;
import com.sydelix.lcm.customerserviceprovider.compressor.Compressor;
import com.sydelix.lcm.customerserviceprovider.net.VolleyManager;
import com.sydelix.lcm.customerserviceprovider.ui.MessageListView;
import com.sydelix.lcm.customerserviceprovider.ui.MessageListViewAdapter;
import com.sydelix.lcm.customerserviceprovider.utils.DataUtils;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.utils.ScreenUtils;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * newInstance puts the domain in the arguments bundle, and onViewCreated reads it back from there
 * rather than from a constructor parameter.
 */
@SuppressLint("ValidFragment")
public class LcmChatFragment extends LcmCustomeFragment {

    private static final String TAG = "LcmChatFragment";
    private static final int IMAGE_REQUEST_CODE = 111;
    /**
     * Static, so every instance shares it; onViewCreated overwrites it with the domain plus
     * "/cs/picDownload?imageKey=", and the last view created wins.
     */
    public static String picUrlPrefix;

    /**
     * Inflated once and reused for every later onCreateView, so the view hierarchy and its widgets
     * outlive a single view lifecycle of the fragment.
     */
    private volatile View self;

    private MessageListView mListView;
    private MessageListViewAdapter mListAdapter;
    private TextView sendTv;
    private EditText contentEditText;
    private ImageView sendImage;
    private String domain;

    /**
     * Exists only between onResume and onPause; a cancelled Timer cannot schedule again, which is
     * why onPause also sets it to null.
     */
    private Timer timer;

    /**
     * millisecond
     */
    private final long FETCH_PERIOD = 1000 * 10;

    /**
     * fetch history message number.
     */
    private final int FETCH_NUMBER = -10;
    /**
     * Kept oldest first: history pages are inserted at index 0, while polled and sent messages go
     * on the end; the adapter is given this same list object.
     */
    private List<ChatListBean> mMsgBeanList = new ArrayList<>();
    /**
     * 消息展示的时间间隔
     */
    public static final int SHOW_TIME_INTERVAL = 10 * 60;
    /**
     * Only the first non-empty history page scrolls to the bottom; later pull-to-refresh pages
     * leave the scroll position alone.
     */
    private boolean isFirstLoad = true;
    /**
     * Bound to the looper of the thread that constructs the fragment; used both for the polling
     * work posted from the timer thread and for the delayed scroll.
     */
    private Handler mHandler = new Handler();

    /**
     * These four are zero until onViewCreated fills them from ScreenUtils, and they are static, so
     * the last created view sets them for all readers.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int imageMaxSize = 0;
    public static int imageMinSize = 0;

    /**
     * The domain becomes the base of every request URL built later, such as the domain plus
     * "/cs/list?..." for polling.
     */
    public static LcmChatFragment newInstance(String domain) {
        LcmChatFragment fragment = new LcmChatFragment();
        // Supply the domain as an argument.
        Bundle args = new Bundle();
        args.putString("domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only on the first call; later calls return the cached view.
        if (self == null) {
            self = inflater.inflate(Res.getLayout(getCurrentActivity(), "lcm_fragment_chat"), null);
        }
        // A reused view may still be attached to its old container, and adding a view that already
        // has a parent throws IllegalStateException, so it is detached first.
        if (self.getParent() != null) {
            ((ViewGroup) self.getParent()).removeView(self);
        }
        return self;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops whenever the fragment is paused, so no fetchAfter request starts while it
        // is in the background.
        if(timer!=null){
            timer.cancel();// cancel timer
            timer = null;
        }
        // The pause is passed on to the provider's optional lifecycle listener; both the provider
        // and the listener are null-checked.
        if(CustomerServiceProvider.getInstance(getCurrentActivity())!=null && CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener()!=null){
            CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener().onPause(getCurrentActivity());
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        if(timer==null){
            // A fresh daemon Timer is made on each resume, because onPause cancelled and dropped
            // the previous one.
            timer = new Timer(true);// true means daemon
        }

        // The first poll runs 10000 ms after resume and then every 10000 ms, since FETCH_PERIOD is
        // 1000 * 10.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's own thread, not the UI thread, so the list is read on
                // the UI thread, where it is also changed.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int lastPosition = getLastPosition();
                        CSLog.d(TAG, "timer::: lastPosition = " + lastPosition);
                        // The position is the id of the newest message the server has confirmed,
                        // or Integer.MAX_VALUE when there is none.
                        fetchAfter(lastPosition);
                    }
                });
            }
        }, FETCH_PERIOD, FETCH_PERIOD);// delay period

        if(CustomerServiceProvider.getInstance(getCurrentActivity())!=null && CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener()!=null){
            CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener().onResume(getCurrentActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            this.domain = getArguments().getString("domain");
            CSLog.d(TAG, "arguments domain:" + getArguments().getString("domain"));
            // The static field is assigned through the instance, so one fragment's domain reaches
            // every reader of picUrlPrefix.
            this.picUrlPrefix = this.domain + "/cs" + "/picDownload?imageKey=";
        }
        getCurrentActivity().setTitle(Res.getString(getCurrentActivity(), "customer_service"));
        screenWidth = ScreenUtils.getInstance(getCurrentActivity()).getScreenWidth();
        screenHeight = ScreenUtils.getInstance(getCurrentActivity()).getScreenHeight();
        imageMaxSize = ScreenUtils.getInstance(getCurrentActivity()).getMaxSize();
        imageMinSize = ScreenUtils.getInstance(getCurrentActivity()).getMinSize();
        // The order matters: initView finds mListView, which initAdapter needs, and initListener
        // attaches the resend listener to the adapter just made. initData runs last because its
        // request touches both.
        initView();
        initAdapter();
        initListener();
        initData();
    }

    /**
     * 向后加载
     */
    private void fetchAfter(long position) {
        CSLog.d(TAG, "fetchAfter --- ");
        // A positive offset asks for messages after the position, where fetchBefore sends a
        // negative one; for position 57 the query is "?position=57&offset=2147483647".
        String params = "?position=" + position + "&offset=" + Integer.MAX_VALUE;
        String url = domain + "/cs" + "/list" + params;
        CSLog.d(TAG, "api: " + url);
        LCMJsonObjectRequest jsonObjectRequest = new LCMJsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @TargetApi(Build.VERSION_CODES.FROYO)
                    @Override
                    public void onResponse(JSONObject response) {
                        CSLog.d(TAG, "fetchAfter:: response= " + response.toString());
                        ChatBean chatBean = new Gson().fromJson(response.toString(), ChatBean.class);
                        // An empty or missing chat list leaves the local list and the screen
                        // untouched.
                        if (chatBean.getChatList() == null || chatBean.getChatList().size() == 0) {
                            return;
                        }
                        //去重
                        List<ChatListBean> normalList = new ArrayList<>(chatBean.getChatList());
                        // Any local entry whose id matches an incoming one is removed, and then
                        // the whole batch is appended. For example, local ids [5,6,7] and incoming
                        // ids [7,8] become [5,6] and then [5,6,7,8].
                        for(int i = 0; i<normalList.size();i++) {
                            int serverId = normalList.get(i).getId();
                            for(Iterator<ChatListBean> it = mMsgBeanList.iterator();it.hasNext();) {
                                int clientId = it.next().getId();
                                if(serverId == clientId)
                                    it.remove();
                            }
                        }

                        mMsgBeanList.addAll(normalList);

                        // Appended messages change the gaps between neighbours, so the time flags
                        // are worked out again over the whole list.
                        findShowTimeItem();
                        mListAdapter.refreshData(mMsgBeanList);
                        scrollToBottom();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CSLog.e(TAG, error.toString());
            }
        });
        VolleyManager.getInstance(getCurrentActivity()).onRunHttp(jsonObjectRequest);
    }

    /**
     * load history data.
     */
    private void fetchBefore(long position) {
        CSLog.d(TAG, "fetchBefore ");
        // 参数解释：position值+查询方向(暂时只加载Before，所以都是负数)+上次分页加载截止的那条消息id
        String params = "?position=" + position + "&offset=" + FETCH_NUMBER;
        String url = domain + "/cs" + "/list" + params;
        CSLog.d(TAG, "api: " + url);
        // The refresh indicator is turned on before the request and turned off in both the
        // response and the error path.
        mListView.setRefresh(true);
        LCMJsonObjectRequest jsonObjectRequest = new LCMJsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mListView.setRefresh(false);
                        CSLog.d(TAG, "fetchBefore:: response= " + response.toString());
                        String fresponse = response.toString();
                        ChatBean chatBean = new Gson().fromJson(fresponse, ChatBean.class);
                        if (chatBean.getChatList() == null || chatBean.getChatList().size() == 0) {
                            return;
                        }

                        // The page goes in front of the oldest loaded message, which keeps the
                        // list oldest first.
                        mMsgBeanList.addAll(0, chatBean.getChatList());
                        findShowTimeItem();
                        mListAdapter.refreshData(mMsgBeanList);
                        // Only the first page that actually has messages scrolls down and clears
                        // the flag; an empty first response leaves the flag set.
                        if (isFirstLoad) {
                            scrollToBottom();
                            isFirstLoad = false;
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mListView.setRefresh(false);
            }
        });
        VolleyManager.getInstance(getCurrentActivity()).onRunHttp(jsonObjectRequest);
    }

    /**
     * 该方法为找出应该显示时间的item
     * 先计算出最开始一条聊天记录的时间，然后获得后面每挑与上一条时间差值小于SHOW_TIME_INTERVAL的项目，并设置该项不显示时间
     */
    private void findShowTimeItem() {
        // Worked example with SHOW_TIME_INTERVAL = 600 and timestamps 1000, 1500, 2200: 1000 shows
        // its time as the first item, 1500 (gap 500, which is 600 or less) hides it, and 2200 (gap
        // 700) shows it.
        synchronized (this) {
            int datasNumber = mMsgBeanList.size();
            if (datasNumber == 0) {
                return;
            }
            mMsgBeanList.get(0).setShowTimeEnable(true);
            if (datasNumber == 1) {
                return;
            }

            for (int i = 1; i < datasNumber; i++) {
                boolean shouldTime = mMsgBeanList.get(i).getTimeStamp() - mMsgBeanList.get(i - 1).getTimeStamp() <= SHOW_TIME_INTERVAL;
                if (shouldTime) {
                    mMsgBeanList.get(i).setShowTimeEnable(false);
                } else {
                    mMsgBeanList.get(i).setShowTimeEnable(true);
                }
            }
        }
    }

    /**
     * 调用完findShowTimeItem， 已经计算出显示时间，调用本函数可获取下次轮询的position ::需要过滤掉发送失败的消息
     */
    private int getLastPosition() {
        // Scans from the end of the list for the newest message that is not offline and returns
        // its id, so pending or failed sends are skipped. For ids [10, 11, placeholder] it returns
        // 11. If the list is empty or every item is offline, it returns Integer.MAX_VALUE.
        synchronized (this) {
            if (mMsgBeanList != null) {
                int position = Integer.MAX_VALUE;
                int size = mMsgBeanList.size();
                if (size == 0) {
                    CSLog.d(TAG, "lastPosition #{final} : getLastPosition == " + position);
                    return position;
                }
                for (int i = 0; i < size; i++) {
                    boolean isOffLine = mMsgBeanList.get(size - i - 1).isOfflineMessage();
                    int id = mMsgBeanList.get(size - i - 1).getId();
                    CSLog.d(TAG, "lastPosition ====position="+i+" ;;  ;#{for中}; isOffLine== " + isOffLine);
                    CSLog.d(TAG, "lastPosition ====position="+i+" ;;  ;#{for中}; id== " + id);
                    if (!isOffLine) {
                        return id;
                    }
                }
            }
            CSLog.d(TAG, "lastPosition #{final} : getLastPosition == " + Integer.MAX_VALUE);
            return Integer.MAX_VALUE;
        }
    }


    private void initAdapter() {
        // The adapter gets the same list object this class changes; refreshData is still called
        // after each change.
        mListAdapter = new MessageListViewAdapter(mCurrentActivity, mMsgBeanList);
        mListView.setAdapter(mListAdapter);
    }

    private void initData() {
        // A kept list already holds the newest history, and the poll loads anything after it.
        if (!mMsgBeanList.isEmpty()) {
            return;
        }
        CSLog.d(TAG, "fetchBefore preExecute");
        // Long.MAX_VALUE as the position, with the negative offset, requests the newest page of
        // history.
        fetchBefore(Long.MAX_VALUE);
        CSLog.d(TAG, "fetchBefore executed");
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        mListView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With nothing loaded there is no oldest id to page from, so the spinner is
                // stopped and no request is made.
                if (mMsgBeanList == null || mMsgBeanList.size() <= 0) {
                    CSLog.e(TAG, "no position.");
                    mListView.setRefresh(false);
                    return;
                }
                // The first item is the oldest, so its id marks where the next older page ends.
                int position = mMsgBeanList.get(0).getId();
                fetchBefore(position);
            }
        });

        mListAdapter.setResendMessageListener(new MessageListViewAdapter.ResendMessageListener() {
            @Override
            public void onResendMessage(ChatListBean chatListBean) {
                // Content type 0 is text, as set in sendTextMessage; any other type is resent as
                // an image.
                if (chatListBean.getContentType() != 0) {
                    resendImageMessage(chatListBean);
                } else {
                    resendTextMessage(chatListBean);
                }
            }
        });

        //隐藏键盘
        mListView.getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputMethod();
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // clicks after the keyboard is hidden.
                return false;
            }
        });

    }

    private void initView() {
        // getView() returns the cached self view here, because onViewCreated runs after
        // onCreateView has returned it.
        mListView = (MessageListView) getView().findViewById(Res.getId(getCurrentActivity(), "chat_msg_list"));
        contentEditText = (EditText) getView().findViewById(Res.getId(getCurrentActivity(), "content"));
        sendTv = (TextView) getView().findViewById(Res.getId(getCurrentActivity(), "send"));
        sendImage = (ImageView) getView().findViewById(Res.getId(getCurrentActivity(), "send_image"));
        sendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentEditText.getText().toString();
                // Trimming rejects text made only of spaces or line breaks.
                if (TextUtils.isEmpty(content.trim())) {
                    Toast.makeText(getCurrentActivity(), Res.getString(getCurrentActivity(), "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(getCurrentActivity(), Res.getString(getCurrentActivity(), "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();
                    return;
                }
                String replace = content.replaceAll("\\n", "");
                if (TextUtils.isEmpty(replace)) {
                    Toast.makeText(getCurrentActivity(), Res.getString(getCurrentActivity(), "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The untrimmed text is sent, and the field is cleared right away without waiting
                // for the request.
                sendTextMessage(content);
                contentEditText.setText("");
            }
        });
        sendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImagePicker();
            }
        });
    }

    private void startImagePicker() {
        try {
            // The picker activity is found by name at run time. If the class is absent, the
            // ClassNotFoundException is caught and logged, and no screen opens.
            Class myElementclass = Class.forName("com.dena.lcm.photopicker.activity.PhotoPickerActivity");
            Intent intent = new Intent(getCurrentActivity(), myElementclass);
            startActivityForResult(intent, IMAGE_REQUEST_CODE);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            CSLog.d(TAG, "PhotoPickerActivity is not found , may the moudle not compile or the photopicker.jar");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the chosen file as the "imagePath" extra; no result data means
        // nothing is sent.
        if (IMAGE_REQUEST_CODE == requestCode) {
            if (data != null) {
                String imagePath = data.getStringExtra("imagePath");
                if (imagePath != null) {
                    compressImage(imagePath);
                }else{
                    Toast.makeText(getCurrentActivity(), "ImagePath is null", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void compressImage(final String imagePath) {
        // Compression does file work, so it runs on a new thread; the send always goes back to the
        // UI thread, where the list and adapter are changed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File compressedImageFile = null;
                try {
                    compressedImageFile = new Compressor(getCurrentActivity()).compressToFile(new File(imagePath));
                    final File finalCompressedImageFile = compressedImageFile;
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendImageMessage(finalCompressedImageFile.getAbsolutePath());
                        }
                    });
                } catch (IOException e) {
                    // 失败 直接用原文件
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendImageMessage(imagePath);
                        }
                    });
                }
            }
        }).start();
    }

    private void sendImageMessage(String imagePath) {
        ChatListBean chatListBean = new ChatListBean();
        // Placeholder values: content type 1 marks an image for resend, status 1 is pending, and
        // offline keeps getLastPosition from polling from its id.
        chatListBean.setChatType(0);
        chatListBean.setContentType(1);
        chatListBean.setStatus(1);
        chatListBean.setTimeStamp(DataUtils.getCurrentTime());
        chatListBean.setImagePath(imagePath);
        chatListBean.setOfflineMessage(true);
        chatListBean.setShowTimeEnable(false);
        mMsgBeanList.add(chatListBean);
        mListAdapter.refreshData(mMsgBeanList);
        scrollToBottom();
        doSendImageMessage(imagePath, chatListBean);
    }

    private void doSendImageMessage(String imagePath, final ChatListBean chatListBean) {
        CSLog.d(TAG, "doSendImageMessage imagepath= " + imagePath);
        String url = domain + "/cs" + "/picUpload";
        // The upload's string response is parsed in onSendMessageSuccess as a ChatBean, the same
        // shape as the text reply.
        VolleyManager.getInstance(getCurrentActivity()).uploadImage(url, imagePath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onSendMessageSuccess(response, chatListBean);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onSendMessageError(error.toString(), chatListBean);
            }
        });
    }

    private void sendTextMessage(String content) {
        ChatListBean chatListBean = new ChatListBean();
        // Same placeholder as for images except for content type 0, which sends a failed copy down
        // the text resend path.
        chatListBean.setChatType(0);
        chatListBean.setContent(content);
        chatListBean.setContentType(0);
        chatListBean.setStatus(1);
        chatListBean.setTimeStamp(DataUtils.getCurrentTime());
        chatListBean.setOfflineMessage(true);
        chatListBean.setShowTimeEnable(false);
        mMsgBeanList.add(chatListBean);
        mListAdapter.refreshData(mMsgBeanList);
        scrollToBottom();
        doSendTextMessage(content, chatListBean);
    }

    private void doSendTextMessage(String content, final ChatListBean chatListBean) {
        CSLog.d(TAG, "doSendTextMessage txt= " + content);
        String url = domain + "/cs" + "/ask";
        Map<String, String> params = new HashMap<>();
        params.put("content", content);
        // The request body is a JSON object with a single "content" field.
        JSONObject jsonObject = new JSONObject(params);
        LCMJsonObjectRequest jsonObjectRequest = new LCMJsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @TargetApi(Build.VERSION_CODES.FROYO)
                    @Override
                    public void onResponse(JSONObject response) {
                        onSendMessageSuccess(response.toString(), chatListBean);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onSendMessageError(error.toString(), chatListBean);
            }
        });
        VolleyManager.getInstance(getCurrentActivity()).onRunHttp(jsonObjectRequest);
    }

    private void onSendMessageError(String error, ChatListBean chatListBean) {
        CSLog.d(TAG, "onSendMessageError: error=" + error);
        // Status 2 marks the placeholder as failed; it stays offline, so polling still skips it.
        mMsgBeanList.get(mMsgBeanList.indexOf(chatListBean)).setStatus(2);
        mListAdapter.refreshData(mMsgBeanList);
    }

    private void onSendMessageSuccess(String string, ChatListBean chatListBean) {
        CSLog.d(TAG, "onSendMessageSuccess: result=" + string);
        // update temp Item msg
        ChatBean chatBean = new Gson().fromJson(string, ChatBean.class);
        // An empty reply leaves the placeholder pending at status 1 and offline.
        if (chatBean.getChatList() == null || chatBean.getChatList().size() == 0) {
            return;
        }
        ChatListBean chatListBean2 = chatBean.getChatList().get(0);
        // A poll may already have added this message, so that copy is dropped.
        for (Iterator<ChatListBean> it = mMsgBeanList.iterator(); it.hasNext();) {
            ChatListBean other = it.next();
            // Entries are matched by identity against the placeholder, so the placeholder itself
            // is never removed. For example, if a poll already appended server id 42, that copy
            // goes and the placeholder becomes id 42.
            if (other != chatListBean && other.getId() == chatListBean2.getId()) {
                it.remove();
            }
        }
        // find temp Item
        int position = mMsgBeanList.indexOf(chatListBean);
        mMsgBeanList.get(position).setId(chatListBean2.getId());
        mMsgBeanList.get(position).setContent(chatListBean2.getContent());
        mMsgBeanList.get(position).setTimeStamp(chatListBean2.getTimeStamp());
        mMsgBeanList.get(position).setStatus(0);
        // Clearing offline lets getLastPosition use this id, so the next poll starts after the
        // sent message.
        mMsgBeanList.get(position).setOfflineMessage(false);
        findShowTimeItem();
        mListAdapter.refreshData(mMsgBeanList);
        scrollToBottom();
    }

    private void scrollToBottom() {
        if (mMsgBeanList.size() > 0) {
            // The delayed call reads the size again when it runs, so it targets whatever is last
            // by then.
            mListView.setSelection(mMsgBeanList.size() - 1);
            // set the selection again after a short delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(mMsgBeanList.size() - 1);
                }
            }, 500);
        }
    }

    private void resendTextMessage(final ChatListBean chatListBean) {
        int position = mMsgBeanList.indexOf(chatListBean);
        // The failed item is reset to pending and offline, and the same object is sent again so
        // that success or failure updates it in place.
        mMsgBeanList.get(position).setStatus(1);
        mMsgBeanList.get(position).setOfflineMessage(true);
        mMsgBeanList.get(position).setShowTimeEnable(false);
        mListAdapter.refreshData(mMsgBeanList);
        doSendTextMessage(chatListBean.getContent(), chatListBean);
    }

    private void resendImageMessage(final ChatListBean chatListBean) {
        // Retries the upload from the stored path, which is the compressed file or the original if
        // compression failed.
        int position = mMsgBeanList.indexOf(chatListBean);
        mMsgBeanList.get(position).setStatus(1);
        mMsgBeanList.get(position).setOfflineMessage(true);
        mMsgBeanList.get(position).setShowTimeEnable(false);
        mListAdapter.refreshData(mMsgBeanList);
        doSendImageMessage(chatListBean.getImagePath(), chatListBean);
    }

    private void hideInputMethod() {
        Activity activity = getCurrentActivity();
        // Nothing is done when no view has focus or the focused view has no window token, because
        // hiding needs that token.
        if (activity.getCurrentFocus() == null) {
            return;
        }
        if (activity.getCurrentFocus().getWindowToken() == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly forced it to show.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
