/*
 * Key function that yields null for every item, whatever it is.
 */
package ch.renridex.drivehub.ui.media

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
