package com.sydelix.lcm.customerserviceprovider;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.customerserviceprovider.views.LcmCustomMainActivity;

/**
 * Entry point of the customer-service screens. The SDK sets the server domain and a lifecycle
 * listener, then showCS opens LcmCustomMainActivity with that domain.
 */
public class CustomerServiceProvider {
    private static final String TAG = CustomerServiceProvider.class.getSimpleName();
    private static CustomerServiceProvider instance;
    private String domain;
    private LifeCycleListener lifeCycleListener;

    /**
     * Called by the chat page when it pauses and resumes, so the host can pause and resume along
     * with it.
     */
    public interface LifeCycleListener {
        void onPause(Activity activity);

        void onResume(Activity activity);
    }

    /**
     * Lazily creates one shared instance; later calls ignore their activity argument.
     */
    public static CustomerServiceProvider getInstance(Activity activity) {
        if (instance == null) {
            // The log flags come from the context of the first caller only, and they are set
            // before the first instance exists.
            CSLog.init(activity);
            instance = new CustomerServiceProvider();
        }
        return instance;
    }

    private CustomerServiceProvider() {
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setLifeCycleListener(LifeCycleListener listener) {
        // Only one listener is kept; a new call replaces the previous one.
        this.lifeCycleListener = listener;
    }

    public LifeCycleListener getLifeCycleListener() {
        return lifeCycleListener;
    }

    public void showCS(Activity activity) {
        CSLog.d(TAG, "showCS domain:" + domain);
        Intent intent = new Intent(activity, LcmCustomMainActivity.class);
        // Sends the domain as it is at this call. The value is null if setDomain has not been
        // called.
        intent.putExtra("domain", domain);
        activity.startActivity(intent);
    }
}
