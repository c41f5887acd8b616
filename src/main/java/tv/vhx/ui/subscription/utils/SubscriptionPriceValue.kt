/*
 * Lets callers write subscription.getPriceValue(); the one-argument call inside resolves to the
 * top-level function.
 */
package tv.vhx.ui.subscription.utils

import tv.vhx.inapp.Subscription

fun Subscription.getPriceValue(): Double = getPriceValue(this)
