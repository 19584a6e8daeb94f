package cn.drarozo.paopao.ui.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.theme.TextMuted

/**
 * Each lambda here captures no state, so one shared instance serves every composition instead of a
 * new one per recomposition.
 */
internal object `ComposableSingletons$GuideSubjectPickerKt` {
    /**
     * The integer key must stay unique in this object. Passing false means the lambda is not
     * tracked for changes, since its content never varies.
     */
    internal val `lambda$819848989` = composableLambdaInstance(819848989, false) @Composable { _: LazyItemScope ->
        LoadingBox(Modifier.fillMaxWidth().height(180.dp))
    } as @Composable LazyItemScope.() -> Unit

    internal val `lambda$1667024257` = composableLambdaInstance(1667024257, false) @Composable { _: RowScope ->
        Text(
            text = "重试",
        )
    } as @Composable RowScope.() -> Unit

    /**
     * Passing false and true to GuideEmptyPane selects its two variants, so the two empty-pane
     * items must not be swapped.
     */
    internal val `lambda$-889224990` = composableLambdaInstance(-889224990, false) @Composable { _: LazyItemScope ->
        GuideEmptyPane(false)
    } as @Composable LazyItemScope.() -> Unit

    internal val `lambda$-649668404` = composableLambdaInstance(-649668404, false) @Composable {
        Text(
            text = "搜索科目",
        )
    } as @Composable () -> Unit

    /**
     * The search icon has a null contentDescription, so accessibility services skip it. The clear
     * icon below keeps a label because it is actionable.
     */
    internal val `lambda$710801835` = composableLambdaInstance(710801835, false) @Composable {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    } as @Composable () -> Unit

    internal val `lambda$-246745807` = composableLambdaInstance(-246745807, false) @Composable {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "清除搜索",
        )
    } as @Composable () -> Unit

    /**
     * This prompt is shown as a list item, padded by 24dp and muted.
     */
    internal val `lambda$-1562699133` = composableLambdaInstance(-1562699133, false) @Composable { _: LazyItemScope ->
        Text(
            text = "输入关键词搜索科目或题库",
            color = TextMuted,
            modifier = Modifier.padding(24.dp),
        )
    } as @Composable LazyItemScope.() -> Unit

    internal val `lambda$556765662` = composableLambdaInstance(556765662, false) @Composable { _: LazyItemScope ->
        GuideEmptyPane(true)
    } as @Composable LazyItemScope.() -> Unit
}
