package view.pooling

import androidx.annotation.UiThread

/**
 * These can be attached to any View by calling [View.addPoolingContainerListener].
 */
public fun interface PoolingContainerListener {
    /**
     * Called when the given View is recycled and its state should be cleaned up.
     */
    @UiThread
    public fun onRelease()
}
