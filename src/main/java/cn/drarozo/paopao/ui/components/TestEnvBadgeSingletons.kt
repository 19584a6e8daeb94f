/*
 * Holds composable lambdas for a test-environment badge: a text label, a white rounded bubble with
 * a faint green border and shadow, and the info rows shown inside it. The bubble passes
 * envInfoRows as its Surface content, so changing the rows changes the bubble. The bubble is an
 * extension on AnimatedVisibilityScope, so it can only be invoked from an AnimatedVisibility
 * content block. No lambda captures outside state, so each property holds one instance, created
 * when the object is first initialized.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * TestEnvBadge 中不捕获外部变量的可组合 Lambda 的单例持有者。
 */
object TestEnvBadgeSingletons {

    /** 气泡内容：逐行列出环境信息 */
    val envInfoRows: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // Each row is a fixed label and value drawn by EnvRow, stacked in the order written.
            EnvRow(label = "环境", value = "TEST（测试）")
            EnvRow(label = "包名", value = "cn.drarozo.paopao")
            // This version text is a literal, not read from build settings, so it must be edited
            // by hand.
            EnvRow(label = "版本", value = "v1.1.4 (260)")
            EnvRow(label = "接口", value = "https://api-service.example/api")
        }
    }

    /**
     * AnimatedVisibility 内显示的信息气泡。
     */
    val envInfoBubble: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier
                .padding(top = 4.dp)
                .widthIn(min = 230.dp, max = 330.dp),
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, BadgeGreen.copy(alpha = 0.35f)),
            content = envInfoRows
        )
    }

    /** TestEnvBadge 文字标签 */
    val badgeLabel: @Composable () -> Unit = {
        Text(
            text = "测试环境",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}
