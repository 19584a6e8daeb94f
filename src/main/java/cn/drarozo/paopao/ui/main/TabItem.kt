/*
 * Holds the route, label, icon and test tag of one tab.
 */
package cn.drarozo.paopao.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val testTag: String,
)
