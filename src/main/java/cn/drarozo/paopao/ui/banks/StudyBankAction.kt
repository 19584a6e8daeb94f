/*
 * Binds one bank to the onOpen callback as a no-argument study handler.
 */
package cn.drarozo.paopao.ui.banks

import cn.drarozo.paopao.data.BankDto

internal class StudyBankAction(
    private val onOpen: (BankDto) -> Unit,
    private val bank: BankDto,
) : () -> Unit {
    override fun invoke() {
        onOpen.invoke(bank)
    }
}
