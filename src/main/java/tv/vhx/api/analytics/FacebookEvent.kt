package tv.vhx.api.analytics

import android.os.Bundle
import java.util.Currency

/**
 * One Facebook app event: its kind, parameters and, for checkout and purchase, the price.
 */
internal class FacebookEvent(
    val type: Type,
    val bundle: Bundle,
    val priceValue: Double? = null,
    val currency: Currency? = null
) {
    enum class Type { CUSTOM, INITIATED_CHECKOUT, PURCHASE, COMPLETED_REGISTRATION }
}
