/*
 * Binds a list of IdBean entries to list rows, each showing the entry's getLid value as text and
 * an icon that is visible only when the entry's status is nonzero. Layout and view ids are looked
 * up by name at run time through SPResource, and each inflated row keeps its ViewHolder in the
 * view tag so those lookups run once per row view.
 */
package com.sydelix.lcm.sdk.tools;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.sdk.user.IdBean;

import java.util.List;

public class LCMToolsSwitchUserAdapter extends BaseAdapter {

    private List<IdBean> mIdBeanList;
    private LayoutInflater mLayoutInflater;
    /**
     * Resolves layout and view names to numeric ids at run time for the inflate and findViewById
     * calls below.
     */
    private SPResource R;
    private Activity mActivity;

    public LCMToolsSwitchUserAdapter(Activity activity, List<IdBean> idBeanList) {
        mActivity = activity;
        // The caller's list is stored by reference, so later changes to it appear on the next
        // getView.
        mIdBeanList = idBeanList;
        R = SPResource.getInstance(mActivity);
        mLayoutInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public int getCount() {
        return mIdBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return mIdBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an entry when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled row already carries its ViewHolder in the tag, so only a fresh inflation pays
        // for the three id lookups.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.getLayoutForId("lcm_tool_item_listview"), parent, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.tv.setText(String.valueOf(mIdBeanList.get(position).getLid()));

        boolean showSelected = mIdBeanList.get(position).getStatus() != 0;
        // Both branches set visibility because a recycled row may still show the icon from an
        // earlier entry; a row reused from a status 1 entry for a status 0 entry becomes
        // INVISIBLE, which keeps the icon's space in the layout.
        if (!showSelected) {
            vh.iv.setVisibility(View.INVISIBLE);
        } else {
            vh.iv.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public class ViewHolder {
        public View root;
        public TextView tv;
        public ImageView iv;

        public ViewHolder(View convertView) {
            root = convertView.findViewById(R.getId("item_lcm_tool_listview_root"));
            tv = (TextView) convertView.findViewById(R.getId("item_lcm_tool_listview_tv"));
            iv = (ImageView) convertView.findViewById(R.getId("item_lcm_tool_listview_iv"));
        }
    }

}
