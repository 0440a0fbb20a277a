/*
 * Presenter contract with a single start method that begins the presenter's work.
 */
package com.mivarex.bsaccount

interface BasePresenter {

    fun start()
}
