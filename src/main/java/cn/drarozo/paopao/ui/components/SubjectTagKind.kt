package cn.drarozo.paopao.ui.components

/**
 * Colour role of a subject tag chip, classified by the tag's text through a fixed string map.
 */
enum class SubjectTagKind {
    /** 热门 / 高人气. */
    HOT,

    /** 准入类 / 水平评价类 / 招聘考试 / 行业认证. */
    NATURE,

    /** 中级 / 初级 / 高级. */
    LEVEL,

    /** 笔试 / 面试 / 机考. */
    MODE,

    /** Any other tag. */
    OTHER;

    companion object {
        /**
         * Matching is exact and case-sensitive, so a tag with extra spaces or other wording falls
         * to OTHER and gets the brand colouring.
         */
        fun of(tag: String): SubjectTagKind = when (tag) {
            "中级", "初级", "高级" -> LEVEL
            "准入类", "水平评价类", "招聘考试", "行业认证" -> NATURE
            "热门", "高人气" -> HOT
            "笔试", "面试", "机考" -> MODE
            else -> OTHER
        }
    }
}
