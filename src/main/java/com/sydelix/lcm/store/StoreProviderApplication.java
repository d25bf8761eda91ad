package com.sydelix.lcm.store;

import android.app.Application;

/**
 * Base Application of the store layer. The host's Application extends it, so the store classes
 * can rely on the process Application being a store-aware one.
 */
public class StoreProviderApplication extends Application {
}
