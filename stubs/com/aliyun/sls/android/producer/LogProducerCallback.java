// Stand-in for the Aliyun SLS Android producer's LogProducerCallback (not served): told the outcome of each send.
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    /** resultCode is a LogProducerResult code; reqId is the server's request id, or "" when none answered. */
    void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes);
}
