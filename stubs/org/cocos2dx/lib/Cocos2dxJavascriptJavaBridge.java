// Stand-in for the Cocos Creator engine's JS bridge: there is no JS engine here, so evalString
// prints each script it is given and keeps it, in order, for a run or a test to read.
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> sScripts = new CopyOnWriteArrayList<>();

    public static void evalString(String value) {
        sScripts.add(value);
        System.out.println("evalString: " + value);
    }

    /** Every script evaluated so far, oldest first (the live list: a test may clear it). */
    public static List<String> getEvaluatedScripts() {
        return sScripts;
    }
}
