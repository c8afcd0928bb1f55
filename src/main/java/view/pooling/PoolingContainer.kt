package view.pooling

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.children
import androidx.core.view.ancestors

/**
 * Whether this View should be considered an explicit Pooling Container, regardless of whether
 * it is currently attached or has a child or parent pooling container.
 *
 * It is important that pooling containers are marked correctly so that [PoolingContainerListener]s
 * are notified when their View [onRelease]d.
 */
public var View.isPoolingContainer: Boolean
    get() = getTag(poolingContainerTag) as? Boolean ?: false
    set(value) {
        setTag(poolingContainerTag, value)
    }

@SuppressLint("ExecutorRegistration")
public fun View.addPoolingContainerListener(listener: PoolingContainerListener) {
    getOrCreateListenerHolder().addListener(listener)
}

@SuppressLint("ExecutorRegistration")
public fun View.removePoolingContainerListener(listener: PoolingContainerListener) {
   // Like adding, this tags the view with an empty holder when none exists yet.
   getOrCreateListenerHolder().removeListener(listener)
}

/**
 * ancestors yields only ancestors, never this view itself; the type check skips non-View parents
 * such as the view root.
 */
public fun View.isInPoolingContainer(): Boolean = ancestors.any { it is View && it.isPoolingContainer }

private val poolingContainerTag = ViewTagIds.id.is_pooling_container_tag
private val poolingContainerListenerHolderTag = ViewTagIds.id.pooling_container_listener_holder_tag


/**
 * Creates and returns a [PoolingContainerListenerHolder] and tags this View with it.
 * If one is already set, it is returned without creating a new one.
 */
private fun View.getOrCreateListenerHolder(): PoolingContainerListenerHolder {
    // The cast throws ClassCastException if this tag id holds anything other than a holder, so
    // only this file should set it.
    var holder = getTag(poolingContainerListenerHolderTag) as PoolingContainerListenerHolder?
    if (holder == null) {
        holder = PoolingContainerListenerHolder()
        setTag(poolingContainerListenerHolderTag, holder)
    }
    return holder
}

/**
 * For each View contained in this View tree, recursively notify any View or children-of-View which
 * has added [PoolingContainerListener] to their [PoolingContainerListenerHolder].
 */
public fun View.setContainerChildrenRelease() {
    // allViews covers this view itself and every descendant, and a holder is created on each
    // visited view even if it has no listeners.
    allViews.forEach {
        it.getOrCreateListenerHolder().notifyViewRecycled()
    }
}

/**
 * Only direct children are notified; this group itself and deeper descendants are not.
 */
public fun ViewGroup.setContainerAllChildrenRecycled() {
    children.forEach {
        it.getOrCreateListenerHolder().notifyViewRecycled()
    }
}
