package com.mivarex.bsaccount

/**
 * View contract that ties a view to its presenter of type T through a mutable property.
 */
interface BaseView<T> {

    var mPresenter: T
}
