/*
 * Holds one ad break's time offset as text and strips its fractional seconds in place.
 */
package vn.zentalix.vast.model

class TimeMark {
    lateinit var time: String

    fun trimMillis(): String {
        if (time.contains(".")) {
            time = time.substring(0, time.indexOf("."))
        }
        return time
    }
}
