/*
 * Holds fixed Compose lambdas for dialogs: two message bodies for column slots and two button
 * labels for row slots. As object vals, each is built once and the same instance is reused.
 */
package cn.drarozo.paopao.ui.list

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.TextMuted

internal object ListScreenSingletons {
  internal val resetProgressMessage: @Composable ColumnScope.() -> Unit =
      { Text("将清空该练习本次进度，从头开始。已做记录与历史成绩不受影响。",
      color=TextMuted, fontSize=14.sp) }

  internal val removeWrongQuestionMessage: @Composable ColumnScope.() -> Unit =
      { Text("确定把这道题移出错题本吗？", color=TextMuted, fontSize=14.sp) }

  /**
   * Brand blue sets this label apart from the muted cancel label.
   */
  internal val unsubscribeLabel: @Composable RowScope.() -> Unit = { Text("退订此类消息",
      color=BrandBlue) }

  internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消", color=TextMuted) }
}
