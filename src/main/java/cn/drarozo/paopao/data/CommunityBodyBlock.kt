package cn.drarozo.paopao.data

/** 文本段落或交错图文帖子中的图片。 */
data class CommunityBodyBlock(
    val html: String = "",
    val image: String? = null,
)
