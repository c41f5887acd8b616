package tv.vhx.api.models.subscription

import tv.vhx.api.models.JSONModel

/**
 * A user who is signing up, kept until the backend has confirmed the subscription.
 */
data class SubscriptionUser(
    val name: String? = null,
    val email: String? = null
) : JSONModel()
