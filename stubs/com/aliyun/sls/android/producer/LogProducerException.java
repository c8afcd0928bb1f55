// Stand-in for the Aliyun SLS Android producer's LogProducerException (not served): a producer that cannot be built.
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
