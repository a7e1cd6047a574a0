/*
 * Registers one local receiver for a set of action names under a shared prefix and keeps every
 * matching intent in arrival order. Tests can then read the sequence back by short name or fetch
 * the latest intent of one name.
 */
package com.dalnobex.baransongs.miido;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given names.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();
    private final String prefix;

    Broadcasts(Context context, String prefix, String... names) {
        this.prefix = prefix;
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // FileDownloader.broadcast adds CATEGORY_DEFAULT, and an intent filter matches only if it
        // lists every category of the intent, so without this line nothing would be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(prefix.length()));
        }
        return names;
    }

    /**
     * Scans every received intent, so the answer is the most recent match, or null if none came.
     */
    Intent last(String name) {
        Intent last = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(prefix + name)) {
                last = intent;
            }
        }
        return last;
    }
}
