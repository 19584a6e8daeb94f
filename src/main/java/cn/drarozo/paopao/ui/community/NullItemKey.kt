/*
 * A key function that ignores its item and always returns null.
 */
package cn.drarozo.paopao.ui.community

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
