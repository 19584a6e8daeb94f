package cn.drarozo.paopao.data

import cn.drarozo.paopao.PaopaoApp
import kotlinx.serialization.Serializable

/**
 * 消息/资讯条目（GET messages、messages/{id}）。content 为 HTML，列表预览取 summary，缺省时取去标签的正文。
 */
@Serializable
data class MessageDto(
    val id: String,
    val title: String = "",
    val category: String? = null,
    val reason: String? = null,
    val summary: String? = null,
    val content: String? = null,
    val createdAt: String? = null,
)

/** 是否已读：以 [MessageReadStore] 最近一次同步到的已读集合为准。 */
fun MessageDto.isRead(): Boolean = PaopaoApp.instance.messageReads.isRead(id)
