/*
 * Adapts Retrofit callbacks for BaseResult-wrapped responses into an onSuccess lambda that takes
 * the unwrapped data and an optional onFailed lambda that takes a code and a message. When
 * dispatchOnMain is set, both Retrofit entry points post their handling to the main thread through
 * ThreadUtils.postToMain; otherwise it runs on the thread that invoked the callback. Success needs
 * a 2xx HTTP status and a body code of 0.
 */
package com.cy.ads.basic.network

import com.cy.ads.basic.network.model.BaseResult
import com.cy.ads.basic.thread.ThreadUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HttpCallback<T>(
    private val dispatchOnMain: Boolean = false,
    private val onFailed: ((Int, String) -> Unit)? = null,
    private val onSuccess: (T) -> Unit
) : Callback<BaseResult<T>> {

    companion object {
        /**
         * Reported when no server code exists, which covers transport failures and successful
         * responses with a null body.
         */
        const val DEFAULT_CODE = -1
        const val FAILURE_CODE = 0
    }

    /**
     * Transport failures always carry DEFAULT_CODE, and a null throwable message becomes an empty
     * string.
     */
    override fun onFailure(call: Call<BaseResult<T>>, t: Throwable) {
        if (dispatchOnMain) {
            ThreadUtils.postToMain {
                notifyError(msg = t.message ?: "")
            }
        } else {
            notifyError(msg = t.message ?: "")
        }
    }

    override fun onResponse(call: Call<BaseResult<T>>, response: Response<BaseResult<T>>) {
        if (dispatchOnMain) {
            ThreadUtils.postToMain {
                handleResponse(response)
            }
        } else {
            handleResponse(response)
        }
    }

    /**
     * Errors are dropped when onFailed is null.
     */
    private fun notifyError(code: Int = DEFAULT_CODE, msg: String = "") {
        onFailed?.invoke(code, msg)
    }

    private fun handleResponse(response: Response<BaseResult<T>>) {
        try {
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null && result.code == 0) {
                    // Data may be null; it is passed on unchecked
                    @Suppress("UNCHECKED_CAST")
                    return onSuccess(response.body()?.data as T)
                }
                // Example: HTTP 200 with body code 5 gives onFailed(5, body msg), while HTTP 200
                // with a null body gives onFailed(-1, "Result failed").
                val resultCode: Int = if (result != null) result.code else DEFAULT_CODE
                val msg: String = if (result != null) result.msg else "Result failed"
                notifyError(resultCode, msg)
            } else {
                notifyError(
                    response.code(),
                    response.message() ?: "Response failed"
                )
            }
        } catch (e: Exception) {
            // Exceptions thrown by onSuccess are caught here too, so they are reported as an
            // error carrying the HTTP status code.
            notifyError(response.code(), "Response error: " + e.message)
        }
    }
}
