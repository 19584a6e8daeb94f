package cn.drarozo.paopao.ui.study

import cn.drarozo.paopao.data.BanksRepository
import cn.drarozo.paopao.data.SubjectDto
import kotlinx.coroutines.CancellationException

internal suspend fun pickSubject(
    loggedIn: Boolean,
    ownedBankIds: Set<String>,
    subject: SubjectDto,
    onSelectBank: (String) -> Unit,
    bankId: String,
    banksRepo: BanksRepository,
    setSearchOpen: (Boolean) -> Unit,
    setSelecting: (Boolean) -> Unit,
) {
    // The finally block resets the selecting flag even when selecting the bank throws or the
    // coroutine is cancelled.
    try {
        // Visit a subject that is not owned yet; a failed visit is ignored.
        if (loggedIn && subject.id !in ownedBankIds) {
            // Cancellation during the visit is rethrown, so the search stays open and no bank is
            // selected.
            runCatching { banksRepo.visitTrial(subject.id) }.onFailure { if (it is CancellationException) throw it }
        }
        setSearchOpen(false)
        onSelectBank(bankId)
    } finally {
        setSelecting(false)
    }
}
