/*
 * Feeds AreaBean entries into a spinner, drawing the closed spinner from the layout given to the
 * constructor and each open-list row from a fixed item layout. Each view looks up its children by
 * name through the SPResource instance built from the context. Counts and items are read from the
 * list passed in, so later changes to that list show on the next redraw.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile;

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
     * Kept as the adapter's own reference; getCount, getItem and both view methods read it rather
     * than the superclass's storage.
     */
    private List<AreaBean> mAreaBeanList;
    private SPResource R;

    public AreaAdapter(Context context, int resource, List<AreaBean> areaBeanList) {
        super(context, resource, areaBeanList);
        mContext = context;
        mSpinnerResource = resource;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view when one is given; inflating with a null parent means the root's
        // layout params from the XML are not applied.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(mSpinnerResource, null);
        }

        CheckedTextView cTv = (CheckedTextView) convertView.findViewById(
                R.getId("id_settings_bind_mobile_area_spinner_ctv"));
        if(cTv != null) {
            // The closed spinner shows only the numeric code, so an entry with code 886 reads
            // "886".
            cTv.setText(String.valueOf(mAreaBeanList.get(position).getCode()));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            int itemLayout = R.getLayoutForId("dena_store_tw_settings_bind_mobile_area_item");
            // Each drop-down row shows the display name and the code side by side, unlike the
            // closed view.
            convertView = LayoutInflater.from(mContext).inflate(itemLayout, parent, false);
        }

        TextView dispNameTv = (TextView) convertView.findViewById(R.getId(
                "id_settings_bind_mobile_area_item_disp"));
        TextView codeTv = (TextView) convertView.findViewById(R.getId(
                "id_settings_bind_mobile_area_item_code"));
        dispNameTv.setText(mAreaBeanList.get(position).getDispName());
        codeTv.setText(String.valueOf(mAreaBeanList.get(position).getCode()));

        return convertView;
    }
}
