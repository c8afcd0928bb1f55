// Stand-in for the Aliyun SLS Android producer's LogProducerResult (not served): outcomes of addLog and of a send.
package com.aliyun.sls.android.producer;

public enum LogProducerResult {
    LOG_PRODUCER_UNKNOWN(-1),
    LOG_PRODUCER_OK(0),
    /** The producer was destroyed. */
    LOG_PRODUCER_INVALID(1),
    LOG_PRODUCER_SEND_NETWORK_ERROR(3),
    LOG_PRODUCER_SEND_SERVER_ERROR(5),
    LOG_PRODUCER_SEND_UNAUTHORIZED(6),
    LOG_PRODUCER_PARAMETERS_INVALID(11);

    private final int code;

    LogProducerResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static LogProducerResult fromInt(int code) {
        for (LogProducerResult result : values()) {
            if (result.code == code) return result;
        }
        return LOG_PRODUCER_UNKNOWN;
    }
}
