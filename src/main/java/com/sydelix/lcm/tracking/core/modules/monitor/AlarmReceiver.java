/*
 * Starts MonitorService whenever the alarm that MonitorService sets fires, which sends the next
 * report and re-arms the alarm.
 */
package com.sydelix.lcm.tracking.core.modules.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MonitorService.class));
    }
}
