/*
 * A function that returns null for any item it receives.
 */
package ch.renridex.drivehub.ui.templates

object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
