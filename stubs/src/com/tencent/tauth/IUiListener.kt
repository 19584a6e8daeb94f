// Stand-in of the QQ Connect SDK (com.tencent.tauth) for running and testing the app here: the real
// SDK is served by no package registry. Only the members ui/auth/QQAuth.kt calls exist.
package com.tencent.tauth

/** Callback of a QQ sign-in (stand-in; same members as the SDK's interface). */
interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(e: UiError)
    fun onCancel()
    fun onWarning(code: Int)
}
