package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps an item index to the grid span of the item at that index. */
class ItemSpanLookup(
    val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span depends on the item at the index, not the index itself, and the index must lie
     * within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, items[index])
}
