package cn.drarozo.paopao.ui.list

private object NewsItemNoKey : (Any?) -> Any? {
            override fun invoke(item: Any?): Any? = null
        }
