/*
 * Converts between dp, sp and px using the context's display metrics, and reads the screen size
 * and the x-axis pixel density from the WindowManager. Most converters add 0.5 before truncating,
 * so they round to the nearest pixel. The screen-size lookup picks a different API depending on
 * the SDK level.
 */
package com.cy.ads.basic.util

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager

object ScreenUtils {


    fun getDensity(context: Context): Float {
        return context.resources.displayMetrics.density
    }

    /**
     * dp转px
     */
    internal fun dp2px(context: Context, dpValue: Float): Int {
        // Adding 0.5 before toInt rounds to the nearest pixel. For example, 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28 px.
        return (dpValue * getDensity(context) + 0.5f).toInt()
    }

    internal fun dipToPx(context: Context, dp:Int) : Int {
        // applyDimension gives the exact float, and toInt then truncates, so 10 dp at density 2.75
        // yields 27 here, while dp2px yields 28.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), context.resources.displayMetrics).toInt()
    }

    /**
     * x 方向上每英寸的像素点
     */

    internal fun getXdpi(context: Context):Float{
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outMetrics)
        return  outMetrics.xdpi
    }

    /**
     * dp转px
     */
    fun dpToPx(context: Context, dpValue: Float): Int {
        // Does the same rounding conversion as dp2px, but is public.
        return (dpValue * getDensity(context) + 0.5f).toInt()
    }

    /**
     * px转dp
     */
    fun px2dp(context: Context, pxValue: Float): Int {
        // For example, 100 px at density 3 gives 33.33 + 0.5, truncated to 33 dp.
        return (pxValue / getDensity(context) + 0.5f).toInt()
    }

    /**
     * @param context 上下文
     * @return 手机屏幕 宽，高
     */
    internal fun getScreenSize(context: Context): Pair<Int,Int> {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // From API 30 on, the size is the bounds of the current window metrics. Older versions
        // read the default display size through the deprecated getSize.
        return  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds: Rect = windowManager.currentWindowMetrics.bounds
            Pair(bounds.width(),bounds.height())
        } else {
            val metrics = Point()
            windowManager.defaultDisplay.getSize(metrics)
            Pair(metrics.x,metrics.y)
        }
    }

    /**
     * px转sp
     */
    fun px2sp(context: Context, pxValue: Float): Int {
        // scaledDensity includes the user's font scale, so the sp results change with the system
        // text size, unlike the dp results.
        return (pxValue / context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    /**
     * sp转px
     */
    fun sp2px(context: Context, spValue: Float): Int {
        return (spValue * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

}
