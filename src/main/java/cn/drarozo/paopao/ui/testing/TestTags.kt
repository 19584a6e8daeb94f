/*
 * Holds the testTag strings that screens attach to composables and that UI tests look up. Most are
 * fixed constants grouped by screen. A few functions build dynamic tags by appending a title, name
 * or id to a fixed prefix, so a test has to pass exactly the same text the screen uses. Constants
 * and function results share one string space, so a duplicated tag would match more than one node.
 */
package cn.drarozo.paopao.ui.testing

/**
 * 跨组件共享的 testTag 常量。
 *
 * 单点管理：组件与测试引用同一份常量，字符串变了一边会编译报错而非运行期静默失效。
 */
object TestTags {
    // ── 登录页静态标签 ────────────

    const val LOGIN_SCREEN = "login_screen"
    const val LOGIN_ERROR = "login_error"
    const val LOGIN_AGREE = "login_agree"
    const val LOGIN_SUBMIT = "login_submit"
    const val LOGIN_MORE = "login_more"
    const val LOGIN_PASSWORD = "login_password"

    const val LOGIN_CODE = "login_code"
    const val LOGIN_SEND_CODE = "login_send_code"
    const val LOGIN_ACCOUNT = "login_account"

    /** 快捷登录入口。 */
    const val LOGIN_QUICK_ENTRY = "login_quick_entry"

    /** 微信登录圆按钮。 */
    const val LOGIN_CIRCLE_WECHAT = "login_circle_wechat"

    /** 密码登录圆按钮。 */
    const val LOGIN_CIRCLE_PASSWORD = "login_circle_password"

    /** 验证码登录圆按钮。 */
    const val LOGIN_CIRCLE_CODE = "login_circle_code"

    /** 三方登录区块。 */
    const val LOGIN_THIRD_PARTY_SECTION = "login_third_party"

    // ── 「更多登录方式」条目（动态：前缀 + 标题）────────────

    fun loginMoreEntry(title: String) = "login_more_entry_$title"
    /**
     * These are const vals, so they cannot call loginMoreEntry; each one repeats the same prefix
     * by hand. For example, loginMoreEntry("注册账号") yields exactly LOGIN_MORE_REGISTER, and a
     * changed prefix has to be edited here as well.
     */
    const val LOGIN_MORE_REGISTER = "login_more_entry_注册账号"
    const val LOGIN_MORE_PASSWORD = "login_more_entry_密码登录"
    /**
     * The title contains a space, so the tag does too, and a lookup has to match it character for
     * character.
     */
    const val LOGIN_MORE_QQ = "login_more_entry_QQ 登录"
    const val LOGIN_MORE_ALIPAY = "login_more_entry_支付宝登录"

    // ── 「更多登录方式」底部抽屉与入口 ────────────

    /** 「忘记密码」条目。 */
    const val LOGIN_MORE_RESET = "login_more_entry_忘记密码"

    /** 底部抽屉本体容器。 */
    const val LOGIN_MORE_SHEET = "login_more_sheet"

    /**
     * This uses the same entry prefix as the constants above, so it also equals loginMoreEntry
     * called with its title.
     */
    const val LOGIN_MORE_CONTACT = "login_more_entry_其他问题咨询"

    // ── 注册 / 重置密码 ────────────

    const val REGISTER_SUBMIT = "register_submit"
    const val RESET_SUBMIT = "reset_submit"

    // ── 主壳 4 Tab 标签 ────────────

    const val TAB_STUDY = "main_tab_study"
    /**
     * These appear in MAIN_TABS in this order: study, report, banks, mine.
     */
    const val TAB_REPORT = "main_tab_report"
    const val TAB_BANKS = "main_tab_banks"
    const val TAB_MINE = "main_tab_mine"

    /** 4 个主 Tab 标签全集。 */
    val MAIN_TABS = listOf(TAB_STUDY, TAB_REPORT, TAB_BANKS, TAB_MINE)

    // ── 题库左 rail ────────────

    fun subjectGuideRail(name: String) = "subject_guide_rail_$name"

    // ── 通用空态 / 加载 ────────────

    const val LOADING = "common_loading"
    const val EMPTY_STATE_PRIMARY = "empty_state_primary"
    const val EMPTY_STATE_SECONDARY = "empty_state_secondary"

    const val DIALOG_CONFIRM = "dialog_confirm"

    // ── 开屏协议弹窗 ──

    const val PRIVACY_GATE = "privacy_gate"
    /**
     * Separate agree and decline tags let a test drive either branch of the launch agreement
     * dialog.
     */
    const val PRIVACY_AGREE = "privacy_agree"
    const val PRIVACY_DECLINE = "privacy_decline"
    const val PRIVACY_OPEN_TERMS = "privacy_open_terms"
    const val PRIVACY_OPEN_PRIVACY = "privacy_open_privacy"

    // ── 刷题页 ──

    const val PRACTICE_END_ACTION = "practice_end_action"

    /** 填空题输入框。 */
    const val PRACTICE_FILL_INPUT = "practice_fill_input"

    /** 简答题输入框。 */
    const val PRACTICE_SHORT_INPUT = "practice_short_input"

    /** 上一题按钮。 */
    const val PRACTICE_PREV = "practice_prev"

    /** 下一题按钮。 */
    const val PRACTICE_NEXT = "practice_next"

    // ── 「我的」 ──

    /** 「我的」功能格（动态：前缀 + 标题）。 */
    fun mineCell(title: String) = "mine_cell_$title"

    const val MINE_VERSION_CARD = "mine_version_card"
    const val MINE_LOGOUT = "mine_logout"

    // ── 试卷详情 ActionBar ──

    /** 「模拟考试」按钮。 */
    const val PAPER_ACTION_EXAM = "paper_action_exam"

    /** 「重新模拟」按钮。 */
    const val PAPER_ACTION_RESTART_EXAM = "paper_action_restart_exam"

    /** 「刷题模式」按钮。 */
    const val PAPER_ACTION_PRACTICE = "paper_action_practice"

    /** 「重新答题」按钮。 */
    const val PAPER_ACTION_RESTART_PRACTICE = "paper_action_restart_practice"

    /** 更多操作按钮。 */
    const val PAPER_ACTION_SHEET = "paper_action_sheet"

    // ── 分组聚焦 / 学习页 / 练习卷列表 ──

    const val SUBJECT_GUIDE = "subject_guide"
    const val SUBJECT_GUIDE_LIST = "subject_guide_list"
    const val SUBJECT_GUIDE_CREATE = "subject_guide_create"
    /**
     * Rows are keyed by subject id, while subjectGuideRail takes a name; their different prefixes
     * keep the two from producing the same tag.
     */
    fun subjectGuideRow(subjectId: String) = "subject_guide_row_$subjectId"

    // 学习页模块圆标
    fun studyModule(key: String) = "study_module_$key"

    // 练习卷列表卡片
    fun paperCard(paperId: String) = "paper_card_$paperId"
}
