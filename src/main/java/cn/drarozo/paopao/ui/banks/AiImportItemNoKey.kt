/*
 * Key function that returns null for any item it receives.
 */
package cn.drarozo.paopao.ui.banks

object AiImportItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
