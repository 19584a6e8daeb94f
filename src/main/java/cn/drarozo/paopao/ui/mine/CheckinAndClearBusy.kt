package cn.drarozo.paopao.ui.mine

import cn.drarozo.paopao.data.CheckinStore

internal suspend fun submitCheckin(
    store: CheckinStore,
    token: String?,
    setCheckingIn: (Boolean) -> Unit,
) {
    try {
        store.checkin(token)
    } finally {
        // Cleared on every outcome, so a failed request cannot leave the button disabled.
        setCheckingIn(false)
    }
}
