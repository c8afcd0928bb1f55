/*
 * Holds the idle time before unbinding and the longest wait for a bind, both in milliseconds.
 */
package com.xiaomi.xms.prefetchconnect;

class Constants {
    static final Long IDLE_DISCONNECT_DELAY_MS = 80_000L;

    static final Long CONNECT_TIMEOUT_MS = 30_000L;

}
