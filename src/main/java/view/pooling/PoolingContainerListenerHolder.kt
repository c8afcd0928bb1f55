package view.pooling

/**
 * Contains a list of [PoolingContainerListener]s to be associated with a View tree using a View tag.
 * New or existing listeners can be registered through Views' [View.addPoolingContainerListener]
 */
internal class PoolingContainerListenerHolder {
    /**
     * Duplicates are allowed, so a listener added twice is notified twice, and removeListener
     * drops only one copy.
     */
    private val listeners = ArrayList<PoolingContainerListener>()

    fun addListener(listener: PoolingContainerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PoolingContainerListener) {
        listeners.remove(listener)
    }

    fun notifyViewRecycled() {
        // Notify listeners in reverse order of registration
        for (i in listeners.lastIndex downTo 0) {
            // Listeners are kept after notifying, so every recycle fires them again. If a listener
            // removes itself here, only already-visited indices shift. Listeners added during the
            // loop are not reached.
            listeners[i].onRelease()
        }
    }
}
