/*
 * Stand-in for the maker's byte tools library, which no registry serves: only the members that the
 * BLE library calls, written from those calls.
 */
package com.brirenor.tools.data

object ByteUtils {

    // Upper-case hex, two digits a byte, no separators; null in, null out
    fun parseBytesToHexStringDefault(bytes: ByteArray?): String? {
        return bytes?.joinToString("") { String.format("%02X", it) }
    }

    // Joins the pieces in order into one array
    fun concatByteArrayList(list: MutableList<ByteArray>): ByteArray {
        val result = ByteArray(list.sumOf { it.size })
        var offset = 0
        list.forEach {
            it.copyInto(result, offset)
            offset += it.size
        }
        return result
    }

    // Splits bytes into pieces of at most length bytes; null when length is not positive
    fun parseBytesToBytesListByLength(bytes: ByteArray, length: Int): List<ByteArray>? {
        if (length <= 0) return null
        return bytes.toList().chunked(length) { it.toByteArray() }
    }
}
