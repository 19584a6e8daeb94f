/*
 * Maps a list index to the key the given function derives from that paper.
 */
package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.data.PaperDto

class ChapterItemKeyProvider(
    private val key: Function1<Any, Any>,
    private val items: List<PaperDto>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
