/*
 * Turns a per-paper content-type function into an index-based one by looking the paper up in
 * items.
 */
package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.data.PaperDto

class PaperItemContentType(
    private val contentType: (PaperDto) -> Any?,
    private val items: List<PaperDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
