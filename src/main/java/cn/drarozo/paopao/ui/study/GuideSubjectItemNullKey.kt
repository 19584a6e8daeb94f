/*
 * Ignores its argument and returns null for any item given.
 */
package cn.drarozo.paopao.ui.study

object GuideSubjectItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
