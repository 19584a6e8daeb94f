// Stand-in of the QQ Connect SDK (com.tencent.tauth) for running and testing the app here.
package com.tencent.tauth

/** Error of a QQ sign-in (stand-in). */
class UiError(
    @JvmField val errorCode: Int,
    @JvmField val errorMessage: String?,
    @JvmField val errorDetail: String?,
)
