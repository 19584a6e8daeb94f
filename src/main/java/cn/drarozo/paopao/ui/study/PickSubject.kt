package cn.drarozo.paopao.ui.study

import cn.drarozo.paopao.data.BanksRepository
import cn.drarozo.paopao.data.SubjectDto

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
            // runCatching also swallows cancellation during the visit. The search is then closed
            // and the bank is still selected.
            runCatching { banksRepo.visitTrial(subject.id) }
        }
        setSearchOpen(false)
        onSelectBank(bankId)
    } finally {
        setSelecting(false)
    }
}
