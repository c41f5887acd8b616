/*
 * Divides the price in micros by a million, so 4_990_000 gives 4.99.
 */
package tv.vhx.ui.subscription.utils

import tv.vhx.inapp.Subscription

fun getPriceValue(subscription: Subscription): Double = subscription.priceAmountMicros / 1_000_000.0
