/*
 * Turns a per-paper key function into an index-based one over the given paper list.
 */
package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.data.PaperDto

class PaperItemKey(
    private val key: (PaperDto) -> Any,
    private val items: List<PaperDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
