/*
 * Compound view that wraps a ListView and a SwipeRefreshLayout, both taken from a layout inflated
 * by name. Callers attach the adapter, the refresh listener and the spinner state through its
 * setters, which pass straight through to those two views. The getters give direct access to the
 * views themselves.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sydelix.lcm.customerserviceprovider.utils.Res;

public class MessageListView extends RelativeLayout {

    private static final String TAG = "MessageListView";
    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;
    private MessageListViewAdapter mAdapter;
    private Context mContext;

    public MessageListView(Context context) {
        // Every constructor leads into the three-argument one, passing null attrs and a style of 0
        // when these are not given.
        this(context, null);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(Res.getLayout(context, "chat_message_listview"), this);
        // Both ids must exist in the inflated layout. Otherwise the fields stay null and every
        // setter below throws NullPointerException.
        mListView = (ListView) this.findViewById(Res.getId(context, "chat_listview"));
        mRefreshLayout = (SwipeRefreshLayout) this.findViewById(Res.getId(context, "chat_swipe_layout"));
    }

    public ListView getListView() {
        return mListView;
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return mRefreshLayout;
    }

    public void setAdapter(MessageListViewAdapter adapter) {
        mAdapter = adapter;
        mListView.setAdapter(mAdapter);
    }

    public void setRefresh(boolean refresh) {
        // Passing true shows the refresh spinner and false hides it; neither value calls the
        // refresh listener.
        mRefreshLayout.setRefreshing(refresh);
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mRefreshLayout.setOnRefreshListener(listener);
    }

    public void setSelection(int item) {
        // Moves the list to the given position without smooth scrolling.
        mListView.setSelection(item);
    }
}
