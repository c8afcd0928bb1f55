/*
 * Runs an almost invisible activity that opens a quick-app reward ad by URL and turns what follows
 * into callbacks and logged events. launch packs the ad URL, reward-check id and time, tracker
 * lists and a registry key into an Intent, and the lazy fields read them back. onCreate gets the
 * MediaCallback for the key, appends a port to the URL, hands the link to QuickRewardRetry and
 * starts a countdown. Local broadcasts and the pause/resume cycle set shared flags that each
 * countdown tick reads to decide when to stop waiting. queryRewardStatus then delivers one reward
 * result and finishes, and onDestroy releases the helper, timer and receiver.
 */
package com.cy.ads.basic.ui.reward

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cy.ads.basic.callback.MediaCallback
import com.cy.ads.basic.constants.MediaConstants
import com.cy.ads.basic.logs.LogEvent
import com.cy.ads.basic.manager.MediaNetworkManager
import com.cy.ads.basic.media.MediaRegistry
import com.cy.ads.basic.message.MessageManager
import com.cy.ads.basic.result.ads.reward.QuickRewardRetry
import com.cy.ads.basic.thread.ThreadUtils
import com.cy.ads.basic.util.AdLog
import com.cy.ads.basic.util.SystemInfo
import com.cy.ads.basic.utils.NetworkUtil

internal class QuickRewardVideoActivity : AppCompatActivity() {

    /**
     * Extras are read on first access, not in onCreate; a missing string extra becomes the empty
     * string, which onCreate treats as a reason to fail.
     */
    private val adUrl by lazy { intent.getStringExtra(AD_URL_KEY) ?: "" }
    private val adFallbackType by lazy { intent.getStringExtra(AD_FALLBACK_TYPE_KEY) ?: "" }
    private val adFallbackUrl by lazy { intent.getStringExtra(AD_FALLBACK_URL_KEY) ?: "" }
    /**
     * Defaults to portrait when the caller passed no orientation; onCreate applies it as the
     * requested orientation.
     */
    private val adOrientation by lazy { intent.getIntExtra(AD_ORIENTATION_KEY, SCREEN_ORIENTATION_PORTRAIT) }
    private val network by lazy { NetworkUtil.getNetworkType(this).name }
    private val adRewardCheckId by lazy { intent.getStringExtra(AD_REWARD_CHECK_ID_KEY) ?: "" }
    /**
     * Seconds, not milliseconds: startCountDown multiplies it by 1000, so the default of 60 gives
     * a 60000 ms countdown.
     */
    private val adRewardTime by lazy { intent.getIntExtra(AD_REWARD_TIME_KEY, 60) }

    /**
     * These tracker lists may be null when the extra is absent; they are passed as they are to
     * LogEvent.sendTrackers.
     */
    private val adShowTrackers by lazy { intent.getStringArrayListExtra(SDK_SHOW_KEY) }
    private val adBackgroundTrackers by lazy { intent.getStringArrayListExtra(SDK_BACKGROUND_KEY) }
    private val adQuickReadyTrackers by lazy { intent.getStringArrayListExtra(AD_QUICK_READY_KEY) }
    private val adQuickShowTrackers by lazy { intent.getStringArrayListExtra(AD_QUICK_SHOW_KEY) }
    private val adCallbackKey by lazy { intent.getStringExtra(AD_CALLBACK_KEY) ?: "" }

    /**
     * Assigned only after onCreate's validation passes, so any code that runs after an early
     * finish must not rely on it being set.
     */
    private lateinit var mediaCallback: MediaCallback
    private lateinit var mCountDownTimer: CountDownTimer

    /**
     * Set on every onPause and cleared by onResume; while true, countdown ticks return early and
     * never end the wait.
     */
    private var paused = false
    /**
     * Makes the background report in onPause happen only once per activity instance, even across
     * several pause/resume cycles.
     */
    private var sdkBackgrounded = false
    /**
     * Set when the quick app reports pageHap or pageShow; it suppresses the show-timeout report
     * and lets the next foreground tick query the reward at once.
     */
    private var interrupted = false
    /**
     * Ensures the show-timeout report is sent at most once.
     */
    private var showTimedOut = false
    /**
     * Set only from QuickRewardRetry's timeOutBlock; like interrupted, it lets a foreground tick
     * query the reward without the 2-second wait.
     */
    private var retryTimedOut = false
    /**
     * Guards notifyReward so the callback sees exactly one onReward, whichever path reaches it
     * first.
     */
    private var rewardSent = false
    /**
     * True while a server reward query is in flight; a second request during that time only
     * finishes the activity.
     */
    private var rewardQueried = false
    private var retry: QuickRewardRetry? = null

    companion object {
        const val TAG = "QuickRewardVideoActivity"
        internal const val AD_URL_KEY = "ad_url"
        internal const val AD_FALLBACK_TYPE_KEY = "ad_fallback_type"
        internal const val AD_FALLBACK_URL_KEY = "ad_fallback_url"
        internal const val AD_ORIENTATION_KEY = "ad_orientation"
        internal const val AD_REWARD_CHECK_ID_KEY = "ad_reward_check_id"
        internal const val AD_REWARD_TIME_KEY = "ad_reward_time"

        internal const val SDK_SHOW_KEY = "sdk_show"
        internal const val SDK_BACKGROUND_KEY = "sdk_background"
        internal const val AD_QUICK_READY_KEY = "ad_quick_ready"
        internal const val AD_QUICK_SHOW_KEY = "ad_quick_show"
        internal const val AD_CALLBACK_KEY = "ad_callback"

        /**
         * Every argument travels as an Intent extra under the keys above; the callback itself
         * cannot go in an Intent, so only its registry key is passed and onCreate looks it up with
         * MediaRegistry.getCallback.
         */
        fun launch(
            context: Context,
            url: String,
            fallbackType: String,
            fallbackUrl: String,
            rewardCheckId: String,
            rewardCheckTime: Int,
            sdkShowTrackers: ArrayList<String>?,
            sdkBackgroundTrackers: ArrayList<String>?,
            quickReadyTrackers: ArrayList<String>?,
            quickShowTrackers: ArrayList<String>?,
            orientation: Int,
            callbackKey: String
        ) {
            val intent = Intent(context, QuickRewardVideoActivity::class.java)
            intent.putExtra(AD_URL_KEY, url)
            intent.putExtra(AD_FALLBACK_TYPE_KEY, fallbackType)
            intent.putExtra(AD_FALLBACK_URL_KEY, fallbackUrl)
            intent.putExtra(AD_ORIENTATION_KEY, orientation)
            intent.putExtra(AD_REWARD_CHECK_ID_KEY, rewardCheckId)
            intent.putExtra(AD_REWARD_TIME_KEY, rewardCheckTime)
            intent.putStringArrayListExtra(SDK_SHOW_KEY, sdkShowTrackers)
            intent.putStringArrayListExtra(SDK_BACKGROUND_KEY, sdkBackgroundTrackers)
            intent.putStringArrayListExtra(AD_QUICK_READY_KEY, quickReadyTrackers)
            intent.putStringArrayListExtra(AD_QUICK_SHOW_KEY, quickShowTrackers)
            intent.putExtra(AD_CALLBACK_KEY, callbackKey)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shrink the window to a single pixel so the activity stays practically invisible
        window.apply {
            val params = attributes
            params.width = 1
            params.height = 1
            params.gravity = Gravity.NO_GRAVITY
            attributes = params
        }
        requestedOrientation = adOrientation
        MessageManager.logServerStatus()

        // Both the URL and the registered callback are required; without either the activity
        // finishes before any timer, retry helper or receiver is created.
        val mediaCallback = MediaRegistry.getCallback(adCallbackKey)
        if (adUrl.isEmpty() || mediaCallback == null) {
            reportEvent(LogEvent.EVENT.SHOW_QUICK_REWARD, msg = "AdUrl or callback is null")
            finish()
            return
        }
        this.mediaCallback = mediaCallback

        // The retry helper is created before the link is opened so its timeout block can already
        // set retryTimedOut for the countdown to see.
        retry = QuickRewardRetry(this)
        retry?.run {
            setWebInfo(adFallbackType, adFallbackUrl)
            timeOutBlock = {
                retryTimedOut = true
            }
        }
        try {
            val port = MessageManager.getPort()
            // Picks the joiner so the query stays valid: a URL ending in "?a=1" gets "&port=…",
            // while one with no query gets "?port=…".
            val separator = if (adUrl.contains("?")) "&" else "?"
            val link = "${adUrl}${separator}port=${port}&version=1.0.6"
            // The link is shown only when the query returns a non-empty list; an empty or null
            // list, or any exception, goes through notifyFailed, which reports and finishes.
            val activities = SystemInfo.queryUrlActivities(this, link)
            if (!activities.isNullOrEmpty()) {
                retry?.show(link)
                // The countdown starts only on the success path, so it never runs when the link
                // could not be opened.
                startCountDown()
                AdLog.printAndBroadcast(TAG, "onShow: url:${link}")
                reportEvent(
                    LogEvent.EVENT.SHOW_QUICK_REWARD,
                    LogEvent.STATUS.SUCCESS,
                    code = "0",
                    msg = "Open quick app successful",
                    url = link
                )
                LogEvent.sendTrackers(LogEvent.EVENT.SHOW_QUICK_REWARD, adShowTrackers)

            } else {
                notifyFailed("Open quick app failed: Not find matching activity")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            notifyFailed("Open quick app failed: No such activity")
        }
        // Registered after the open attempt; the receiver is the only channel through which
        // reward, page and click messages reach this activity.
        registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The try swallows every exception, including the one thrown by the uninitialized
        // mediaCallback when onCreate returned early.
        try {
            mediaCallback.adsShowCallback?.onFinish()
            retry?.release()
            reportEvent(LogEvent.EVENT.FINISH_QUICK_REWARD, LogEvent.STATUS.SUCCESS, code = "0", msg = "Quick reward finish")
            cancelCountDown()
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
        // Only the first pause sends the background trackers; later pauses just set paused again.
        if (!sdkBackgrounded) {
            AdLog.printAndBroadcast(TAG, "onPause:SDK to the Background")
            reportReady(
                type = "sdkHide",
                msg = "onPause: SDK to the Background",
                trackers = adBackgroundTrackers
            )
            sdkBackgrounded = true
        }
    }

    override fun onResume() {
        super.onResume()
        AdLog.logDebug(TAG, "onResume:pauseStatus:$paused")
        // Reports every return to the foreground after a pause, without trackers, and clears
        // paused so the countdown's ticks can end the wait.
        if (paused) {
            AdLog.printAndBroadcast(TAG, "onResume:SDK to the Foreground")
            paused = false
            reportReady(
                type = "sdkShow",
                msg = "onResume:SDK to the Foreground",
                trackers = null
            )
        }
    }

    /**
     * Defaults describe a failed reward-status event with code "-1"; callers override them for
     * successes. url defaults to the raw adUrl, not the link that carries the port.
     */
    private fun reportEvent(
        event: LogEvent.EVENT = LogEvent.EVENT.QUICK_REWARD_STATUS,
        result: LogEvent.STATUS = LogEvent.STATUS.FAILURE,
        code: String = "-1",
        msg: String = "",
        url: String = adUrl
    ) {
        LogEvent.logEvent(
            event = event,
            status = result,
            params = mapOf(
                "tag" to TAG,
                "url" to url,
                "code" to code,
                "msg" to msg,
                "network" to network,
                "quickLauncherPackage" to MediaConstants.getPackageName(),
                "quickLauncherVersion" to MediaConstants.getPackageVersion()
            )
        )
    }

    /**
     * Logs a QUICK_REWARD_READY event and then fires the given trackers under the same event; null
     * trackers are passed through as they are.
     */
    private fun reportReady(
        type: String,
        result: LogEvent.STATUS = LogEvent.STATUS.SUCCESS,
        msg: String = "",
        trackers: List<String>? = null
    ) {
        LogEvent.logEvent(
            event = LogEvent.EVENT.QUICK_REWARD_READY,
            status = result,
            params = mapOf(
                "tag" to TAG,
                "url" to adUrl,
                "network" to network,
                "type" to type,
                "quickLauncherPackage" to MediaConstants.getPackageName(),
                "quickLauncherVersion" to MediaConstants.getPackageVersion(),
                "msg" to msg
            )
        )
        LogEvent.sendTrackers(LogEvent.EVENT.QUICK_REWARD_READY, trackers)
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Messages without a "msg" extra, or with an empty one, are ignored. Unknown
                // actions or msg values fall through every branch and do nothing.
                val msg = intent.getStringExtra("msg") ?: ""
                if (msg.isNotEmpty()) {
                    AdLog.printAndBroadcast(TAG, "onMessage:receive quick:$msg")
                    when (intent.action) {
                        "com.cy.ads.http.msg" -> {
                            when (msg) {
                                "reward" -> {
                                    handleRewardStatus(msg, true)
                                }

                                "reward_close" -> {
                                    handleRewardStatus(msg, false)
                                }
                            }
                        }

                        "com.cy.ads.http.page.msg" -> {
                            when (msg) {
                                "pageHap" -> {
                                    // Both page messages mark the run as interrupted, so the
                                    // countdown stops treating the quick app as not yet shown.
                                    markInterrupted()
                                    reportReady(
                                        type = msg,
                                        msg = "Quick app ready",
                                        trackers = adQuickReadyTrackers
                                    )
                                }

                                "pageShow" -> {
                                    mediaCallback.adsShowCallback?.onShow()
                                    markInterrupted()
                                    reportReady(
                                        type = msg,
                                        msg = "Quick app show",
                                        trackers = adQuickShowTrackers
                                    )
                                }

                                "click" -> {
                                    mediaCallback.adsShowCallback?.onClick()
                                    reportEvent(
                                        LogEvent.EVENT.CLICK_QUICK_REWARD,
                                        LogEvent.STATUS.SUCCESS,
                                        code = "0",
                                        msg = "Quick reward click"
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                AdLog.printAndBroadcast(TAG, "onReceive:error:" + e.message)
                reportEvent(msg = "SDK quick communication error:" + e.message)
            }
        }
    }

    /**
     * Only the first call has any effect. A false result still reaches onReward but is not logged
     * as a success event.
     */
    private fun notifyReward(reward: Boolean) {
        if (!rewardSent) {
            rewardSent = true
            mediaCallback.adsShowCallback?.onReward(reward)
            if (reward) reportEvent(result = LogEvent.STATUS.SUCCESS, code = "0", msg = "Quick reward success")
        }
    }

    /**
     * Sends the failure to the callback and the log before finishing, so callers learn of it even
     * though onDestroy later also calls onFinish.
     */
    private fun notifyFailed(message: String) {
        AdLog.logError(TAG, "onFailed: $message")
        mediaCallback.adsShowCallback?.onFailed(message)
        reportEvent(LogEvent.EVENT.SHOW_QUICK_REWARD, msg = message)
        finish()
    }

    /**
     * The status is logged as a successful local query whatever the reward value, so "false" still
     * appears with SUCCESS status.
     */
    private fun handleRewardStatus(type: String, result: Boolean) {
        AdLog.printAndBroadcast(TAG, "Local queryRewardStatus:result:$result")
        reportEvent(result = LogEvent.STATUS.SUCCESS, msg = "Local queryRewardStatus is $result:$type")
        notifyReward(result)
    }

    private fun finishActivity() {
        AdLog.logDebug(TAG, "finish")
        finish()
    }

    /**
     * Also tells the retry helper, so it can react to the quick app having reported a page.
     */
    private fun markInterrupted() {
        interrupted = true
        retry?.interrupted()
    }

    private fun startCountDown() {
        runCatching {
            // The timer is built once and reused; a second call would only restart the same timer.
            if (!::mCountDownTimer.isInitialized) {
                val time = adRewardTime * 1000L
                // With the default 60 seconds the timer runs 60000 ms and ticks every 1000 ms;
                // onFinish means no earlier tick ended the wait, so the reward is queried after
                // the full time.
                mCountDownTimer = object : CountDownTimer(time, 1000) {
                    override fun onFinish() {
                        AdLog.printAndBroadcast(TAG, "onFinish:Countdown timeout, time:$adRewardTime")
                        reportEvent(msg = "Quick app reward timeout")
                        queryRewardStatus()
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        AdLog.logDebug(TAG, "onTick:$millisUntilFinished")
                        // Elapsed time is time minus millisUntilFinished; once it reaches
                        // quickInitTime seconds with no page message, a single failure report is
                        // sent, but the countdown keeps running.
                        if (!showTimedOut && !interrupted && (time - millisUntilFinished) >= MediaConstants.quickInitTime * 1000L) {
                            showTimedOut = true
                            AdLog.logDebug(TAG, "onFailed:Quick app show timeout")
                            reportReady(
                                type = "sdkShowQuickApp",
                                result = LogEvent.STATUS.FAILURE,
                                msg = "Quick app show timeout"
                            )
                        }

                        // While the user is away in the quick app the wait continues; the checks
                        // below run only on ticks while this activity is in the foreground.
                        if (paused) return

                        // Once back in the foreground, stop waiting and query the reward
                        if (!retryTimedOut && !interrupted) {
                            // Back in the foreground with no page message and no retry timeout,
                            // the wait ends only after more than 2000 ms have elapsed: the first
                            // tick at about 0 ms and the ticks up to 2000 ms return, and the tick
                            // at about 3000 ms falls through.
                            if ((time - millisUntilFinished) <= 2 * 1000) return
                            AdLog.printAndBroadcast(TAG, "Resume:Quick app show timeout:3s")
                        } else {
                            if (retryTimedOut) {
                                AdLog.printAndBroadcast(TAG, "Resume:Quick app show retry timeout")
                            }
                            if (interrupted) {
                                AdLog.printAndBroadcast(TAG, "Resume:Quick app show ready")
                            }
                        }
                        // Cancelling before the query stops further ticks from calling
                        // queryRewardStatus again.
                        cancelCountDown()
                        queryRewardStatus()
                    }
                }
            }
            mCountDownTimer.start()
        }
    }

    private fun cancelCountDown() {
        // runCatching absorbs the exception thrown when the timer was never created, for example
        // when the link failed to open.
        runCatching {
            mCountDownTimer.cancel()
        }
    }

    private fun queryRewardStatus() {
        // Without a check id the server cannot be asked, so the user gets no reward and the
        // activity finishes at once.
        if (adRewardCheckId.isEmpty()) {
            reportEvent(msg = "adRewardCheckId is null")
            notifyReward(false)
            finishActivity()
            return
        }
        if (!rewardQueried) {
            rewardQueried = true
            // The network call runs off the main thread, and its result is posted back to the main
            // thread before any activity state is touched.
            ThreadUtils.executeAsync {
                MediaNetworkManager.queryRewardStatus(adRewardCheckId) { result ->
                    AdLog.printAndBroadcast(TAG, "Server queryRewardStatus:result:$result")
                    if (!result) reportEvent(msg = "Server queryRewardStatus is false")
                    ThreadUtils.postToMain {
                        // Cleared on the main thread together with the reward and finish, so the
                        // flag and the callback change in step.
                        rewardQueried = false
                        notifyReward(result)
                        finishActivity()
                    }

                }
            }
        } else {
            // A query is already pending, so this call only finishes the activity; the pending
            // result still arrives through the posted block.
            finishActivity()
        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app process with these two
     * actions reach the receiver; onDestroy unregisters it.
     */
    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.cy.ads.http.msg")
        intentFilter.addAction("com.cy.ads.http.page.msg")
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
    }
}
