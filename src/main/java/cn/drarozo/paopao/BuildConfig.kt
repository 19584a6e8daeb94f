package cn.drarozo.paopao

/** Build constants of the release build; `TEST_ENV` keeps the test-environment badge off. */
object BuildConfig {
    const val TEST_ENV = false
    const val MODE = "release"
    const val PROXY = ""
    const val UID = ""
    const val ACCOUNTS = ""
}
