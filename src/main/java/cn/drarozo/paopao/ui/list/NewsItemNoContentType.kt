package cn.drarozo.paopao.ui.list

internal object NewsItemNoKey : (Any?) -> Any? {
            override fun invoke(item: Any?): Any? = null
        }
