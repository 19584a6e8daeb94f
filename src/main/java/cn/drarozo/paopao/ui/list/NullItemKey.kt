/*
 * A shared function object that maps every item to a null key.
 */
package cn.drarozo.paopao.ui.list

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
