/*
 * Loads VIP data with the token's current value, which may be null.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.runtime.State
import cn.drarozo.paopao.data.VipStore

internal suspend fun loadVip(vipStore: VipStore, token: State<String?>) { vipStore.load(token.value) }
