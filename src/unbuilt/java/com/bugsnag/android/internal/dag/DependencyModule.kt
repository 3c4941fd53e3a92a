package com.bugsnag.android.internal.dag

import com.bugsnag.android.internal.BackgroundTaskService
import com.bugsnag.android.internal.TaskType

/**
 * Provides a central place for Bugsnag itself to manage
 * late-initialized Bugsnag dependencies.
 */
abstract class DependencyModule {
    private val properties = mutableListOf<Lazy<*>>()

    /**
     * Creates a lazily evaluated value which is registered so that it is
     * resolved by [resolveDependencies].
     */
    fun <T> future(initializer: () -> T) = lazy(initializer).also {
        this@DependencyModule.properties.add(it)
    }

    /**
     * Causes each and every property created using [future] to evaluate its
     * potentially expensive initializer value.
     */
    fun resolveDependencies(
        service: BackgroundTaskService,
        type: TaskType
    ) {
        // Submission or initializer failures are discarded; a failed lazy is not cached and
        // retries on next access.
        @Suppress("EmptyCatchBlock")
        runCatching {
            service.submitTask(type) {
                // Runs in registration order; get() blocks the caller until all finish.
                properties.forEach {
                    it.value
                }
            }.get()
        }
    }
}
