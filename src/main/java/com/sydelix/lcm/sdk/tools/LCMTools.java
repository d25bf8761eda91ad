/*
 * Runs a debug Activity that copies three stored settings into widgets on create and writes them
 * back on Save, and manages the account's user ids through LCMSDK. The id list loads
 * asynchronously after the views are built. Switching user or resetting reloads it only on
 * success; any LCMError is shown as a toast instead. A static reference lets other code reach the
 * running screen until it is destroyed.
 */
package com.sydelix.lcm.sdk.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug tools screen, opened when "lcmsdktools" is copied to the clipboard. It saves the server
 * environment, sandbox flag and app version that LCMSDK reads from LCMToolsSpUtil at the next
 * start, lists the user ids (lids) of this account, switches to one of them or starts a new one.
 */
public class LCMTools extends Activity {
    private static final String TAG = LCMTools.class.getSimpleName();
    /**
     * Radio button ids are derived as lcm_tools_env_ plus each name, so a new environment needs a
     * matching id in the layout for both loading and saving.
     */
    private static final String[] ENVS = new String[]{"dev", "stage", "live"};

    private static Activity sActivity;

    private SPResource R;
    private LCMToolsSpUtil mSpUtil;
    private RadioGroup mEnvGroup;
    private CheckBox mSandboxCb;
    private EditText mAppVersionEt;
    /**
     * Item clicks index into this list, and loadUserIds refills it in place before notifying the
     * adapter built on it, so positions match the rows shown.
     */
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
        R = SPResource.getInstance(this);
        mSpUtil = new LCMToolsSpUtil(this);
        setContentView(R.getLayoutForId("lcm_tools"));

        mEnvGroup = (RadioGroup) findViewById(R.getId("lcm_tools_env"));
        // A stored env that is missing or not in ENVS leaves every radio button unchecked; on
        // first run the value is null.
        String env = mSpUtil.getCommonString("CONFIG_ENV");
        for (String e : ENVS) {
            if (e.equals(env)) {
                mEnvGroup.check(R.getId("lcm_tools_env_" + e));
            }
        }
        mSandboxCb = (CheckBox) findViewById(R.getId("lcm_tools_sandbox"));
        // parseBoolean reads null, or any text other than "true" in any case, as false, so an
        // unset flag shows unchecked.
        mSandboxCb.setChecked(Boolean.parseBoolean(mSpUtil.getCommonString("CONFIG_SANDBOX")));
        mAppVersionEt = (EditText) findViewById(R.getId("lcm_tools_app_version"));
        // An unset version is null, which the EditText shows as empty.
        mAppVersionEt.setText(mSpUtil.getCommonString("CONFIG_APP_VERSION"));

        findViewById(R.getId("lcm_tools_save")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEnvironment();
            }
        });
        findViewById(R.getId("lcm_tools_reset_user")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetUser();
            }
        });

        ListView listView = (ListView) findViewById(R.getId("lcm_tools_user_list"));
        mAdapter = new LCMToolsSwitchUserAdapter(this, mIdBeanList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchUser(mIdBeanList.get(position));
            }
        });

        // Runs after the adapter exists, since the callback notifies it.
        loadUserIds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check keeps a newer screen's reference when an older instance is destroyed after the
        // newer one was created.
        if (sActivity == this) {
            sActivity = null;
        }
    }

    private void saveEnvironment() {
        // If no button is checked, env stays null, and putString with null removes the key, so the
        // next read is null again.
        String env = null;
        for (String e : ENVS) {
            if (mEnvGroup.getCheckedRadioButtonId() == R.getId("lcm_tools_env_" + e)) {
                env = e;
            }
        }
        // Stored as "true" or "false", the form that onCreate parses back.
        String sandbox = String.valueOf(mSandboxCb.isChecked());
        // Trimmed, so " 1.2 " is saved as "1.2", and blank input is saved as an empty string, not
        // null.
        String appVersion = mAppVersionEt.getText().toString().trim();
        mSpUtil.setCommonString("CONFIG_ENV", env);
        mSpUtil.setCommonString("CONFIG_SANDBOX", sandbox);
        mSpUtil.setCommonString("CONFIG_APP_VERSION", appVersion);
        LCMLog.i(TAG, "Saved environment. env: " + env + ", sandbox: " + sandbox + ", appVersion: " + appVersion);
        Toast.makeText(this, R.getString("lcm_tools_saved"), Toast.LENGTH_SHORT).show();
    }

    private void loadUserIds() {
        LCMSDK.getAllUserIds(this, new LCMSDK.OnGetAllUserIdsComplete() {
            @Override
            public void onComplete(List<IdBean> userIds, LCMError error) {
                // On error the current list and rows are left unchanged.
                if (error != null) {
                    LCMLog.e(TAG, "getAllUserIds error: " + error);
                    Toast.makeText(LCMTools.this, error.getErrorMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                mIdBeanList.clear();
                mIdBeanList.addAll(userIds);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void switchUser(IdBean idBean) {
        LCMSDK.switchUser(this, String.valueOf(idBean.getLid()), new LCMSDK.OnSwitchUserComplete() {
            @Override
            public void onComplete(User oldUser, User newUser, String newAccessToken, LCMError error) {
                // Switch and reset share one outcome handler; the old and new users and the new
                // token are not used here.
                onUserChanged(error);
            }
        });
    }

    private void resetUser() {
        LCMSDK.resetUser(this, new LCMSDK.OnResetUserComplete() {
            @Override
            public void onComplete(User oldUser, User newUser, String newAccessToken, LCMError error) {
                onUserChanged(error);
            }
        });
    }

    private void onUserChanged(LCMError error) {
        if (error != null) {
            LCMLog.e(TAG, "user change error: " + error);
            Toast.makeText(this, error.getErrorMsg(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Success reloads the ids from LCMSDK so the list reflects the changed user.
        loadUserIds();
    }
}
