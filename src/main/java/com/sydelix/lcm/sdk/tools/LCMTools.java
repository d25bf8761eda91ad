package com.sydelix.lcm.sdk.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug tools screen, opened when "lcmsdktools" is copied to the clipboard. It saves the server
 * environment, sandbox flag and app version used at the next start (LCMSDK reads them from
 * LCMToolsSpUtil at init), lists the user ids (lids) of this account and switches to one of them
 * or starts a new one. The view is built in code.
 */
public class LCMTools extends Activity {
    private static final String TAG = LCMTools.class.getSimpleName();
    private static final String[] ENVS = new String[]{"dev", "stage", "live"};

    private static Activity sActivity;

    private LCMToolsSpUtil mSpUtil;
    private TextView mUserTv;
    private RadioGroup mEnvGroup;
    private CheckBox mSandboxCb;
    private EditText mAppVersionEt;
    private List<IdBean> mIdBeanList = new ArrayList<>();
    private LCMToolsSwitchUserAdapter mAdapter;

    /**
     * @return the running tools screen, or null
     */
    public static Activity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        setTitle("LCMTools");
        mSpUtil = new LCMToolsSpUtil(this);

        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView sdkTv = new TextView(this);
        sdkTv.setText("SDK version: " + LCMSDK.getSDKVersion());
        root.addView(sdkTv);

        TextView envTitleTv = new TextView(this);
        envTitleTv.setText("Environment (used from the next start)");
        root.addView(envTitleTv);

        mEnvGroup = new RadioGroup(this);
        mEnvGroup.setOrientation(RadioGroup.HORIZONTAL);
        String env = mSpUtil.getCommonString("CONFIG_ENV");
        for (int i = 0; i < ENVS.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(i + 1);
            rb.setText(ENVS[i]);
            mEnvGroup.addView(rb);
            if (ENVS[i].equals(env)) {
                mEnvGroup.check(rb.getId());
            }
        }
        if (mEnvGroup.getCheckedRadioButtonId() == -1) {
            mEnvGroup.check(ENVS.length);
        }
        root.addView(mEnvGroup);

        mSandboxCb = new CheckBox(this);
        mSandboxCb.setText("sandbox");
        mSandboxCb.setChecked(Boolean.parseBoolean(mSpUtil.getCommonString("CONFIG_SANDBOX")));
        root.addView(mSandboxCb);

        mAppVersionEt = new EditText(this);
        mAppVersionEt.setSingleLine(true);
        mAppVersionEt.setHint("app version");
        mAppVersionEt.setText(mSpUtil.getCommonString("CONFIG_APP_VERSION"));
        root.addView(mAppVersionEt);

        Button saveBtn = new Button(this);
        saveBtn.setText("Save environment");
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEnvironment();
            }
        });
        root.addView(saveBtn);

        Button resetBtn = new Button(this);
        resetBtn.setText("New user id");
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetUser();
            }
        });
        root.addView(resetBtn);

        mUserTv = new TextView(this);
        root.addView(mUserTv);

        ListView listView = new ListView(this);
        mAdapter = new LCMToolsSwitchUserAdapter(this, mIdBeanList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchUser(mIdBeanList.get(position));
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        loadUserIds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sActivity == this) {
            sActivity = null;
        }
    }

    private void saveEnvironment() {
        String env = ENVS[mEnvGroup.getCheckedRadioButtonId() - 1];
        String sandbox = String.valueOf(mSandboxCb.isChecked());
        String appVersion = mAppVersionEt.getText().toString().trim();
        mSpUtil.setCommonString("CONFIG_ENV", env);
        mSpUtil.setCommonString("CONFIG_SANDBOX", sandbox);
        mSpUtil.setCommonString("CONFIG_APP_VERSION", appVersion);
        LCMLog.i(TAG, "Saved environment. env: " + env + ", sandbox: " + sandbox + ", appVersion: " + appVersion);
        Toast.makeText(this, "Saved. Restart the app to use env " + env + ", sandbox " + sandbox, Toast.LENGTH_LONG).show();
    }

    private void showCurrentUser() {
        User user = LCMSDK.getCurrentUser();
        mUserTv.setText(user == null ? "Not logged in" : "Current user id: " + user.getUserId() + " (tap an id to switch)");
    }

    private void loadUserIds() {
        showCurrentUser();
        if (LCMSDK.getCurrentUser() == null) {
            return;
        }
        LCMSDK.getAllUserIds(this, new LCMSDK.OnGetAllUserIdsComplete() {
            @Override
            public void onComplete(List<IdBean> userIds, LCMError error) {
                if (error != null) {
                    LCMLog.e(TAG, "getAllUserIds error: " + error);
                    Toast.makeText(LCMTools.this, "Get user ids error: " + error.getErrorMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                mIdBeanList.clear();
                mIdBeanList.addAll(userIds);
                mAdapter.notifyDataSetChanged();
                showCurrentUser();
            }
        });
    }

    private void switchUser(IdBean idBean) {
        if (LCMSDK.getCurrentUser() == null || idBean.getStatus() != 0) {
            return;
        }
        LCMSDK.switchUser(this, String.valueOf(idBean.getLid()), new LCMSDK.OnSwitchUserComplete() {
            @Override
            public void onComplete(User oldUser, User newUser, String newAccessToken, LCMError error) {
                onUserChanged("Switch", newUser, error);
            }
        });
    }

    private void resetUser() {
        if (LCMSDK.getCurrentUser() == null) {
            Toast.makeText(this, "Not logged in", Toast.LENGTH_SHORT).show();
            return;
        }
        LCMSDK.resetUser(this, new LCMSDK.OnResetUserComplete() {
            @Override
            public void onComplete(User oldUser, User newUser, String newAccessToken, LCMError error) {
                onUserChanged("New user id", newUser, error);
            }
        });
    }

    private void onUserChanged(String action, User newUser, LCMError error) {
        if (error != null) {
            LCMLog.e(TAG, action + " error: " + error);
            Toast.makeText(this, action + " error: " + error.getErrorMsg(), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, action + " done. user id: " + newUser.getUserId(), Toast.LENGTH_SHORT).show();
        loadUserIds();
    }
}
