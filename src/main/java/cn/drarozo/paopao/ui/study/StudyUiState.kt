/*
 * Holds one immutable snapshot of the study screen: the bank list and current bank, the community
 * feed with its own error, and ready-to-show statistic strings kept beside raw counts.
 */
package cn.drarozo.paopao.ui.study

import cn.drarozo.paopao.data.BankDto
import cn.drarozo.paopao.data.CommunityTopic

/**
 * The defaults describe the state before any data loads: loading is true, and the statistic texts
 * hold zero or dash placeholders.
 */
data class StudyUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val banks: List<BankDto> = emptyList(),
    val bank: BankDto? = null,
    val messages: List<CommunityTopic> = emptyList(),
    val feedExamId: String = "0",
    val feedError: String? = null,
    val totalText: String = "0",
    val accText: String = "0%",
    val doneText: String = "0",
    val todayText: String = "0",
    val doneCount: Int = 0,
    val todaySeconds: Int = 0,
    val userName: String = "同学",
    val examDate: String? = null,
    val checkinStreak: Int = 0,
    val heroTotal: String = "0",
    val heroAccuracy: String = "—",
    val heroProgress: String = "—",
    val heroToday: String = "0分"
)
