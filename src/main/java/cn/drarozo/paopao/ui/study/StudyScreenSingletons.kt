package cn.drarozo.paopao.ui.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object StudyScreenSingletons {
    /**
     * A shared retry label for a RowScope slot, held as a plain composable lambda (a
     * composableLambdaInstance cast to a receiver function type fails at run time).
     */
    internal val FeedRetryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "动态加载失败，点击重试",
        )
    }
}
