// Stand-in for Bugly Pro's traffic monitor, under the obfuscated name the project uses: it keeps
// every record added for a run or a test to read.
package com.tencent.bugly.traffic.a;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {
    private static final a_2 sInstance = new a_2();
    private final List<b_2> records = new CopyOnWriteArrayList<>();

    public static a_2 c() {
        return sInstance;
    }

    public void a(b_2 record) {
        records.add(record);
        Log.d("BuglyStandIn", "traffic " + record);
    }

    public List<b_2> getRecords() {
        return records;
    }
}
