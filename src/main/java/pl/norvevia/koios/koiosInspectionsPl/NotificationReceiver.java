/*
 * Dismisses the notification with id Const.NotificationDbSync on every broadcast it receives,
 * whatever the intent carries.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import pl.norvevia.Data.Const;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat.from(context).cancel(Const.NotificationDbSync);
    }
}
