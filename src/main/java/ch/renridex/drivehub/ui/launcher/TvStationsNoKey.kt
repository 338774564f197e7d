/*
 * Function object that ignores whatever it receives and always returns null.
 */
package ch.renridex.drivehub.ui.launcher

internal object TvStationsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
