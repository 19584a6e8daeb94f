/*
 * Orders wrong-question rows by wrongCount, most first, by swapping compareValues arguments.
 */
package cn.drarozo.paopao.ui.practice

import cn.drarozo.paopao.data.WrongQuestionRow

class WrongCountDescending : Comparator<WrongQuestionRow> {      // 错题次数降序
    override fun compare(a: WrongQuestionRow, b: WrongQuestionRow): Int =
        compareValues(b.wrongCount, a.wrongCount)
}
