/*
 * Exposes the persisted session (token, user and exam id from the app-wide session store) as
 * eagerly started state flows, plus a logged-in flag derived from the token. Because these flows
 * start as null or false before the store emits, the ready flag marks when loggedIn reflects
 * stored data. Callers should wait for ready before routing on loggedIn. Two one-shot slots hold a
 * requested main tab and a route for after login; each consume call returns the value and clears
 * it.
 */
package cn.drarozo.paopao.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.AuthUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SessionViewModel(
    app: Application,
) : AndroidViewModel(app) {
    private val store = PaopaoApp.instance.sessionStore

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /**
     * Starts as null, so null here can mean either "not read yet" or "logged out"; ready tells the
     * two apart.
     */
    val token: StateFlow<String?> =
        store.tokenFlow.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            null,
        )
    val user: StateFlow<AuthUser?> =
        store.userFlow.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            null,
        )
    val examId: StateFlow<String?> =
        store.examIdFlow.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            null,
        )

    /**
     * A blank token counts as logged out, so "" or "  " gives false, the same as null.
     */
    val loggedIn: StateFlow<Boolean> =
        token
            .map { !it.isNullOrBlank() }
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                false,
            )

    private val _pendingMainTab = MutableStateFlow<String?>(null)
    val pendingMainTab: StateFlow<String?> = _pendingMainTab.asStateFlow()
    /**
     * Kept private with no public flow, so it is read only through consumePendingAfterLogin.
     */
    private val _pendingAfterLogin = MutableStateFlow<String?>(null)

    init {
        // 等待首次 token 读出后再标记为就绪。
        viewModelScope.launch {
            // Reads the stored token directly, independent of the eager collector behind token.
            val stored = store.tokenFlow.first()
            // loggedIn has a reader of its own: ready waits until it agrees with the stored token.
            loggedIn.first { it == !stored.isNullOrBlank() }
            _ready.value = true
        }
    }

    fun setExamId(id: String?) {
        // The write runs asynchronously, so examId changes only once the store's flow emits the
        // new value.
        viewModelScope.launch { store.setExamId(id) }
    }

    /** 请求在主界面切换到指定 Tab */
    fun requestMainTab(tab: String) {
        _pendingMainTab.value = tab
    }

    /**
     * Returns null if nothing was requested or the value was already consumed.
     */
    fun consumeMainTab(): String? {
        val v = _pendingMainTab.value
        _pendingMainTab.value = null
        return v
    }

    /** 登录成功后跳转到此路由 */
    fun setPendingAfterLogin(route: String?) {
        _pendingAfterLogin.value = route
    }

    fun consumePendingAfterLogin(): String? {
        val v = _pendingAfterLogin.value
        _pendingAfterLogin.value = null
        return v
    }
}
