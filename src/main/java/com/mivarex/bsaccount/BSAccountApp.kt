/*
 * Application entry point that hands its lifecycle work to a new ApplicationDelegate.
 */
package com.mivarex.bsaccount

import miui.external.Application

class BSAccountApp : Application() {

    override fun onCreateApplicationDelegate(): ApplicationDelegate {
        return ApplicationDelegate()
    }
}
