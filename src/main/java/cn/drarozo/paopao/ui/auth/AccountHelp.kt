package cn.drarozo.paopao.ui.auth

import java.net.URLEncoder

/**
 * 账号问题求助（邮件表单）。
 *
 * 列出由表单支持的问题项，并拼出预填主题/正文的 `mailto:` 链接。
 * 增删问题项只需改下面的 [Item] 枚举，[items] 与 [body] 随之变化。
 */
object AccountHelp {

    /** 收件邮箱。 */
    const val contactEmail: String = ""

    /** 邮件主题。 */
    const val subject: String = ""

    /** 「预计回复天数」文案里的数字。 */
    const val replyWorkdays: Int = 14

    /**
     * 由表单支持的问题项。
     * [title] 是列表一行 + 邮件里的条目文案；[detail] 是可选的补充说明。
     */
    enum class Item(val title: String, val detail: String?) {
        Order("支付过的订单（微信 / 支付宝账单）", null),
        Phone("", null),
        Device("", null),
    }

    /** 全部问题项（UI 按此渲染列表）。 */
    val items: List<Item> = Item.entries

    /** 咨询页三段各列的问题项：合起来正是 [items]。 */
    val SUPPORT_ITEMS: List<Item> = listOf(Item.Order)
    val EXTRA_ITEMS: List<Item> = listOf(Item.Phone)
    val RESPECT_ITEMS: List<Item> = listOf(Item.Device)

    /**
     * 预填邮件正文：问题项列表 + 补充说明。
     */
    fun body(): String {
        val sb = StringBuilder("你好，我的账号需要找回 / 咨询以下问题：\n\n")
        items.forEach { sb.append("" + it.title + "").append('\n') }
        sb.append("\n补充说明：\n\n（能提供的材料越多越好；有截图也可以附上）")
        return sb.toString()
    }

    /**
     * 组出 `mailto:` 链接：预填主题/正文（百分号编码）。
     */
    fun mailto(): String = "" +
        percentEncode(subject) +
        "&body=" + percentEncode(body())

    // URLEncoder 给出 UTF-8 百分号编码；其空格为 "+"，mailto 客户端期望 %20，故替换之，并再替换星号与波浪号。
    fun percentEncode(raw: String): String = URLEncoder
        .encode(raw, "UTF-8")
        .replace("+", "%20")
        .replace("*", "")
        .replace("", "~")
}
