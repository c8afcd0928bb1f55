/*
 * Runs work either on the main thread, through one Handler bound to the main Looper, or on a
 * shared pool of six worker threads. Delayed background work is timed on the main Handler and
 * handed to the pool only when the delay expires. Most entry points wrap the block in a catch on
 * Throwable that prints the stack trace, so a failing block does not propagate out of the
 * main-thread callback or pool task. scheduleDelayed instead lets the returned Future carry the
 * exception, and debounce keeps one pending Runnable shared by all callers.
 */
package com.cy.track.info.threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * 异步运行器
 * 用于在主线程、线程池中执行任务
 *
 */
internal object AsyncRunner {
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * The pool is fixed at six threads, so extra submissions wait in its queue; every worker gets
     * the same name from newThread.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(6,::newThread)
    /**
     * This single slot is shared by all debounce callers, so a debounce from one place cancels a
     * pending one from any other.
     */
    private var pendingTask: Runnable? = null

    private fun newThread(runnable:Runnable):Thread{
        return Thread(runnable,"NovaTracker-UtilThread")
    }

    /**
     * 在主线程执行任务（带异常捕获）
     *
     * 使用 post 确保任务在主线程执行
     *
     */
    fun postToMain(run: () -> Unit) {
        mainHandler.post { runSafelyOnMain(run) }
    }

    /**
     * 在线程池中执行任务（带异常捕获）
     *
     * 使用 submit 确保任务在线程池执行
     */
    fun submitToPool(run: () -> Unit) {
        executor.submit { runSafelyOnPool(run) }
    }

    /**
     * 在主线程延迟执行任务
     *
     * 使用 postDelayed 确保任务在主线程延迟执行
     *
     */
    fun postDelayed(delay: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delay)
    }

    /**
     * 防抖：取消上一个尚未执行的任务，再在主线程延迟执行新任务
     */
    fun debounce(delay: Long,block: () -> Unit){
        // 移除之前的任务
        pendingTask?.let { mainHandler.removeCallbacks(it) }

        // A fresh Runnable on each call gives removeCallbacks a distinct target. For example,
        // calls at 0 ms and 200 ms with a delay of 500 run only the second block, at 700 ms.
        val task = Runnable { block() }
        // The slot is not cleared after the task runs; removing an already-run Runnable later does
        // nothing.
        pendingTask = task
        mainHandler.postDelayed(task, delay)
    }

    /**
     * 在主线程取消任务
     *
     * 使用 removeCallbacks 确保任务在主线程取消
     */
    fun cancel(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }

    /**
     * 在异步线程执行任务（带异常捕获）
     *
     * 使用 submit 确保任务在异步线程执行
     *
     */
    fun runInBackground(run: () -> Unit) {
        executor.submit { runSafely(run) }
    }

    /**
     * 在异步线程执行任务（带异常捕获）
     *
     * 使用 submit 确保任务在异步线程执行
     *
     */
    fun runInBackgroundSafely(run: () -> Unit) {
        executor.submit { runSafelyInBackground(run) }
    }

    /**
     * 在异步线程延迟执行任务
     *
     * 使用 postDelayed 确保任务在异步线程延迟执行；
     * 返回的 FutureTask 就是被提交执行的任务，可等待或取消
     *
     */
    fun scheduleDelayed(delay: Long, run: () -> Unit): Future<Unit> {
        // invokeForResult does not catch, so an exception is stored in the FutureTask and rethrown
        // by get() as an ExecutionException.
        val future = FutureTask(Callable { invokeForResult(run) })
        // Cancelling the Future during the delay does not remove this main-thread post, but
        // executing a cancelled FutureTask does nothing, so the block never runs.
        mainHandler.postDelayed({ executor.execute(future) }, delay)
        return future
    }

    /**
     * 在异步线程延迟执行任务（带异常捕获）
     *
     * 使用 postDelayed 确保任务在异步线程延迟执行
     *
     */
    fun postDelayedInBackground(delay: Long, run: () -> Unit) {
        // After the delay, the main thread only submits the block; the block itself runs on a pool
        // worker.
        mainHandler.postDelayed({ runInBackgroundSafely(run) }, delay)
    }

    /**
     * 在主线程延迟执行任务（带异常捕获）
     *
     * 使用 postDelayed 确保任务在主线程延迟执行
     *
     */
    fun postDelayedSafely(delay: Long, run: () -> Unit) {
        mainHandler.postDelayed({ runSafelyDelayed(run) }, delay)
    }

    /**
     * This wrapper and the other runSafely helpers catch Throwable, including Errors, and only
     * print it, so the caller gets no signal that the block failed.
     */
    private fun runSafelyOnMain(run: () -> Unit) {
        try {
            run()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun runSafelyOnPool(run: () -> Unit) {
        try {
            run()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    private fun runSafelyInBackground(run: () -> Unit) {
        try {
            run()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun runSafelyDelayed(run: () -> Unit) {
        try {
            run()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun invokeForResult(block: () -> Unit) {
        block()
    }

    private fun runSafely(run: () -> Unit) {
        try {
            run()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
