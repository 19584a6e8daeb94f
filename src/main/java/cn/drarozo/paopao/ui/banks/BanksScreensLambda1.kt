package cn.drarozo.paopao.ui.banks

/**
 * Ignores its argument, which may be null, and always returns null.
 */
internal object BanksScreensLambda1 : Function1<Any?, Nothing?> {
    public override fun invoke(p: Any?): Nothing? {
        return null
    }
}
