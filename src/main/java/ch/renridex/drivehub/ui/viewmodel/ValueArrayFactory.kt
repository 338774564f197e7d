/*
 * Produces an all-null array sized to the number of given flows.
 */
package ch.renridex.drivehub.ui.viewmodel

import kotlinx.coroutines.flow.Flow

class ValueArrayFactory(private val flows: Array<Flow<*>>) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> {
        return arrayOfNulls(flows.size)
    }
}
