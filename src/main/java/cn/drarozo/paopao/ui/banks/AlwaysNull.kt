/*
 * Singleton function object that ignores its argument and returns null.
 */
package cn.drarozo.paopao.ui.banks

internal object AlwaysNull : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
