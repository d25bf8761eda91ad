/*
 * Supplies area-code choices to a Spinner from a list of AreaBean given by the caller. The
 * collapsed spinner shows only the numeric code, placed in a CheckedTextView inside the spinner
 * layout passed to the constructor. Each drop-down row inflates a separate item layout and shows
 * both the display name and the code. View ids and the item layout are looked up by name through
 * SPResource, so those layouts must define the names used here.
 */
package com.sydelix.lcm.store.dena.auth.dena.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;

import java.util.List;

public class AreaAdapter extends ArrayAdapter<AreaBean> {
    private static String TAG = AreaAdapter.class.getSimpleName();
    private Context mContext;
    private int mSpinnerResource;
    /**
     * This is the list also passed to the superclass, and getCount and getItem read it directly,
     * so its size and order decide what the spinner offers.
     */
    private List<AreaBean> mAreaBeanList;
    /**
     * Resolves layout and view ids from their string names at run time instead of through compiled
     * resource constants.
     */
    private SPResource R;

    public AreaAdapter(Context context, int spinnerResource, List<AreaBean> areaBeanList) {
        super(context, spinnerResource, areaBeanList);
        mContext = context;
        mSpinnerResource = spinnerResource;
        mAreaBeanList = areaBeanList;
        R = SPResource.getInstance(mContext);
    }

    @Override
    public int getCount() {
        return mAreaBeanList.size();
    }

    @Override
    public AreaBean getItem(int position) {
        return mAreaBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids run from 0 to getCount() - 1 and follow the list
        // order.
        return position;
    }

    /**
     * Spinner选择好后显示选择的item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView keeps the layout it already has; only a missing one is inflated,
        // without a parent.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(mSpinnerResource, null);
        }
        CheckedTextView cTv = (CheckedTextView) convertView.findViewById(
                R.getId("dena_store_tw_auth_mobile_area_spinner_ctv"));
        // If the layout lacks the CheckedTextView id, the view is returned without its code text
        // instead of failing.
        if (cTv != null) {
            cTv.setText(String.valueOf(mAreaBeanList.get(position).getCode()));
        }
        return convertView;
    }

    /**
     * Spinner下拉的view显示
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use their own item layout, inflated against the parent but not attached
        // to it, so the parent's layout params apply.
        if (convertView == null) {
            int itemLayout = R.getLayoutForId("dena_store_tw_auth_mobile_area_item");
            convertView = LayoutInflater.from(mContext).inflate(itemLayout, parent, false);
        }
        TextView dispNameTv = (TextView) convertView.findViewById(
                R.getId("dena_store_tw_auth_mobile_area_disp"));
        TextView codeTv = (TextView) convertView.findViewById(
                R.getId("dena_store_tw_auth_mobile_area_code"));
        // Neither text view is null-checked, so the item layout must contain both ids or this line
        // throws.
        dispNameTv.setText(mAreaBeanList.get(position).getDispName());
        codeTv.setText(String.valueOf(mAreaBeanList.get(position).getCode()));
        return convertView;
    }
}
