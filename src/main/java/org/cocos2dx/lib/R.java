package org.cocos2dx.lib;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int done = 2131820611;
        public static final int go = 2131820680;
        public static final int next = 2131820755;
        public static final int search = 2131820777;
        public static final int send = 2131820779;

        private string() {
        }
    }
}
