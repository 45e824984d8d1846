package app.io

/** Encodes this string as UTF-8. */
fun String.asUtf8ToByteArray(): ByteArray = toByteArray(Charsets.UTF_8)

/** Decodes this byte array as UTF-8. */
fun ByteArray.toUtf8String(): String = String(this, Charsets.UTF_8)
