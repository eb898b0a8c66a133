/*
 * Marks views as pooling containers and lets views register release listeners, storing both in
 * view tags. A listener holder is created on first use and reused afterwards. The release
 * dispatchers call every listener registered on the views they visit.
 */
package view.pooling

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.ancestors
import androidx.core.view.children

private val poolingContainerListenerTag = ViewTagIds.listenerHolderTag
private val poolingContainerTag = ViewTagIds.containerTag
@SuppressLint("ExecutorRegistration")
fun addPoolingContainerListener(
    view: View,
    listener: PoolingContainerListener
) = view.getOrCreateHolder().addListener(listener)
/**
 * Visits the view itself and all of its descendants, and views without listeners still get an
 * empty holder.
 */
fun dispatchRelease(view: View) {
    view.allViews.forEach { child ->
        child.getOrCreateHolder().notifyRelease()
    }
}
/**
 * Only the direct children are notified, not the ViewGroup itself or deeper descendants.
 */
fun dispatchReleaseChildren(view: ViewGroup) =
    view.children.forEach { child ->
        child.getOrCreateHolder().notifyRelease()
    }

private fun View.getOrCreateHolder(): PoolingContainerListenerHolder {
    var holder = getTag(poolingContainerListenerTag) as PoolingContainerListenerHolder?
    if (holder == null) {
        holder = PoolingContainerListenerHolder()
        setTag(poolingContainerListenerTag, holder)
    }
    return holder
}
/**
 * A missing or non-Boolean tag counts as false.
 */
fun isPoolingContainer(view: View) = view.getTag(poolingContainerTag) as? Boolean ?: false
fun isWithinPoolingContainer(view: View) = view.ancestors.any { it is View && isPoolingContainer(it) }

@SuppressLint("ExecutorRegistration")
fun removePoolingContainerListener(
    view: View,
    listener: PoolingContainerListener
) = view.getOrCreateHolder().removeListener(listener)
fun setPoolingContainer(view: View, enabled: Boolean) = view.setTag(poolingContainerTag, enabled)
