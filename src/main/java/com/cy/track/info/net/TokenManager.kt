package com.cy.track.info.net

import android.os.Handler
import android.os.Looper
import com.cy.track.info.entity.SlsEntity
import com.cy.track.info.logs.LogEvent
import com.cy.track.info.logs.LogEvent.EVENT

/**
 * token 管理类
 */
class TokenManager(
	private var appId: String,
	private var userId: String,
) {

	// 刷新间隔（单位：秒）
	private var refreshIntervalSec = 60L // 每次刷新间隔 60 秒

	// 定时触发达到该次数后重新请求 token
	private var refreshTicks = 15

	// 定时触发计数
	private var tickCount = 0

	// cancelRefresh 之后不再重新定时
	@Volatile
	private var refreshCancelled = false

	// 创建 Handler 处理定时任务
	private var handler: Handler = Handler(Looper.getMainLooper()) { msg ->
		if (msg.what == 100) {
			// Ticks come every refreshIntervalSec on the main looper. With 60 s and a limit of 14,
			// the count after a refresh runs 1 to 14, so a request goes out about every 14
			// minutes.
			if (tickCount >= refreshTicks) {
				refreshToken()
				tickCount = 0
			}

			// 继续下一次定时
			scheduleRefresh()
			tickCount++
		}

		false
	}

	/**
	 * Builder 模式，供外部构造配置
	 */
	data class Builder(
		var appId: String,
		var userId: String,
	) {
		private var listener: ((SlsEntity) -> Unit)? = null

		fun setListener(listener: (SlsEntity) -> Unit) = apply { this.listener = listener }

		fun build(): TokenManager {
			val tokenManager = TokenManager(appId, userId)
			tokenManager.setConfigListener(listener)
			return tokenManager
		}
	}

	private var configListener: ((SlsEntity) -> Unit)? = null

	private val tag = TokenManager::class.java.simpleName

	/**
	 * 定时请求token
	 */
	private fun scheduleRefresh() {
		handler.postDelayed({
			handler.sendEmptyMessage(100)
		}, refreshIntervalSec * 1000)
	}

	/**
	 * 请求 SLS 配置（token）
	 */
	fun requestConfig(appId: String, userId: String) {
		NetManager.postAppId(
			appId,
			{ code: Int, msg: String ->
				LogEvent.log(
					EVENT.REQUEST_CONFIG, LogEvent.STATUS.FAILURE, mapOf("message" to "requestConfig failed: " + "code:$code, msg:$msg")
				)
				// 接口异常时，20 秒后重新请求（已取消则不再请求）
				if (refreshCancelled) return@postAppId
				refreshIntervalSec = 20
				refreshTicks = 1
				tickCount = 15
				handler.removeCallbacksAndMessages(null)
				scheduleRefresh()
			}
		) { entity: SlsEntity ->
			configListener?.invoke(entity)

			// 恢复默认刷新策略
			refreshIntervalSec = 60
			// tickCount is not reset here, so the next scheduled refresh may come sooner than
			// 14 ticks.
			refreshTicks = 14
		}
	}

	/**
	 * 接口请求参数配置监听
	 */
	private fun setConfigListener(listener: ((SlsEntity) -> Unit)?) {
		this.configListener = listener

		// Building a TokenManager starts the first request and the timer right away.
		requestConfig(appId, userId)

		// 开启 token 刷新策略
		scheduleRefresh()
	}

	/**
	 * 立即重新请求 token
	 */
	fun refreshToken() {
		requestConfig(appId, userId)
	}

	/**
	 * 取消 token 刷新策略
	 */
	fun cancelRefresh() {
		// A request already in flight can still call back, but its failure path no longer
		// schedules ticks.
		refreshCancelled = true
		handler.removeCallbacksAndMessages(null)
	}
}
