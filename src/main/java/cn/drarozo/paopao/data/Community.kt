/*
 * Splits post HTML at each img tag that has a quoted src, giving text and image blocks in their
 * original order. Text pieces that are blank once tags are stripped are dropped.
 */
package cn.drarozo.paopao.data

/** 将 HTML 拆成按原位排列的文本段落与图片。 */
fun communityBodyBlocks(html: String): List<CommunityBodyBlock> {
    val image = Regex(
        """<img\b[^>]*?\bsrc\s*=\s*["']([^"']+)["'][^>]*>""",
        RegexOption.IGNORE_CASE,
    )
    val blocks = mutableListOf<CommunityBodyBlock>()
    var start = 0
    image.findAll(html).forEach { match ->
        val before = html.substring(start, match.range.first)
        if (PracticeJudge.stripHtml(before).isNotBlank()) {
            blocks += CommunityBodyBlock(html = before)
        }
        blocks += CommunityBodyBlock(image = ApiConfig.assetUrl(match.groupValues[1]))
        // Example: "a<img src='x'>b" gives the text "a", then an image for x, then the text "b".
        // The start index moves past each tag's closing '>'.
        start = match.range.last + 1
    }
    val after = html.substring(start)
    if (PracticeJudge.stripHtml(after).isNotBlank()) {
        blocks += CommunityBodyBlock(html = after)
    }
    return blocks
}
