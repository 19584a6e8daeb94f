/*
 * Maps a list index to the key the given function computes for that item; the index must be in
 * range.
 */
package cn.drarozo.paopao.ui.list

private class NewsItemKey(
            private val key: (Any?) -> Any?,
            private val items: List<Any?>,
        ) : (Int) -> Any? {
            override fun invoke(index: Int): Any? {
                val item = items[index]

                return key(item)
            }
        }
