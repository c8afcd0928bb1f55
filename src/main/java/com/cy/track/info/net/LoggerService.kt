/*
 * LoggerService sends tracking events, given as JSON, to an Aliyun SLS log store, and keeps them
 * in a local database until a producer client can take them. init sets up the cache directory and
 * the database, then builds a TokenManager. Each successful token response creates the producer
 * client on the first call and updates its credentials after that, and it also makes sure the
 * background report thread is running. cacheLog hands each event straight to the client and falls
 * back to the database. Every 5 s, the thread moves up to 600 stored rows into the client. An
 * unauthorized or invalid-parameters send result starts a token refresh.
 */
package com.cy.track.info.net

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.aliyun.sls.android.producer.Log
import com.aliyun.sls.android.producer.LogProducerCallback
import com.aliyun.sls.android.producer.LogProducerClient
import com.aliyun.sls.android.producer.LogProducerConfig
import com.aliyun.sls.android.producer.LogProducerResult
import com.cy.track.info.config.SdkConfig
import com.cy.track.info.diagnostics.Logger
import com.cy.track.info.entity.SlsEntity
import com.cy.track.info.logs.LogEvent
import com.cy.track.info.logs.LogEvent.EVENT
import com.cy.track.info.logs.LogEvent.STATUS
import com.cy.track.info.manage.LogDBManager
import com.cy.track.info.utils.TrackerLogger
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Semaphore

internal class LoggerService {

	companion object {
		/**
		 * The handler callback in initThread reacts only to this message code, by posting
		 * reportCachedLogs onto the same thread.
		 */
		private const val MSG_REPORT = 110

		/**
		 * 日志上报时间间隔，单位：毫秒
		 */
		private const val REPORT_DELAY_MS = 5000L

		/**
		 * 单次日志上报数量限制
		 */
		private const val QUERY_LIMIT = 600
	}

	private val tag = LoggerService::class.java.simpleName

	/**
	 * sls client
	 */
	private var producerConfig: LogProducerConfig? = null
	/**
	 * While this is null, addLog returns false, so events go to the database, and setupProducer
	 * creates the client instead of updating it.
	 */
	private var producerClient: LogProducerClient? = null

	/**
	 * 日志上报线程
	 */
	private var handlerThread: HandlerThread? = null
	/**
	 * Created together with handlerThread in initThread; the null check there stops later token
	 * refreshes from starting a second thread.
	 */
	private var handler: Handler? = null

	/**
	 * SLS 鉴权 token 管理器
	 */
	private var tokenManager: TokenManager? = null

	/**
	 * 最近一次从数据库上报成功的缓存日志 id
	 */
	@Volatile
	private var cacheLogId = 0L

	/**
	 * sls 缓存路径
	 */
	private var cachePath = ""

	/**
	 * producer client 初始化成功回调
	 */
	private var onClientReady: (() -> Unit)? = null

	/**
	 * token 更新后回调
	 */
	private var onTokenReady: (() -> Unit)? = null

	/**
	 * onClientReady is stored before the token manager is built, so createProducer can call it
	 * once a token arrives. cachePath is set only while empty, so repeated init calls keep the
	 * first directory.
	 */
	fun init(context: Context, onClientReady: (() -> Unit)? = null): LoggerService {
		this@LoggerService.onClientReady = onClientReady
		try {
			if (cachePath.isEmpty()) {
				this@LoggerService.cachePath = context.filesDir.path + File.separator + "slsLog"
				val cacheFile = File(cachePath)
				if (!cacheFile.exists()) {
					cacheFile.mkdirs()
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		// The database takes events while the producer client does not exist yet.
		LogDBManager.init(context)
		// Does nothing if a manager already exists. Building it requests the config and starts the
		// refresh timer at once, and its listener runs again on every later successful response.
		initTokenManager(context)

		return this@LoggerService
	}

	/**
	 * 结束并释放 client 对象
	 */
	fun close() {
		// An exception in one step skips the steps after it; the failure is only logged.
		try {
			producerClient?.destroyLogProducer()
			tokenManager?.cancelRefresh()
			stopThread()
		} catch (e: Exception) {
			LogEvent.log(
				LogEvent.EVENT.LOG_CLIENT,
				STATUS.FAILURE,
				mapOf("message" to "close error: ${e.message}")
			)
		}
	}

	/**
	 * 设置 token 更新后回调
	 */
	fun setOnTokenReady(onTokenReady: (() -> Unit)?) {
		this.onTokenReady = onTokenReady
	}

	private fun initTokenManager(context: Context) {
		if (tokenManager == null) {
			tokenManager = TokenManager.Builder(
				SdkConfig.appId,
				SdkConfig.customUserId
			)
				.setListener { config ->
					onTokenReady?.invoke()

					// 初始化或更新 producer client
					setupProducer(context, config)
					//创建日志上报支线程
					initThread()

					// 初始化数据库
					LogDBManager.init(context)
				}
				.build()
		}
	}

	private fun createProducer(context: Context, config: SlsEntity) {
		try {
			// A null or empty security token selects the constructor without one; otherwise the
			// security token is passed as well.
			if (config.securityToken.isNullOrEmpty()) {
				producerConfig = LogProducerConfig(
					context,
					config.endpoint,
					config.project,
					config.store,
					config.accessKey,
					config.accessSecret
				)
			} else {
				producerConfig = LogProducerConfig(
					context,
					config.endpoint,
					config.project,
					config.store,
					config.accessKey,
					config.accessSecret,
					config.securityToken
				)
			}
			producerConfig?.setPersistent(0)
			producerConfig?.setSendThreadCount(4)
			producerConfig?.setPersistentFilePath(cachePath)
			producerConfig?.setPersistentMaxFileCount(10)
			producerConfig?.setPacketLogBytes(10)
			producerConfig?.setPacketLogCount(10)
			// 2097152000 bytes is 2000 × 1048576, so the buffer limit is 2000 MiB.
			producerConfig?.setMaxBufferLimit(2097152000)
			producerConfig?.setPersistentMaxFileSize(10 * 1024 * 1024)
			// 1 shl 20 allows 1,048,576 logs per persistent file set.
			producerConfig?.setPersistentMaxLogCount(1 shl 20)
			producerConfig?.setSource("examplecorp_tracker_sdk")
			producerConfig?.setTopic("tracker_sdk_topic")
			producerConfig?.addTag("company", "examplecorp")
			producerConfig?.setDropDelayLog(0)
			producerConfig?.setDropUnauthorizedLog(0)
			producerConfig?.setPacketTimeout(500)
			producerConfig?.setConnectTimeoutSec(30)
			producerConfig?.setSendTimeoutSec(30)

			// Runs for each send result; the new token comes back through the TokenManager
			// listener into updateProducer.
			val callback = LogProducerCallback { resultCode, reqId, errorMessage, logBytes, compressedBytes ->
				val producerResult = LogProducerResult.fromInt(resultCode)
				TrackerLogger.i(
					tag,
					"日志上报结果: ResultCode=$resultCode, Result=${producerResult}, " + "ErrorMessage=$errorMessage"
				)
				if (LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED == producerResult
					|| LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID == producerResult
				) {
					refreshToken()
				}
			}
			producerClient = LogProducerClient(producerConfig, callback)
			LogEvent.log(
				EVENT.LOG_CLIENT,
				mapOf("message" to "LogProducerClient init success!")
			)
			// Called only when the client is created, not when its credentials are updated later.
			onClientReady?.invoke()
		} catch (e: Exception) {
			e.printStackTrace()
			LogEvent.log(
				EVENT.LOG_CLIENT, STATUS.FAILURE,
				mapOf("message" to "LogProducerClient init failed: ${e.message}")
			)
		}
	}

	/**
	 * 更新 client
	 */
	private fun updateProducer(config: SlsEntity) {
		// If creation failed earlier, producerClient is still null, so the next token response
		// retries createProducer instead of reaching this update.
		if (producerClient != null) {
			if (config.securityToken.isNullOrEmpty()) {
				producerConfig?.setAccessKeyId(config.accessKey)
				producerConfig?.setAccessKeySecret(config.accessSecret)
			} else {
				producerConfig?.resetSecurityToken(
					config.accessKey,
					config.accessSecret,
					config.securityToken
				)
			}
		}
	}

	/**
	 * 添加日志队列
	 */
	fun cacheLog(jsonObject: JSONObject) {
		try {
			val objItem = jsonObject.toString()
			// addLog returns false when there is no client, when the client rejects the log, or
			// when an exception is thrown; in each case the string is stored for the report loop.
			if (!addLog(objItem)) {
				//添加到数据库（合格条件 1. producer client 未创建好 2. 单次存储失败）
				LogDBManager.insert(objItem)
			}
		} catch (e: Exception) {
			LogEvent.log(
				EVENT.LOG_CLIENT, STATUS.FAILURE,
				mapOf("message" to "reportEventLog cachedLogs error: $e")
			)
		}
	}

	/**
	 * Synchronized because cacheLog callers and the report thread both call into producerClient
	 * here.
	 */
	@Synchronized
	private fun addLog(value: String): Boolean {
		try {
			if (producerClient != null) {
				val log = Log()
				// The value is parsed again from its string form, because database rows store the
				// serialized JSON.
				log.putContent(JSONObject(value))
				val result = producerClient?.addLog(log)
				if (result == LogProducerResult.LOG_PRODUCER_OK) {
					Logger.debug("addLog:cacheLogId=$cacheLogId,result:${result?.name}")
					return true
				} else {
					Logger.debug("addLog:failed,result:${result?.name}")
					LogEvent.log(
						EVENT.LOG_CLIENT, STATUS.FAILURE,
						mapOf(
							"message" to "addLog result: ${result?.name}",
							"cacheLogId" to cacheLogId.toString()
						)
					)
				}
			}
		} catch (e: Exception) {
			LogEvent.log(
				EVENT.LOG_CLIENT, STATUS.FAILURE,
				mapOf(
					"message" to "addLog error: $e",
					"data" to value
				)
			)
		}
		return false
	}

	private fun initThread() {
		try {
			if (handlerThread == null || handler == null) {
				handlerThread = HandlerThread("LogProducerHandler").apply {
					start()
				}
				// Returning false lets the message go on to Handler's own handling; the report
				// itself runs as a separately posted task.
				handler = Handler(handlerThread!!.looper) { message ->
					if (message.what == MSG_REPORT) {
						handler?.post {
							reportCachedLogs()
						}
					}
					false
				}
				// This is the first scheduling; every report run schedules the next one in its
				// finally block, which makes a 5 s loop.
				scheduleReport()
			}
			LogEvent.log(
				EVENT.LOG_THREAD, STATUS.SUCCESS,
				mapOf("message" to "initThread success: ${handlerThread?.name}")
			)
		} catch (e: Exception) {
			LogEvent.log(
				EVENT.LOG_THREAD, STATUS.FAILURE,
				mapOf("message" to "initThread error: $e")
			)
		}
	}

	private fun setupProducer(
		context: Context,
		config: SlsEntity,
	) {
		// true means no client exists yet, so this call creates one.
		val isCreated = (producerClient == null)
		if (isCreated) {
			createProducer(context, config)
		} else {
			updateProducer(config)
		}
		LogEvent.log(
			EVENT.LOG_CLIENT,
			mapOf(
				"cacheLogId" to cacheLogId.toString(),
				"status" to (if (isCreated) "init" else "update"),
				"message" to "producerClient: $producerClient"
			)
		)
	}

	private fun refreshToken() {
		tokenManager?.refreshToken()
	}

	private fun stopThread() {
		try {
			// Pending delayed runnables and report messages are cleared before quitting, so no
			// report runs after close.
			handler?.removeCallbacksAndMessages(null)
			handlerThread?.quitSafely()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun scheduleReport() {
		try {
			// Two hops: after 5000 ms, a runnable sends MSG_REPORT, and the callback then posts
			// reportCachedLogs.
			handler?.postDelayed({
				handler?.sendEmptyMessage(MSG_REPORT)
			}, REPORT_DELAY_MS)
		} catch (e: Exception) {
			LogEvent.log(
				EVENT.LOG_THREAD, STATUS.FAILURE,
				mapOf("message" to "sendLogMsg error: $e")
			)
			// Calls initThread again; if the handler already exists, that only logs again.
			initThread()
		}
	}

	/**
	 * 日志上报循环"锁"，保证同一时间只有一次缓存日志上报在执行
	 */
	private val logsSemaphore = Semaphore(1)

	/**
	 * 日志上报
	 */
	private fun reportCachedLogs() {
		Logger.debug(
			tag,
			"reportCachedLogs: logsSemaphore.availablePermits=${logsSemaphore.availablePermits()}"
		)
		// Does not block: a trigger that arrives while a run is in progress is dropped, and the
		// running one reschedules the loop.
		if (logsSemaphore.tryAcquire()) {
			try {
				val list = LogDBManager.query(QUERY_LIMIT)
				if (list.isNotEmpty()) {
					for (model in list) {
						// Rows that the client rejects stay in the database for the next run. With
						// QUERY_LIMIT 600, 1,000 stored rows need at least two runs, at least 5 s
						// apart.
						val result = addLog(model.log)
						if (result) {
							val isDel = LogDBManager.delete(model)
							// Records the id of the last row sent; it is only used in log
							// messages.
							cacheLogId = model.id
							Logger.debug(
								tag,
								"reportCachedLogs: success, cacheLogId:${model.id}, delete:$isDel"
							)
						}
					}
					// This count is the number of queried rows, including any that failed to send.
					LogEvent.log(
						EVENT.LOG_CLIENT, STATUS.SUCCESS,
						mapOf(
							"message" to "reportCachedLogs",
							"logModels" to list.size.toString()
						)
					)
				}
			} catch (e: Exception) {
				LogEvent.log(
					EVENT.LOG_CLIENT, STATUS.FAILURE,
					mapOf("message" to "reportCachedLogs error: ${e.message}")
				)
			} finally {
				logsSemaphore.release()
				scheduleReport()
			}
		}
	}
}
