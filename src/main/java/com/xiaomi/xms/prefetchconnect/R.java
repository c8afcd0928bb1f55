package com.xiaomi.xms.prefetchconnect;

public final class R {
    private R() {}
}
