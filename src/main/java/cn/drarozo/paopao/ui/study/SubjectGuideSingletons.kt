/*
 * Keeps the subject guide's fixed slot contents as shared composable lambdas, so callers can pass
 * one instance to lazy list items, a RowScope slot and the search field's placeholder and icon
 * slots rather than building a fresh lambda on each composition. None of them hold state, so they
 * can be used in any order.
 */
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.theme.TextMuted

internal object SubjectGuideSingletons {
    /**
     * Plain composable lambdas: a composableLambdaInstance cast to a receiver function type fails
     * at run time (ComposableLambdaImpl is no Function3).
     */
    internal val LoadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingBox(Modifier.fillMaxWidth().height(180.dp))
    }

    internal val RetryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "重试",
        )
    }

    /**
     * Differs from NoResultItem only in the false flag passed to GuideEmptyPane.
     */
    internal val EmptyCategoryItem: @Composable LazyItemScope.() -> Unit = {
        GuideEmptyPane(false)
    }

    internal val SearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "搜索科目",
        )
    }

    /**
     * Its contentDescription is null, so accessibility services skip this icon, unlike
     * ClearSearchIcon, which is announced.
     */
    internal val SearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }

    internal val ClearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "清除搜索",
        )
    }

    /**
     * Pads the text by 24dp on every side instead of giving it a fixed height like LoadingItem's
     * 180dp.
     */
    internal val SearchPromptItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "输入关键词搜索科目或题库",
            color = TextMuted,
            modifier = Modifier.padding(24.dp),
        )
    }

    /**
     * Uses the same pane as EmptyCategoryItem, with the flag set to true.
     */
    internal val NoResultItem: @Composable LazyItemScope.() -> Unit = {
        GuideEmptyPane(true)
    }
}
