/*
 * Orders wrong-question rows by wrongCount, fewest first, using compareValues.
 */
package cn.drarozo.paopao.ui.practice

import cn.drarozo.paopao.data.WrongQuestionRow

class WrongCountAscending : Comparator<WrongQuestionRow> {      // 错题次数升序
    override fun compare(a: WrongQuestionRow, b: WrongQuestionRow): Int =
        compareValues(a.wrongCount, b.wrongCount)
}
