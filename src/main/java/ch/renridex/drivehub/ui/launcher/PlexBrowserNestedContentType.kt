/*
 * Turns a per-element content type function into an index lookup over items.
 */
package ch.renridex.drivehub.ui.launcher

/** Content type per nested item */
private class PlexBrowserNestedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
