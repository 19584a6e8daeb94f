/*
 * Maps an index to the key of the subject at that index; out-of-range indexes throw.
 */
package cn.drarozo.paopao.ui.study

import cn.drarozo.paopao.data.SubjectDto

class GuideSubjectItemKey(
    private val key: (SubjectDto) -> Any?,
    private val items: List<SubjectDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
