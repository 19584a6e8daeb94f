package cn.drarozo.paopao.ui.practice

/**
 * Upper limit on simultaneous calls to the judging service.
 */
private const val JUDGE_CONCURRENCY = 4          // 判题接口受限并发上限
private const val PROGRESS_THROTTLE_MS = 1_500L  // 进度节流间隔（毫秒）
