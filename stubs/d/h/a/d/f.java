// Stand-in for Bugly Pro's log level, under the obfuscated name the project imports (see c_2).
package d.h.a.d;

public enum f {
    e
}
