/*
 * Fills a two-column grid of account actions, one cell per map in the list, where each map is read
 * for id, icon and buttonName. getView reuses cell views through a ViewHolder and then picks the
 * label and icon from the id: phone and email show the bound value from UserInfo or a bind prompt,
 * password and facebook test bits of the user level, and logout has a fixed label. An icon value
 * starting with http is loaded through VolleyManager; otherwise a bundled drawable is used. Right
 * and bottom divider lines are shown or hidden based on the cell's column and row.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.http.VolleyManager;
import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;

import java.util.List;
import java.util.Map;

/**
 * <p>中心配置的九宫格Grid的适配器</p>
 */
public class FunGridViewAdapter extends BaseAdapter {
    /**
     * Columns per row used by the divider logic in getView; it has to match the grid's column
     * count.
     */
    private static final int ROW_COUNT = 2;
    /**
     * Bit of the UserInfo level that marks a linked Facebook account; bit 0x1 is tested for the
     * password label.
     */
    private static final int FACEBOOK_MASK = 0x10;
    private List<Map<String, Object>> itemLst;
    private Context context;
    private UserInfo mUserInfo;
    /**
     * Looks up resources by name through SPResource; inside this adapter the field shadows the
     * Android R class.
     */
    private SPResource R;

    public FunGridViewAdapter(Context context, List<Map<String, Object>> itemLst, UserInfo userInfo) {
        this.context = context;
        this.itemLst = itemLst;
        mUserInfo = userInfo;
        R = SPResource.getInstance(context);
    }

    @Override
    public int getCount() {
        return itemLst.size();
    }

    @Override
    public Object getItem(int position) {
        return itemLst.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = R.getLayoutForView("dena_store_tw_settings_account_func_items");
            holder.btnIconIv = (ImageView) convertView.findViewById(R.getId("btnIcon"));
            holder.btnNameTv = (TextView) convertView.findViewById(R.getId("btnName"));
            holder.lineRightTv = convertView.findViewById(R.getId("line_right"));
            holder.lineBottomTv = convertView.findViewById(R.getId("line_bottom"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> map = itemLst.get(position);
        // The id must be present, because a switch on a null String throws NullPointerException;
        // an id that matches no case keeps the map's buttonName and sets no icon.
        String id = (String) map.get("id");
        String iconUrl = (String) map.get("icon");
        // A missing icon becomes empty, so the startsWith tests below fall back to the bundled
        // drawable.
        if(iconUrl == null){
            iconUrl = "";
        }
        String buttonName = (String) map.get("buttonName");
        switch (id) {
            case "phone":
                // "".equals(null) is false, so a null number passes the first test and is then
                // caught by the null check; both null and empty show the bind prompt.
                if(!"".equals(mUserInfo.getPhoneNo()) && mUserInfo.getPhoneNo() != null) {
                    //已经绑定手机了
                    buttonName = mUserInfo.getPhoneNo();
                }else{
                    //还没有绑定手机
                    buttonName = R.getString("settings_account_info_bind_mobile");
                }
                if(iconUrl.startsWith("http")){
                    VolleyManager.getInstance(context).loadImage(iconUrl,holder.btnIconIv);
                }else{
                    holder.btnIconIv.setImageResource(R.getDrawableForId("dena_store_tw_settings_account_mobile"));
                }
                break;
            case "email":
                if(!"".equals(mUserInfo.getEmail()) && mUserInfo.getEmail() != null) {
                    //已经绑定邮箱了
                    buttonName = mUserInfo.getEmail();
                }else{
                    //还没有绑定邮箱
                    buttonName = R.getString("settings_account_info_bind_email");
                }
                if(iconUrl.startsWith("http")){
                    VolleyManager.getInstance(context).loadImage(iconUrl,holder.btnIconIv);
                }else{
                    holder.btnIconIv.setImageResource(R.getDrawableForId("dena_store_tw_settings_account_email"));
                }
                break;
            case "password":
                // Bit 0x1 of level picks the label: level 5 (binary 101) shows modify, and level 4
                // (binary 100) shows set.
                if ((mUserInfo.getLevel() & 1) == 0){
                    //还没有设置密码
                    buttonName = R.getString("settings_account_info_set_password");
                }else{
                    //已经设置密码
                    buttonName = R.getString("settings_account_info_modify_password");
                }
                if(iconUrl.startsWith("http")){
                    VolleyManager.getInstance(context).loadImage(iconUrl,holder.btnIconIv);
                }else{
                    holder.btnIconIv.setImageResource(R.getDrawableForId("dena_store_tw_settings_account_setpassword"));
                }
                break;
            case  "facebook":
                // Level 0x13 contains bit 0x10 and shows linked, while 0x03 does not and shows the
                // bind prompt.
                if ((mUserInfo.getLevel() & FACEBOOK_MASK) != 0x10){
                    //还没有绑定Facebook
                    buttonName = R.getString("settings_account_info_bind_facebook");
                }else{
                    //已经绑定Facebook
                    buttonName = R.getString("settings_account_linked");
                }
                if(iconUrl.startsWith("http")){
                    VolleyManager.getInstance(context).loadImage(iconUrl,holder.btnIconIv);
                }else{
                    holder.btnIconIv.setImageResource(R.getDrawableForId("dena_store_tw_login_facebook_icon"));
                }
                break;
            case "logout":
                buttonName = R.getString("settings_account_info_logout");
                if(iconUrl.startsWith("http")){
                    VolleyManager.getInstance(context).loadImage(iconUrl,holder.btnIconIv);
                }else{
                    holder.btnIconIv.setImageResource(R.getDrawableForId("dena_store_tw_settings_account_logout"));
                }
                break;
        }
        holder.btnNameTv.setText(buttonName);

        int count = getCount();
        // The right line is hidden only in the last column: position 3 gives 3 % 2 = 1 and hides
        // it, while position 2 gives 0 and shows it.
        if(position % ROW_COUNT != ROW_COUNT-1){
            holder.lineRightTv.setVisibility(View.VISIBLE);
        }else{
            holder.lineRightTv.setVisibility(View.INVISIBLE);
        }
        // The bottom line is hidden when the row index equals count / 2. With 5 items, position 4
        // is in row 2 = 5 / 2 and hides it, while position 3 is in row 1 and shows it. With 4
        // items, no position reaches row 2, so every cell shows it.
        if(position/ROW_COUNT != count/ROW_COUNT){
            holder.lineBottomTv.setVisibility(View.VISIBLE);
        }else{
            holder.lineBottomTv.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }


    static class ViewHolder {
        public ImageView btnIconIv;
        public TextView btnNameTv;
        public View lineRightTv;
        public View lineBottomTv;
    }

}
