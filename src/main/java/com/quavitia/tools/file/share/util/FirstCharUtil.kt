/*
 * Maps the first non-blank character of a name to an index letter: Latin letters directly, other
 * characters by encoding them in GB2312 and finding their code's range in two parallel tables.
 */
package com.quavitia.tools.file.share.util

import java.nio.charset.Charset

/**
 * Index letter of a name for the contacts A–Z bar: a Latin letter gives itself in upper case, a
 * common Chinese character (GB2312 level 1) gives the initial of its pinyin, anything else '#'.
 */
object FirstCharUtil {

    /**
     * First GB2312 area/position code of each initial, in the order of [LETTERS]; the last entry
     * closes the range of 'Z'. Level-1 characters are ordered by pinyin, so a code falls in the
     * range of its initial.
     */
    private val AREA_START = intArrayOf(
        1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
        3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590
    )
    private val LETTERS = charArrayOf(
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z'
    )

    fun first(name: String?): Char {
        // Null, empty or blank names give '#'.
        val ch = name?.trim()?.firstOrNull() ?: return '#'
        if (ch in 'a'..'z' || ch in 'A'..'Z') return ch.uppercaseChar()
        val bytes = try {
            ch.toString().toByteArray(Charset.forName("GB2312"))
        } catch (e: Exception) {
            return '#'
        }
        // Characters GB2312 can't encode become a single replacement byte, so they also end here
        // with '#'.
        if (bytes.size != 2) return '#'
        // Each byte minus 160 gives the area and the position; bytes 176 and 161 give 16*100 + 1 =
        // 1601, the first 'A' code.
        val code = ((bytes[0].toInt() and 0xff) - 160) * 100 + ((bytes[1].toInt() and 0xff) - 160)
        // LETTERS has one entry fewer than AREA_START, so i + 1 stays in bounds; codes below 1601
        // or from 5590 up give '#'.
        for (i in LETTERS.indices) {
            if (code >= AREA_START[i] && code < AREA_START[i + 1]) return LETTERS[i]
        }
        return '#'
    }
}
