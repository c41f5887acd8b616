package tv.vhx.api

/**
 * The older synchronous (Call-based) authenticated API. No endpoint of it is used any more.
 */
interface LegacyApiServices
