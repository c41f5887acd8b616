/*
 * Builds the Product this app presents. Its id comes from Branded, and its site link is formed
 * from the base URL stored in the preferences plus the site id.
 */
package tv.vhx.branded

import tv.vhx.VHXApplication
import tv.vhx.api.models.Link
import tv.vhx.api.models.Product
import tv.vhx.api.models.ProductLinks
import tv.vhx.util.Branded

object BrandedManager {

    /**
     * The app's own product (Branded.productId) on its site (Branded.siteId).
     */
    fun getBrandedProduct(): Product = Product(
        id = Branded.productId.toLong(),
        links = ProductLinks(site = Link("${VHXApplication.preferences.baseUrl}/sites/${Branded.siteId}"))
    )
}
