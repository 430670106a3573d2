/*
 * Converts between byte arrays and lowercase hexadecimal strings, at two characters per byte.
 */
package com.pelnovia.landdar

fun ByteArray.toHex(): String {
    val hexChars = CharArray(size * 2)
    for (j in indices) {
        // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes 255 and prints as ff.
        val v = this[j].toInt() and 0xFF
        hexChars[j * 2] = HEX_ARRAY[v ushr 4]
        hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
    }
    return String(hexChars)
}

fun hexStringToByteArray(str: String): ByteArray {
    // An odd-length string is padded with a leading zero
    val s = if (str.length % 2 != 0) "0$str" else str
    val len = s.length
    val data = ByteArray(len / 2)
    for (i in 0 until len step 2)
        // For example, "abc" is padded to "0abc" and yields the bytes 0x0a and 0xbc.
        data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
    return data
}

private val HEX_ARRAY = "0123456789abcdef".toCharArray()
