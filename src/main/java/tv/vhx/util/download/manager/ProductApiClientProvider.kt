package tv.vhx.util.download.manager

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.BrandedManager

/**
 * The API client of the app's branded product.
 */
fun getProductApiClient(): VimeoOTTApiClient.ProductApiClient =
    VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())
