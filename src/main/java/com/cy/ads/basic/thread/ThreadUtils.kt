/*
 * Runs lambdas on the main thread through one Handler, or on a fixed pool of six threads all named
 * SDK-Thread. Most helpers wrap the work in runCatching so a throw is printed rather than
 * propagated. postDelayed runs its runnable unwrapped, and postDelayedFuture keeps any failure in
 * its task. The delayed pool helpers wait on the main looper and then submit to the pool.
 */
package com.cy.ads.basic.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadFactory

// ---- Threads ----
object ThreadUtils {
    fun postToMain(run: () -> Unit) = com.cy.ads.basic.thread.postToMain(run)
    fun executeAsync(run: () -> Unit) = com.cy.ads.basic.thread.executeAsync(run)
}

val executor: ExecutorService = Executors.newFixedThreadPool(6, ThreadFactory {
    Thread(it, "SDK-Thread")
})
val mainHandler = Handler(Looper.getMainLooper())

fun postToMain(run: () -> Unit) {
    mainHandler.post {
        runCatching { run.invoke() }.onFailure { it.printStackTrace() }
    }
}

fun postDelayedSafe(delay: Long, run: () -> Unit) {
    mainHandler.postDelayed({
        runCatching { run.invoke() }.onFailure { it.printStackTrace() }
    }, delay)
}

fun executeAsync(run: () -> Unit) {
    executor.submit {
        runCatching { run.invoke() }.onFailure { it.printStackTrace() }
    }
}

fun postDelayed(delay: Long, runnable: Runnable) {
    mainHandler.postDelayed(runnable, delay)
}

/**
 * Only removes posts of this same Runnable instance, such as one passed to postDelayed. Lambdas
 * wrapped by the other helpers cannot be removed this way.
 */
fun removeCallbacks(runnable: Runnable) {
    mainHandler.removeCallbacks(runnable)
}

fun postDelayedFuture(delay: Long, run: () -> Unit): Future<Unit> {
    val future = FutureTask<Unit>(run)
    // The returned task itself runs, so get() waits for the work and cancel() stops it; a
    // failure is kept for get().
    mainHandler.postDelayed({
        executor.submit(future)
    }, delay)
    return future
}

/**
 * The delay is timed on the main looper, while the work itself runs on the pool.
 */
fun postDelayedRun(delay: Long, run: () -> Unit) {
    mainHandler.postDelayed({
        executor.submit {
            runCatching { run.invoke() }.onFailure { it.printStackTrace() }
        }
    }, delay)
}
