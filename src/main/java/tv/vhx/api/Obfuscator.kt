package tv.vhx.api

/**
 * Stand-in for the app's obfuscator: it hides nothing. Every call hands its input back unchanged
 * (decrypt as its UTF-8 bytes), so the values it is given are stored and read as they are.
 */
object Obfuscator {

    fun decrypt(encrypted: String): ByteArray = encrypted.toByteArray(Charsets.UTF_8)

    fun strEncrypt(plain: String): String = plain

    fun strDecrypt(encrypted: String): String = encrypted
}
