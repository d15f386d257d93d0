/*
 * Finishes the activity when a broadcast with action
 * jp.co.jalbevex.security.appguard.ACTION_FINISH arrives. The receiver is registered in onCreate
 * and unregistered in onDestroy, which pairs each registration with exactly one removal.
 */
package jp.co.jalbevex.security.appguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class FinishOnBroadcastActivity extends AppCompatActivity {

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(finishReceiver, new IntentFilter("jp.co.jalbevex.security.appguard.ACTION_FINISH"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
