/*
 * Function object that ignores its argument and always returns null.
 */
package ch.renridex.drivehub.ui.launcher

internal object RadioStationsCompactNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
