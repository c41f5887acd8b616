package tv.vhx.api.models

/**
 * The products a customer is subscribed to.
 */
data class CustomerEmbedded(val products: List<Product>? = null)
