// Stand-in for Bugly Pro's traffic record, under the obfuscated name the project uses.
package com.tencent.bugly.traffic.a;

public class b_2 {
    public long C; // flow id
    public long B; // speed
    public int p;  // status
    public int q;  // redirect status
    public String g; // host
    public long s; // start time, ms

    @Override
    public String toString() {
        return "flow=" + C + " speed=" + B + " status=" + p + " redirect=" + q + " host=" + g + " start=" + s;
    }
}
