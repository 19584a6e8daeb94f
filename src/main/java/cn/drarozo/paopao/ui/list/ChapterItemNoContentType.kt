package cn.drarozo.paopao.ui.list

/**
 * Default key function that yields null for any item.
 */
object ChapterItemDefaultKey : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
