package com.jaldavan.npf.sdk.core

import android.app.Application

/**
 * The SDK's entry point: it keeps the application that the SDK works with.
 */
class Sdk {
    companion object {
        var application: Application? = null
            private set

        fun init(application: Application) {
            this.application = application
        }
    }
}
