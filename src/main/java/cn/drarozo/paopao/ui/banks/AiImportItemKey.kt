/*
 * Maps a list index to the key that the supplied function derives for the item there.
 */
package cn.drarozo.paopao.ui.banks

import cn.drarozo.paopao.data.AiImportTaskItem

class AiImportItemKey(
    private val key: (AiImportTaskItem) -> Any?,
    private val items: List<AiImportTaskItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
