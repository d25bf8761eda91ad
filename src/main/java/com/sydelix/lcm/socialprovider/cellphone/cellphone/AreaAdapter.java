/*
 * Binds a list of AreaBean entries to a spinner. The closed spinner shows only the numeric area
 * code, and each drop-down row shows the entry's display name beside its code. Layouts and view
 * ids are looked up by name through the shared SPResource instance held in R.
 */
package com.sydelix.lcm.socialprovider.cellphone.cellphone;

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
    private Context mContext = null;
    private int mSpinnerResource = 0;
    private List<AreaBean> mAreaBeanList = null;
    private SPResource R = null;

    /**
     * 建構子.
     */
    public AreaAdapter(Context context, int spinnerResource, List<AreaBean> areaBeanList) {
        super(context, spinnerResource, areaBeanList);
        mContext = context;
        mSpinnerResource = spinnerResource;
        mAreaBeanList = areaBeanList;
        R = SPResource.getInstance(mContext);
    }

    /**
     * The count is read from the stored list reference on each call, so changes made to that list
     * show up on the next call.
     */
    @Override
    public int getCount() {
        return mAreaBeanList.size();
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is; only a new row is inflated, with the parent given for
        // its layout params but not attached, because the spinner adds the row itself.
        if (view == null) {
            int layoutId = R.getLayoutForId("social_provider_cellphone_area_item");
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(layoutId, viewGroup, false);
        }

        TextView cellphoneAreaDispTV = (TextView) view.findViewById(R.getId("social_provider_cellphone_area_disp"));
        TextView cellphoneAreaCodeTV = (TextView) view.findViewById(R.getId("social_provider_cellphone_area_code"));

        cellphoneAreaDispTV.setText(mAreaBeanList.get(position).getDispName());
        // The code is turned into a String because setText(int) would treat the number as a string
        // resource id.
        cellphoneAreaCodeTV.setText(String.valueOf(mAreaBeanList.get(position).getCode()));

        return view;
    }

    @Override
    public AreaBean getItem(int position) {
        return mAreaBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an entry's id changes when entries before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(mSpinnerResource, null);
        }

        CheckedTextView cellphoneAreaCodeCTV = (CheckedTextView) view.findViewById(R.getId("social_provider_cellphone_area_spinner_ctv"));

        // The spinner layout passed in may lack this view; in that case the view is returned
        // without any text set.
        if (cellphoneAreaCodeCTV != null) {
            cellphoneAreaCodeCTV.setText(String.valueOf(mAreaBeanList.get(position).getCode()));
        }

        return view;
    }

}
