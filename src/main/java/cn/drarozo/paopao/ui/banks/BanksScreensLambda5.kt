package cn.drarozo.paopao.ui.banks

/**
 * Accepts any value, including null, and always yields null.
 */
internal object BanksScreensLambda5 : Function1<Any?, Nothing?> {
    public override fun invoke(p: Any?): Nothing? {
        return null
    }
}
