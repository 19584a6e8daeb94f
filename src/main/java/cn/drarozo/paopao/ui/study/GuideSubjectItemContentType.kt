/*
 * Maps a list index to the content type of the subject at that index; an out-of-range index
 * throws.
 */
package cn.drarozo.paopao.ui.study

import cn.drarozo.paopao.data.SubjectDto

class GuideSubjectItemContentType(
    private val contentType: (SubjectDto) -> Any?,
    private val items: List<SubjectDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
