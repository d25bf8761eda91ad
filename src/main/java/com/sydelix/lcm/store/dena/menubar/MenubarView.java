/*
 * Hosts the menubar's icons and a horizontally scrollable row of MenubarButton views built from
 * JSON entries. setMenubarList creates one button per entry and lays the row out for the current
 * side. resetMenubar later caches the row's measured width and re-lays the row only when the side
 * flips. isLeft records which layout was last applied, and getMenubarListWidth reports the cached
 * width or, before the buttons are measured, an estimate from each button's bound width.
 */
package com.sydelix.lcm.store.dena.menubar;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sydelix.lcm.store.dena.menubar.button.CsMenubarButton;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MenubarView extends RelativeLayout{

    public RelativeLayout menubarListLayout;
    public LinearLayout menubarListContainer;
    public ImageView menubarIconOutter;
    public ImageView menubarIconInner;
    public ImageView menubarIconSilent;
    public HorizontalScrollView menubarScrollLayout;

    /**
     * True means the buttons were last added by setMenubarList2Right, false by
     * setMenubarList2Left; both methods set it.
     */
    private boolean isLeft = true;
    /**
     * Zero means not measured, which makes getMenubarListWidth fall back to its estimate.
     */
    private int listWidth = 0;

    private List<JSONObject> menubarList;
    private LayoutInflater inflater;
    private SPResource R;
    private Context mContext;

    private List<MenubarButton> menubarButtonList;
    public MenubarView(Context context) {
        super(context);
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        R = SPResource.getInstance(context);
        initView();
    }

    private void initView(){
        inflater.inflate(R.getLayoutForId("dena_store_menubar_layout"), this);
        menubarListLayout = (RelativeLayout) findViewById(R.getId("dena_store_menubar_list_layout"));
        menubarListContainer = (LinearLayout) findViewById(R.getId("dena_store_menubar_list_container"));
        menubarIconOutter = (ImageView) findViewById(R.getId("dena_store_menubar_icon_outter"));
        menubarIconInner = (ImageView) findViewById(R.getId("dena_store_menubar_icon_inner"));
        menubarIconSilent = (ImageView) findViewById(R.getId("dena_store_menubar_icon_silent"));
        menubarScrollLayout = (HorizontalScrollView) findViewById(R.getId("dena_store_menubar_scroll_layout"));
        menubarIconSilent.setVisibility(View.GONE);
        if(Build.VERSION.SDK_INT>=11){
            menubarIconSilent.setAlpha(0.8f);
        }
    }

    /**
     * Set Menubar List
     * @param menubarList
     */
    public void setMenubarList(List<JSONObject> menubarList){

        this.menubarList = menubarList;
        menubarButtonList = new ArrayList<MenubarButton>();
        // A null or empty list leaves an empty button list, so the layout call below only clears
        // the row.
        if(menubarList!=null&&!menubarList.isEmpty()) {
            for (JSONObject menubar : this.menubarList) {
                MenubarButton mbb ;
                String content = menubar.optString("content");
                // Entries with this content value get the CsMenubarButton subclass; all others get
                // a plain MenubarButton.
                if ("com.dena.lcm.customer_service".equalsIgnoreCase(content)) {
                    mbb = new CsMenubarButton(mContext);
                } else {
                    mbb = new MenubarButton(mContext);
                }
                mbb.setMenubarObj(menubar);
                menubarButtonList.add(mbb);
            }
        }
        // A true isLeft rebuilds the forward-ordered row from setMenubarList2Right, the same
        // pairing resetMenubar uses.
        if (isLeft) {
            setMenubarList2Right();
        } else {
            setMenubarList2Left();
        }
    }

    public void resetMenubar(boolean isLeft){
        listWidth = 0;
        // Sums each button's measured width plus one margin; for example widths 100, 120 and 90
        // with a 10 px margin give 350. If any button has not been laid out yet (width 0), the
        // total resets to 0 so the estimate path is used instead of a partial sum.
        if (menubarButtonList != null && !menubarButtonList.isEmpty()) {
            int margin = R
                    .getDimensionPixelSize("dena_store_menubar_button_margin");
            for (MenubarButton mb : menubarButtonList) {
                if(mb.getWidth()!=0){
                    listWidth += mb.getWidth() + margin;
                }else{
                    listWidth =0;
                    break;
                }
            }
        }
        // XOR is true only when the requested side differs from the current one, so an unchanged
        // side keeps the existing row.
        if (this.isLeft ^ isLeft) {
            if (isLeft) {
                setMenubarList2Right();
            } else {
                setMenubarList2Left();
            }
        }
    }

    public void setMenubarList2Left() {
        // Each button may already be a child of the container; clearing first is required because
        // a view that still has a parent cannot be added again.
        menubarListContainer.removeAllViews();
        isLeft = false;
        if (menubarButtonList != null && !menubarButtonList.isEmpty()) {
            // Adds the buttons in reverse list order, each with a right margin, so the first entry
            // ends up last in the row.
            for (int i =menubarButtonList.size()-1; i>=0;i--) {
                MenubarButton button = menubarButtonList.get(i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = R
                        .getDimensionPixelSize("dena_store_menubar_button_margin");
                params.leftMargin = 0;
                params.gravity = Gravity.CENTER_VERTICAL;
                menubarListContainer.addView(button, params);
            }
        }

    }

    public void setMenubarList2Right() {
        menubarListContainer.removeAllViews();
        isLeft = true;
        if (menubarButtonList != null && !menubarButtonList.isEmpty()) {
            // Adds the buttons in list order, each with a left margin before it.
            for (MenubarButton button : menubarButtonList) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = R
                        .getDimensionPixelSize("dena_store_menubar_button_margin");
                params.rightMargin = 0;
                params.gravity = Gravity.CENTER_VERTICAL;
                menubarListContainer.addView(button, params);
            }
        }

    }
    public int getMenubarListWidth() {
        if(listWidth!=0){
            return listWidth;
        }else {
            int width = 0;
            int margin = R
                    .getDimensionPixelSize("dena_store_menubar_button_margin");
            // Expects setMenubarList to have run so the button list exists. Children are read from
            // the container, whose order may be reversed, which does not change the sum.
            int count = menubarButtonList.size();
            for (int i = 0; i < count; i++) {
                MenubarButton b = (MenubarButton) menubarListContainer.getChildAt(i);
                width += b.getBoundWidth() + margin;
            }
            return width;
        }
    }
}
