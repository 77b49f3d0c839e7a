package io.fenteno.internal.contracts

/**
 * Base URLs of the SDK's hosts. Each service's reset() picks up a change.
 */
class NetworkConfiguration(
    var apiUrl: String,
    var trackingUrl: String,
    var paywallUrl: String
)
