package pl.norvevia.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the map screens and Main: they close on the KOIOS_EXIT broadcast that KoiosService
 * sends after a forced logout.
 */
public class KoiosFragmentActivity extends FragmentActivity {
    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(exitReceiver, new IntentFilter("KOIOS_EXIT"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(exitReceiver);
        super.onDestroy();
    }
}
