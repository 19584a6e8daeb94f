package cn.drarozo.paopao.ui.study

import cn.drarozo.paopao.data.BankDto
import cn.drarozo.paopao.data.BanksRepository
import kotlinx.coroutines.CancellationException

internal class GuideBankRemoval(
    private val bank: BankDto,
    private val getRemovingIds: () -> Set<String>,
    private val setRemovingIds: (Set<String>) -> Unit,
    private val banksRepo: BanksRepository,
    private val getMyBanks: () -> List<BankDto>,
    private val setMyBanks: (List<BankDto>) -> Unit,
    private val getCurrentBankId: () -> String?,
    private val onSelectionCleared: () -> Unit,
    private val setError: (String) -> Unit,
) {
    suspend operator fun invoke() {
        // The id stays in the set until the finally block, covering success, failure and a missing
        // subject id.
        setRemovingIds(getRemovingIds() + bank.id)
        try {
            // Without a subject id there is nothing to remove; the finally block still clears the flag.
            banksRepo.removeTrial(bank.subjectId ?: return)
            // The bank leaves the local list only after removeTrial returns, so a failed call
            // keeps it shown.
            setMyBanks(getMyBanks().filter { it.id != bank.id })
            if (getCurrentBankId() == bank.id) onSelectionCleared()
        } catch (e: Exception) {
            // Cancellation is no failure to show; a failure with no message falls back to the fixed
            // retry text.
            if (e is CancellationException) throw e
            setError(e.message ?: "移除失败，请重试")
        } finally {
            setRemovingIds(getRemovingIds() - bank.id)
        }
    }
}
