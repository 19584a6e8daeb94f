/*
 * Holds the navigation route patterns, with {name} placeholders for path and query arguments, plus
 * builder functions that fill them in to make concrete routes. Each builder writes the same
 * segments and query keys as its pattern, so a built route matches the pattern it is meant for.
 * Optional query arguments are always written, left empty when unset, and booleans become "1" or
 * "0". Only the community builders URL-encode their values; the rest insert strings as given.
 */
package cn.drarozo.paopao.ui.navigation

import android.net.Uri

/** All navigation routes + helper builders. */
object Routes {
    const val Login = "login"
    const val Register = "register"
    const val ResetPwd = "reset"

    const val Main = "main"
    const val Study = "study"
    const val Orders = "orders"
    const val OrderDetail = "order-detail/{orderId}"
    const val Profile = "profile"       // 个人信息
    const val Settings = "settings"
    const val ChangePassword = "change-password"
    const val BindContact = "bind-contact/{kind}"
    const val Feedback = "feedback"
    const val AccountHelp = "account-help"
    const val Legal = "legal/{docId}"
    const val Banks = "banks"
    /**
     * BankDetail, BankPaper and AiImport all start with "bank/" and differ only in their later
     * segments.
     */
    const val BankDetail = "bank/{id}"
    const val BankPaper = "bank/{bankId}/paper/{paperId}"
    const val AiImport = "bank/{id}/ai-import"
    const val SubjectDetail = "subject/{id}"
    const val Chapters = "chapters/{subjectId}"
    const val Papers = "papers/{subjectId}/{type}"
    /** 做题路由。fresh 默认 0。 */
    const val Practice =
        "practice/{mode}?subjectId={subjectId}&chapterId={chapterId}&paperId={paperId}&from={from}&type={type}&startId={startId}&sort={sort}&asExam={asExam}&fresh={fresh}"
    const val WrongBook = "wrongbook/{subjectId}?from={from}"
    const val RandomSetup = "random-setup/{subjectId}"          // 随机设置页
    const val Favorites = "favorites/{subjectId}"
    /** 报告。pick=1 先选科目再出报告；=0 直接出当前科目报告。 */
    const val Report = "report?subjectId={subjectId}&pick={pick}"
    const val CheckinCalendar = "checkin"
    const val CertificatePicker = "certificates"

    /** 资讯列表，可选 subjectId 预筛科目。 */
    const val News = "news?subjectId={subjectId}"
    const val NewsDetail = "news-detail/{id}"

    /** 订阅会员中心。 */
    const val VipCenter = "vip"

    /** 科目引导页：选科、编辑目标学习科目。 */
    const val SubjectGuide = "subject-guide"

    // 题目评论
    const val Community = "community?examId={examId}"
    const val CommunityTopic = "community-topic/{id}"

    // ---- 路由构造 ----
    fun subjectDetail(id: String) = "subject/$id"
    fun bankDetail(id: String) = "bank/$id"
    fun bankPaper(bankId: String, paperId: String) = "bank/$bankId/paper/$paperId"
    fun aiImport(id: String) = "bank/$id/ai-import"
    fun chapters(subjectId: String) = "chapters/$subjectId"
    fun papers(subjectId: String, type: String) = "papers/$subjectId/$type"
    /**
     * Every query key is written even when empty; for example practice("seq", "s1") gives
     * "practice/seq?subjectId=s1&chapterId=&paperId=&from=&type=&startId=&sort=&asExam=0&fresh=0".
     */
    fun practice(
        mode: String, subjectId: String, chapterId: String = "", paperId: String = "",
        from: String = "", type: String = "", startId: String = "", sort: String = "",
        asExam: Boolean = false, fresh: Boolean = false,
    ) = "practice/$mode?subjectId=$subjectId&chapterId=$chapterId&paperId=$paperId" +
            "&from=$from&type=$type&startId=$startId&sort=$sort&asExam=${if (asExam) "1" else "0"}" +
            "&fresh=${if (fresh) "1" else "0"}"
    fun randomSetup(subjectId: String) = "random-setup/$subjectId"
    /**
     * With the default, wrongbook("s1") gives "wrongbook/s1?from=", with an empty from value.
     */
    fun wrongbook(subjectId: String, from: String = "") = "wrongbook/$subjectId?from=$from"
    fun favorites(subjectId: String) = "favorites/$subjectId"
    /**
     * For example report("s1", pick = true) gives "report?subjectId=s1&pick=1".
     */
    fun report(subjectId: String, pick: Boolean = false) = "report?subjectId=$subjectId&pick=${if (pick) "1" else "0"}"
    /**
     * The default gives "news?subjectId=", an empty subject filter.
     */
    fun news(subjectId: String = "") = "news?subjectId=$subjectId"
    fun newsDetail(id: String) = "news-detail/$id"
    fun legal(docId: String) = "legal/$docId"
    fun bindContact(kind: String) = "bind-contact/$kind"
    fun orderDetail(orderId: String) = "order-detail/$orderId"

    const val Library = "library"

    /** 每日一练。 */
    fun daily(subjectId: String) = "practice/daily?subjectId=$subjectId"

    /**
     * Uri.encode keeps characters such as "/", "?" or "&" in examId from breaking the route's path
     * or query; communityTopic does the same for id.
     */
    fun community(examId: String) = "community?examId=${Uri.encode(examId)}"
    fun communityTopic(id: String) = "community-topic/${Uri.encode(id)}"
}
