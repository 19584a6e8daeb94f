/*
 * Turns a per-item key function into an index lookup over items.
 */
package cn.drarozo.paopao.ui.community

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
