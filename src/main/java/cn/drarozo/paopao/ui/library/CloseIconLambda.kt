/*
 * Provides one shared composable that draws the outlined close icon, tinted white, with a spoken
 * "关闭" description.
 */
package cn.drarozo.paopao.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Because this is a lambda value, it can be passed directly to any composable slot parameter.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = "关闭", tint = Color.White)
}
