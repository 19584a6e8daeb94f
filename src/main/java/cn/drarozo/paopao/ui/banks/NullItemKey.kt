/*
 * A key function that ignores its argument and always returns null.
 */
package cn.drarozo.paopao.ui.banks

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
