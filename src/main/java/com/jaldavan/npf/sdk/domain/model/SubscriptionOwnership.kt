/*
 * Pairs an Int result with a Long allowedSince value in one immutable record.
 */
package com.jaldavan.npf.sdk.domain.model

/**
 * As a data class, it compares by both fields and supports copy.
 */
data class SubscriptionOwnership(
    val result: Int,
    val allowedSince: Long,
)
