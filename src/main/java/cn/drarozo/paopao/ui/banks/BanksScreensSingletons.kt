/*
 * Holds composable lambdas as properties of an object, so each one is built once and the same
 * instance is handed to callers every time. The receiver type on each lambda decides where it can
 * be used: LazyItemScope for a lazy list item, RowScope for row-based content such as button
 * labels, ColumnScope for column content, and no receiver for plain icon or placeholder slots.
 * None of them reads or holds state, and their colors come from the theme constants.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

// Stateless composable contents shared by the bank screens.
internal object BanksScreensSingletons {

  /**
   * The LazyItemScope receiver means this can only be invoked inside a lazy list item; it just
   * forwards to diyIntroCard.
   */
  internal val DiyIntroItem: @Composable LazyItemScope.() -> Unit = {
    diyIntroCard()
  }

  /**
   * The second argument is the icon's content description, which screen readers announce in place
   * of the image.
   */
  internal val MoreIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.MoreVert,
      "更多",
      tint = TextPrimary,
    )
  }

  /**
   * A RowScope receiver matches the content slot of Material buttons, so this can be passed as a
   * button's content directly.
   */
  internal val GoStudyLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "去学习",
      color = BrandBlue,
      fontSize = 15.sp,
    )
  }

  internal val QuestionSearchPlaceholder: @Composable () -> Unit = {
    Text(
      text = "搜索题干、选项、答案、解析",
      color = TextMuted,
      fontSize = 14.sp,
    )
  }

  internal val ClearLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "清除",
      color = BrandBlue,
      fontSize = 13.sp,
    )
  }

  /**
   * An inner Column adds 16dp padding and an 8dp gap between each of the four texts below.
   */
  internal val DiyIntroContent: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(
        text = "自制题库说明",
        color = BrandBlue,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
      )
      // trimIndent strips the shared indentation and drops the blank first and whitespace-only
      // last lines, leaving three lines; 20sp line height over 12sp text adds 8sp of spacing per
      // line.
      Text(
        text =
          """
            导入试卷：上传文档，批量处理入库（支持 Word / Excel / PDF / PPT / TXT / MD / CSV / 图片）
            处理在后台进行，完成后经「消息中心」通知
            结果整理成试卷，可继续手动增删改题
                          """.trimIndent(),
        color = TextMuted,
        fontSize = 12.sp,
        lineHeight = 20.sp,
      )
      Text(
        text = "在任一题库的「更多」里使用导入试卷。",
        color = TextMuted,
        fontSize = 11.sp,
      )
      Text(
        text = "额度：普通用户 1 个 · VIP 3 个 · SVIP 最多 10 个",
        color = TextMuted,
        fontSize = 11.sp,
      )
    }
  }

  internal val RemoveLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "移出",
      color = TextMuted,
      fontSize = 14.sp,
    )
  }

  internal val OptimizeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "优化",
      color = BrandBlue,
      fontSize = 13.sp,
    )
  }

  internal val EditLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "编辑",
      color = TextPrimary,
      fontSize = 13.sp,
    )
  }

  /**
   * DangerRed marks this destructive action, unlike the muted RemoveLabel.
   */
  internal val DeleteLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "删除",
      color = DangerRed,
      fontSize = 13.sp,
    )
  }
}
