/*
 * Maps a list index to the content type that the supplied function gives for the item there.
 */
package cn.drarozo.paopao.ui.banks

import cn.drarozo.paopao.data.AiImportTaskItem

class AiImportItemContentType(
    private val contentType: (AiImportTaskItem) -> Any?,
    private val items: List<AiImportTaskItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
