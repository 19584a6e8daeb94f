package cn.drarozo.paopao.ui.list

/**
 * Content type function that yields null for any item.
 */
object ChapterItemNoContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
