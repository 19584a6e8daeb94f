package cn.drarozo.paopao.ui.banks

import cn.drarozo.paopao.data.BankDto

/**
 * List item callback; calling it gives onOpen the captured bank.
 */
private class OpenBankFromListAction(
    private val onOpen: (BankDto) -> Unit,
    private val bank: BankDto,
) : () -> Unit {
    override fun invoke() {
        onOpen.invoke(bank)
    }
}
