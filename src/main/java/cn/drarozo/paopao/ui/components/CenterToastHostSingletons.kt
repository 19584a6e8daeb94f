package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * CenterToastHost 中不捕获外部变量的可组合 Lambda 的单例持有者。
 */
object CenterToastHostSingletons {

    /** 居中的 Toast 样式：半透明深色圆角底 + 白字，无操作按钮 */
    val toastSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        Surface(
            modifier = Modifier.padding(horizontal = 32.dp).widthIn(max = 320.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xCC1F2329),
            contentColor = Color.White,
        ) {
            Text(
                text = data.visuals.message,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            )
        }
    }
}
