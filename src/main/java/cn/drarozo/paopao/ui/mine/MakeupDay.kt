/*
 * Passes the day and optional token straight to the store; failures reach the caller.
 */
package cn.drarozo.paopao.ui.mine

import cn.drarozo.paopao.data.CheckinStore

/** 对指定日期发起补签。 */
internal suspend fun submitMakeup(store: CheckinStore, day: String, token: String?) {
    store.makeup(day, token)
}
