package com.cy.ads.basic.media

/**
 * 保存资源加载耗时统计的共享状态。
 * @property startTimeMillis 计时开始的时间戳(毫秒)。
 * @property enabled 是否启用耗时统计。
 * @property totalMillis 未使用。
 * @property elapsedSeconds 从开始计时到页面关闭的耗时(秒)。
 */
internal object LoadTimer {
    private var totalMillis: Long = 0
    private var startTimeMillis: Long = 0
    var enabled: Boolean = false
    var elapsedSeconds: Int = 0

    /**
     * The start time is recorded only when enabled is true. Otherwise the earlier start time
     * stays.
     */
    fun markStart() {
        if (enabled) {
            startTimeMillis = System.currentTimeMillis()
        }
    }

    /** 把当前已用时换算成秒(向下取整)写入 elapsedSeconds。 */
    fun updateElapsed() {
        // Integer division rounds down, so 2,999 ms gives 2 seconds.
        elapsedSeconds = ((System.currentTimeMillis() - startTimeMillis) / 1000).toInt()
    }
}
