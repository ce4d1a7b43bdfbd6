/*
 * Lowercases a nullable string, then title-cases the first character after each space; null input
 * yields null.
 */
package co.evmevan.eggoid.extension

fun String?.capitalizeFully(): String? = this?.toLowerCase()?.toCharArray()?.apply {
    var startOfWord = true

    for (i in indices) {
        val c = this[i]

        if (c == ' ') {
            startOfWord = true
        } else if (startOfWord) {
            this[i] = Character.toTitleCase(c)
            startOfWord = false
        }
    }
}?.let {
    String(it)
}
