/*
 * Forwards each broadcast it receives to the push library's InstallReceiver.registerInstallation,
 * passing the context and intent unchanged.
 */
package in.melvarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.moe.pushlibrary.InstallReceiver;

public class InstallReceiverProxy extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        InstallReceiver.registerInstallation(context,intent);
    }
}
