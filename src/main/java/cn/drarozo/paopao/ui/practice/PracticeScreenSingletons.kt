package cn.drarozo.paopao.ui.practice

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.drarozo.paopao.ui.theme.TextMuted

/**
 * 刷题界面中复用的无状态可组合片段。
 */
internal object PracticeScreenSingletons {
  // 答题卡图标
  val answerCardIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Apps,
      contentDescription = "答题卡",
      modifier = Modifier.size(22.dp),
      tint = TextMuted,
    )
  }

  // 设置图标
  val settingsIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Settings,
      contentDescription = "设置",
      modifier = Modifier.size(22.dp),
      tint = TextMuted,
    )
  }

  // 纠错说明输入框占位文字
  val reportPlaceholder: @Composable () -> Unit = {
    Text("请说明问题（至少 4 个字）", color = TextMuted)
  }

  // 单行答案输入框占位文字
  val answerPlaceholder: @Composable () -> Unit = {
    Text("请输入答案", color = TextMuted)
  }

  // 多行答案输入框占位文字
  val multilineAnswerPlaceholder: @Composable () -> Unit = {
    Text("请输入答案，可换行", color = TextMuted)
  }

  // 纠错图标
  val reportIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Flag,
      contentDescription = "纠错",
      modifier = Modifier.size(22.dp),
      tint = TextMuted,
    )
  }

  // 列表底部留白
  val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }
}
