package tv.vhx.util.download.manager

import tv.vhx.api.client.VimeoOTTApiClient

// Kept apart from getProductApiClient(): both compile to the same JVM getter name.
val productApiClient: VimeoOTTApiClient.ProductApiClient
    get() = getProductApiClient()
