/*
 * Converts text between colon-delimited keys such as ":AA-16:" and the emoji characters they stand
 * for, in both directions. Two key-to-code-point tables hold the mapping. Both methods choose
 * between the tables by the device's API level, so on one device they work against the same table.
 * Encoding walks the chosen table and replaces every occurrence of each key, except that four keys
 * expand to the multi-code-point strings built in the sequence fields. Decoding first collapses
 * those four strings back to their keys, then replaces each remaining single code point with the
 * first key that maps to it.
 */
package net.taltetix.app.utils

import android.os.Build

/**
 * Keeps no state between calls: both methods read Build.VERSION.SDK_INT and the current table
 * fields each time they run.
 */
object EmojiParser {

    /**
     * Key-to-code-point table used above API 21. Every key ends with a colon, so ":AA-1:" can't
     * match inside ":AA-10:" or ":AA-12:", whatever order the entries are replaced in. Some code
     * points appear under more than one key (0x1F642 for ":AA-1:" and ":AA-12:"), which makes
     * decoding many-to-one. Because the field is a var, reassigning it changes what both methods
     * produce from the next call on.
     */
    var emojis: Map<String, Int> =
        mapOf<String, Int>(
                ":AA-1:" to 0x1F642,
                ":AA-3:" to 0x1F603,
                ":AA-5:" to 0x1F606,
                ":AA-6:" to 0x1F605,
                ":AA-7:" to 0x1F602,
                ":AA-8:" to 0x1F923,
                ":AA-9:" to 0x263A,
                ":AA-10:" to 0x1F60A,
                ":AA-11:" to 0x1F607,
                ":AA-12:" to 0x1F642,
                ":AA-13:" to 0x1F643,
                ":AA-14:" to 0x1F609,
                ":AA-15:" to 0x1F60C,
                ":AA-16:" to 0x1F60D,
                ":AA-17:" to 0x1F618,
                ":AA-18:" to 0x1F617,
                ":AA-21:" to 0x1F60B,
                ":AA-22:" to 0x1F61C,
                ":AA-24:" to 0x1F61B,
                ":AA-26:" to 0x1F917,
                ":AA-28:" to 0x1F60E,
                ":AA-30:" to 0x1F920,
                ":AA-31:" to 0x1F60F,
                ":AA-34:" to 0x1F614,
                ":AA-36:" to 0x1F615,
                ":AA-42:" to 0x1F629,
                ":AA-43:" to 0x1F624,
                ":AA-44:" to 0x1F620,
                ":AA-45:" to 0x1F621,
                ":AA-47:" to 0x1F610,
                ":AA-53:" to 0x1F632,
                ":AA-56:" to 0x1F631,
                ":AA-60:" to 0x1F625,
                ":AA-61:" to 0x1F924,
                ":AA-62:" to 0x1F62D,
                ":AA-65:" to 0x1F634,
                ":AA-66:" to 0x1F644,
                ":AA-67:" to 0x1F914,
                ":AA-68:" to 0x1F925,
                ":AA-69:" to 0x1F62C,
                ":AA-70:" to 0x1F910,
                ":AA-72:" to 0x1F927,
                ":AA-74:" to 0x1F912,
                ":AA-75:" to 0x1F915,
                ":AA-80:" to 0x1F4A9,
                ":AA-81:" to 0x1F47B,
                ":AA-87:" to 0x1F383,
                ":AA-88:" to 0x1F63A,
                ":AA-91:" to 0x1F63B,
                ":AA-92:" to 0x1F63C,
                ":AA-93:" to 0x1F63D,
                ":AA-99:" to 0x1F44F,
                ":AA-101:" to 0x1F91D,
                ":AA-102:" to 0x1F44D,
                ":AA-109:" to 0x270C,
                ":AA-128:" to 0x1F48D,
                ":AA-129:" to 0x1F484,
                ":AA-130:" to 0x1F48B,
                ":AA-131:" to 0x1F444,
                ":AA-137:" to 0x1F440,
                ":AA-143:" to 0x1F467,
                ":AA-145:" to 0x1F469,
                ":AA-146:" to 0x2640,
                ":AA-147:" to 0x2642,
                ":AA-154:" to 0x1F46E,
                ":AA-177:" to 0x200D,
                ":AA-178:" to 0x1F468,
                ":AA-197:" to 0x1F470,
                ":AA-224:" to 0x1F483,
                ":AA-226:" to 0x1F46F,
                ":AA-235:" to 0x1F491,
                ":bb-1:" to 0x1F436,
                ":bb-3:" to 0x1F42D,
                ":bb-5:" to 0x1F430,
                ":bb-6:" to 0x1F98A,
                ":bb-8:" to 0x1F43C,
                ":bb-10:" to 0x1F42F,
                ":bb-20:" to 0x1F412
        )

    /**
     * Same keys as emojis, with different code points on some entries. It repeats more values:
     * 0x1F637 stands for ":AA-72:", ":AA-74:" and ":AA-75:", so all three decode as ":AA-72:", the
     * first of them in map order. ":bb-6:" here shares 0x1F63A with the earlier ":AA-88:", so it
     * decodes as ":AA-88:".
     */
    var emojisForLollipop: Map<String, Int> =
        mapOf<String, Int>(
                ":AA-1:" to 0x1F603,
                ":AA-3:" to 0x1F603,
                ":AA-5:" to 0x1F606,
                ":AA-6:" to 0x1F605,
                ":AA-7:" to 0x1F602,
                ":AA-8:" to 0x1F602,
                ":AA-9:" to 0x263A,
                ":AA-10:" to 0x1F60A,
                ":AA-11:" to 0x1F607,
                ":AA-12:" to 0x1F603,
                ":AA-13:" to 0x1F606,
                ":AA-14:" to 0x1F609,
                ":AA-15:" to 0x1F60C,
                ":AA-16:" to 0x1F60D,
                ":AA-17:" to 0x1F618,
                ":AA-18:" to 0x1F617,
                ":AA-21:" to 0x1F60B,
                ":AA-22:" to 0x1F61C,
                ":AA-24:" to 0x1F61B,
                ":AA-26:" to 0x1F64B,
                ":AA-28:" to 0x1F60E,
                ":AA-30:" to 0x1F46E,
                ":AA-31:" to 0x1F60F,
                ":AA-34:" to 0x1F614,
                ":AA-36:" to 0x1F615,
                ":AA-42:" to 0x1F625,
                ":AA-43:" to 0x1F624,
                ":AA-44:" to 0x1F620,
                ":AA-45:" to 0x1F621,
                ":AA-47:" to 0x1F610,
                ":AA-53:" to 0x1F632,
                ":AA-56:" to 0x1F631,
                ":AA-60:" to 0x1F625,
                ":AA-61:" to 0x1F61D,
                ":AA-62:" to 0x1F62D,
                ":AA-65:" to 0x1F634,
                ":AA-66:" to 0x1F613,
                ":AA-67:" to 0x1F61F,
                ":AA-68:" to 0x1F615,
                ":AA-69:" to 0x1F62C,
                ":AA-70:" to 0x1F62F,
                ":AA-72:" to 0x1F637,
                ":AA-74:" to 0x1F637,
                ":AA-75:" to 0x1F637,
                ":AA-80:" to 0x1F4A9,
                ":AA-81:" to 0x1F47B,
                ":AA-87:" to 0x1F383,
                ":AA-88:" to 0x1F63A,
                ":AA-91:" to 0x1F63B,
                ":AA-92:" to 0x1F63C,
                ":AA-93:" to 0x1F63D,
                ":AA-99:" to 0x1F44F,
                ":AA-101:" to 0x1F44C,
                ":AA-102:" to 0x1F44D,
                ":AA-109:" to 0x270C,
                ":AA-128:" to 0x1F48D,
                ":AA-129:" to 0x1F484,
                ":AA-130:" to 0x1F48B,
                ":AA-131:" to 0x1F444,
                ":AA-137:" to 0x1F440,
                ":AA-143:" to 0x1F467,
                ":AA-145:" to 0x1F469,
                ":AA-146:" to 0x2640,
                ":AA-147:" to 0x2642,
                ":AA-154:" to 0x1F46E,
                ":AA-177:" to 0x1F469,
                ":AA-178:" to 0x1F468,
                ":AA-197:" to 0x1F470,
                ":AA-224:" to 0x1F483,
                ":AA-226:" to 0x1F46F,
                ":AA-235:" to 0x1F491,
                ":bb-1:" to 0x1F436,
                ":bb-3:" to 0x1F42D,
                ":bb-5:" to 0x1F430,
                ":bb-6:" to 0x1F63A,
                ":bb-8:" to 0x1F43C,
                ":bb-10:" to 0x1F42F,
                ":bb-20:" to 0x1F412
        )

    /**
     * Three code points concatenated into one string. Character.toChars gives two UTF-16 chars for
     * each code point above 0xFFFF and one for 0x200D, so the string is five chars long.
     */
    val aa177_VALUE =
            String(Character.toChars(0x1F469)) +
                    String(Character.toChars(0x200D)) +
                    String(Character.toChars(0x1F4BC))
    /**
     * Differs from aa177_VALUE only in its first code point, 0x1F468 instead of 0x1F469. Neither
     * string contains the other, so the order in which decoding collapses them doesn't change the
     * outcome.
     */
    val aa178_VALUE =
            String(Character.toChars(0x1F468)) +
                    String(Character.toChars(0x200D)) +
                    String(Character.toChars(0x1F4BC))

    /**
     * Four code points ending in 0xFE0F. This string and aa147_VALUE share their first two code
     * points and differ only in the third, 0x2640 against 0x2642, which are also the values both
     * tables give ":AA-146:" and ":AA-147:".
     */
    val aa146_VALUE =
            String(Character.toChars(0x1F471)) +
                    String(Character.toChars(0x200D)) +
                    String(Character.toChars(0x2640)) +
                    String(Character.toChars(0xFE0F))
    val aa147_VALUE =
            String(Character.toChars(0x1F471)) +
                    String(Character.toChars(0x200D)) +
                    String(Character.toChars(0x2642)) +
                    String(Character.toChars(0xFE0F))

    /**
     * Returns a new string with each table key replaced by its emoji, and a null message gives an
     * empty string. Every occurrence of a key is replaced in one step per table entry. The
     * inserted characters hold no colon, so a replacement can't join with the text beside it to
     * form a new key. Example: "hi :AA-16::AA-16:" becomes "hi " followed by two copies of the
     * 0x1F60D character.
     */
    fun replaceKeyWithUnicode(message: String?): String {
        // At or below API level 21, emojisForLollipop is used.
        val emojiList = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) emojisForLollipop else emojis
        var result = message ?: ""
        for (emoji in emojiList.entries) {
            result =
                    when (emoji.key) {
                        ":AA-146:" -> {
                            result.replace(emoji.key, aa146_VALUE)
                        }
                        ":AA-147:" -> {
                            result.replace(emoji.key, aa147_VALUE)
                        }
                        ":AA-177:" -> {
                            result.replace(emoji.key, aa177_VALUE)
                        }
                        ":AA-178:" -> {
                            result.replace(emoji.key, aa178_VALUE)
                        }
                        else -> {
                            // Character.toChars builds a surrogate pair for values above 0xFFFF
                            // and a single char for values such as 0x263A or 0x270C.
                            result.replace(emoji.key, String(Character.toChars(emoji.value)))
                        }
                    }
        }
        return result
    }

    /**
     * Reverses replaceKeyWithUnicode on the same device's table, and a null message gives an empty
     * string. A key whose code point is shared with an earlier key doesn't survive the round trip:
     * on API 21, ":AA-8:" encodes to 0x1F602 and comes back as ":AA-7:".
     */
    fun replaceUnicodeWithKey(message: String?): String {
        val emojiList = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) emojisForLollipop else emojis
        // Multi-codepoint sequences go first, before their single parts are replaced
        var result =
                (message ?: "").replace(aa177_VALUE, ":AA-177:")
                        .replace(aa178_VALUE, ":AA-178:")
                        .replace(aa146_VALUE, ":AA-146:")
                        .replace(aa147_VALUE, ":AA-147:")
        for (emoji in emojiList.entries) {
            // When a code point appears under several keys, the first key in map order wins,
            // because the first replace consumes every match. In emojis, 0x1F642 always comes back
            // as ":AA-1:", never ":AA-12:". In emojisForLollipop, 0x1F603 from ":AA-1:", ":AA-3:"
            // or ":AA-12:" all comes back as ":AA-1:".
            // The four sequence keys decode to their whole sequence, so their single code points
            // (a lone man, sign or joiner) are left as they are.
            if (emoji.key in listOf(":AA-146:", ":AA-147:", ":AA-177:", ":AA-178:")) continue
            // Keys are plain ASCII, so a key written by one pass can't be matched by the code
            // point of a later pass in this loop.
            result = result.replace(String(Character.toChars(emoji.value)), emoji.key)
        }
        return result
    }
}
