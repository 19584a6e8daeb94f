package cn.drarozo.paopao.data

import cn.drarozo.paopao.PaopaoApp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** VIP 状态仓库。 */
class VipStore(private val repo: MeRepository = PaopaoApp.instance.me) {

    private val _status = MutableStateFlow<VipStatus?>(null)
    val status: StateFlow<VipStatus?> = _status.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    suspend fun load(token: String?) {
        // Without a token, status and the loading flag stay unchanged.
        if (token.isNullOrBlank()) return
        _isLoading.value = true
        // Errors other than cancellation are dropped, so status keeps its last value; the loading
        // flag is reset even when cancellation propagates.
        try {
            runCatching { repo.vipMe() }
                .onSuccess { _status.value = it }
                .onFailure { if (it is CancellationException) throw it }
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * An unloaded or non-VIP status reports "0", whatever cards holds.
     */
    fun getCardsText(): String = _status.value?.let {
        if (it.isVip) it.cards.toString() else "0"
    } ?: "0"
}
