package hashing

/** The app's shared steps of its model classes' hashCode and toString. */
object HashMath {
    /** One step of a hashCode: (h + hash of value) * m; null hashes to 0. */
    @JvmStatic fun accumulate(value: Any?, h: Int, m: Int): Int = (h + (value?.hashCode() ?: 0)) * m

    /** Appends the last value and the closing character, and returns the text. */
    @JvmStatic fun appendClosing(sb: StringBuilder, value: Any?, closing: Char): String =
        sb.append(value).append(closing).toString()

    @JvmStatic fun concat(a: Any?, b: Any?): String = "$a$b"
}
