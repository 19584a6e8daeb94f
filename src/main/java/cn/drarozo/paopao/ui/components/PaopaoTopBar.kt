/*
 * Draws the shared top bar with a single-line title that ends in an ellipsis, an optional back
 * arrow, and a trailing actions slot filled by the caller. The background follows containerColor,
 * while the title and the navigation icon both use TextPrimary.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.ui.theme.TextPrimary

/**
 * 全站统一的顶部栏。
 *
 * - [title]：单行显示，过长省略。
 * - [onBack]：提供时显示返回箭头；为 null 时隐藏导航图标。
 * - [actions]：右侧操作按钮插槽。
 * - [containerColor]：背景色，默认纯白。
 */
@Composable
fun PaopaoTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    containerColor: Color = Color.White,
    actions: @Composable () -> Unit = {},
) {
    // The navigationIcon slot is always passed, but it emits nothing when onBack is null, so no
    // back button takes up space.
    TopAppBar(
        navigationIcon = {
            if (onBack != null) {
                // onBack is smart-cast to non-null here because it is a parameter guarded by the
                // null check just above.
                IconButton(onClick = onBack) {
                    // The auto-mirrored arrow flips direction in right-to-left layouts.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                    )
                }
            }
        },
        title = {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = TextPrimary,
            )
        },
        actions = { actions() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = containerColor,
            titleContentColor = TextPrimary,
            navigationIconContentColor = TextPrimary,
        ),
    )
}
