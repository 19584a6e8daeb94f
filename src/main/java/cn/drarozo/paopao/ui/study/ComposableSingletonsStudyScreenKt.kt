package cn.drarozo.paopao.ui.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$StudyScreenKt` {
    /**
     * A shared, untracked retry label for a RowScope slot. Its key must stay distinct from other
     * lambda keys.
     */
    internal val `lambda$487271489` = composableLambdaInstance(487271489, false) @Composable { _: RowScope ->
        Text(
            text = "动态加载失败，点击重试",
        )
    } as @Composable RowScope.() -> Unit
}
