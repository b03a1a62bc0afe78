/*
 * Normalizes country names that start with a space: each one is split into words at spaces and
 * hyphens and joined again with a single separator, which drops leading and repeated whitespace.
 * Names without a leading space pass through unchanged. getCountriesWithoutGaps applies this to
 * every entry of a list and keeps their order, and getCountryWithoutFirstGaps applies it to a
 * single string.
 */
package net.taltetix.app.utils

import java.util.regex.Matcher
import java.util.regex.Pattern

object CountriesParser {

    fun getCountriesWithoutGaps(data: List<String>?): List<String>{
        val arrayList = arrayListOf<String>()

        // A word is a run of anything but spaces and hyphens, so accented letters and apostrophes
        // stay in it: " Côte d'Ivoire" gives "Côte d'Ivoire".
        val pattern: Pattern = Pattern.compile("[^\\s-]+", Pattern.CASE_INSENSITIVE)

        // Null data gives an empty list; add(index, ...) appends, since index always equals the
        // current size.
        data?.forEachIndexed { index, s ->
            if (s.first() == ' '){

                val matcher: Matcher = pattern.matcher(s)
                arrayList.add(index, "")

                // Any hyphen makes every separator a hyphen, so " a b-c" builds "a-b-c-".
                if (s.contains("-")) {

                    while (matcher.find()) {
                        arrayList[index] += matcher.group() + "-"
                    }

                } else {
                    while (matcher.find()) {
                        arrayList[index] += matcher.group() + " "
                    }
                }

                // Drops the separator appended after the last word, so "a-b-c-" becomes "a-b-c".
                arrayList[index] = arrayList[index].substring(0, arrayList[index].length - 1)

            } else {
                arrayList.add(index, s)
            }
        }

        return  arrayList
    }
    fun getCountryWithoutFirstGaps(country: String): String{

        var newCountry = country
        val pattern: Pattern = Pattern.compile("[^\\s-]+", Pattern.CASE_INSENSITIVE)

        if (newCountry.first() == ' '){

            val matcher: Matcher = pattern.matcher(newCountry)
            newCountry = ""

            if (country.contains("-")) {

                while (matcher.find()) {
                    newCountry += matcher.group() + "-"
                }

            } else {
                while (matcher.find()) {
                    newCountry += matcher.group() + " "
                }
            }

            newCountry = newCountry.substring(0, newCountry.length - 1)

        }

        return newCountry
    }
}
