/*
 * Display hooks for network-error and data-load-error pages and their animation.
 */
package com.mivarex.bsaccount.ui

interface NetworkErrorView {

    fun setNetworkErrorPageVisibility(visible: Boolean)

    fun setNetworkErrorAnim(start: Boolean)

    fun setDataLoadErrorPageVisibility(visible: Boolean)

}
