/*
 * Holds composable row-content lambdas, each showing one fixed text label, created once when the
 * object is initialized so callers reuse the same instances as slot content.
 */
package cn.drarozo.paopao.ui.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CommunityScreenSingletons {
  val loadFailedLabel: @Composable RowScope.() -> Unit = {
    Text("\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5")
  }

  /**
   * Shows the same text as loadFailedLabel, as a separate lambda instance.
   */
  val loadFailedLabelAlt: @Composable RowScope.() -> Unit = {
    Text("\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5")
  }

  val retryLabel: @Composable RowScope.() -> Unit = {
    Text("\u91cd\u8bd5")
  }

  val closeLabel: @Composable RowScope.() -> Unit = {
    Text("\u5173\u95ed")
  }
}
