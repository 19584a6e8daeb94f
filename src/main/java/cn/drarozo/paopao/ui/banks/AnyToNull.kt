/*
 * Singleton function object that maps any input, null included, to null.
 */
package cn.drarozo.paopao.ui.banks

internal object AnyToNull : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
