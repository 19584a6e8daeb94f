/*
 * Turns a per-item content-type function into one taking an index into the given list; the index
 * must be within the list's bounds.
 */
package cn.drarozo.paopao.ui.list

internal class NewsItemContentType(
            private val contentType: (Any?) -> Any?,
            private val items: List<Any?>,
        ) : (Int) -> Any? {
            override fun invoke(index: Int): Any? {
                val item = items[index]

                return contentType(item)
            }
        }
