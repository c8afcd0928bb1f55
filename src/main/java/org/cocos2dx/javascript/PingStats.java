/*
 * Holds one ping run's loss percentage and average round-trip time; any loss below 100 counts as
 * reachable.
 */
package org.cocos2dx.javascript;

/**
 * 存储Ping命令结果的业务实体类
 */
class PingStats {
    public int packetLoss;      // 丢包率 (%)
    public float avgRtt;        // 平均往返时间 (ms)

    // 判断地址是否可达
    public boolean isReachable() {
        return packetLoss < 100;
    }

    @Override
    public String toString() {
        return "tts=" + avgRtt + "ms, "
                + "loss=" + packetLoss + "%";
    }
}
