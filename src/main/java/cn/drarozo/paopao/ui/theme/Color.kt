package cn.drarozo.paopao.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 前端颜色速查表（命名 token 汇总）。
 *
 * 真正的 ColorScheme 在 [Theme.kt] 的 LightColors 里装配；本文件给出品牌语义值
 * （BrandBlue / SuccessGreen ...），组件层用这里的语义；Theme 用它们填 scheme。
 */

// 品牌主色
val BrandBlue = Color(0xFF2F6FE0)
/**
 * The dark variant is used as onPrimaryContainer in the theme, so changing it changes text
 * contrast on primary containers.
 */
val BrandBlueDark = Color(0xFF1E4FA8)
val BrandInk = Color(0xFF2F4F8C)
val SuccessGreen = Color(0xFF1FAE91)
/**
 * WechatGreen and WechatPayGreen are deliberately different values, one for login and one for
 * payment, and should not be merged.
 */
val WechatGreen = Color(0xFF07C160)   // 微信登录按钮
val WechatPayGreen = Color(0xFF1AAD19) // 微信支付按钮
val AlipayBlue = Color(0xFF1677FF)    // 支付宝品牌蓝
val QQBlue = Color(0xFF12B7F5)        // QQ 品牌蓝
val QQSoft = Color(0xFFCBEFFD)        // QQ 入口浅蓝底
val DangerRed = Color(0xFFE54D42)

/** 灰阶 / 状态色 */
val PageBg = Color(0xFFEEF1F6)        // 浅蓝灰页面背景
val CardBorder = Color(0xFFE6EAF0)    // 卡片描边
val TextPrimary = Color(0xFF1C2330)          // 页面最强文字
val TextMuted = Color(0xFF7A8190)             // 页面次级说明
val TextTertiary = Color(0xFF9AA3B2)         // 弱关联元数据
val NavUnselected = Color(0xFF8A93A3)        // 底部 Tab 未选中 icon/label
val OptionSelectedBg = Color(0xFFEEF3FE)     // 选项选中态背景
val OptionCorrectBg = Color(0xFFE8F8EF)      // 选项正确态绿底
val OptionWrongBg = Color(0xFFFDECEA)        // 选项错误态红底
/**
 * These three answer-sheet colors must stay easy to tell apart, because the grid shows answered,
 * unanswered and history states side by side.
 */
val SheetAnswered = Color(0xFFCFE0FF)        // 答题卡网格已答色
val SheetUnanswered = Color(0xFFF0F0F0)      // 答题卡网格未答色
val SheetHist = Color(0xFFEDF3FE)            // 答题卡网格历史已答色
