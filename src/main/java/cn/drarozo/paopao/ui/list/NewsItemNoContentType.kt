/*
 * A content-type function that returns null for every item.
 */
package cn.drarozo.paopao.ui.list

internal object NewsItemNoContentType : (Any?) -> Any? {
            override fun invoke(item: Any?): Any? = null
        }
