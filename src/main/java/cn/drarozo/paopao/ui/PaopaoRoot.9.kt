package cn.drarozo.paopao.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import cn.drarozo.paopao.ui.community.CommunityScreen
import cn.drarozo.paopao.ui.community.CommunityTopicScreen
import cn.drarozo.paopao.ui.mine.CheckinCalendarScreen
import cn.drarozo.paopao.ui.mine.ProfileScreen
import cn.drarozo.paopao.ui.mine.SettingsScreen
import cn.drarozo.paopao.ui.mine.VipCenterScreen
import cn.drarozo.paopao.ui.navigation.Routes

@Composable
private fun CommunityRoute(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing argument, or an entry with no arguments bundle, falls back to "0", so the screen
    // always gets a non-null exam id.
    val examId = entry.arguments?.getString("examId") ?: "0"
    CommunityScreen(
        examId = examId,
        onBack = { controller.popBackStack() },
        onOpenTopic = { controller.navigate(Routes.communityTopic(it)) },
    )
}

@Composable
private fun CommunityTopicRoute(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Unlike the community route, a missing topic id becomes an empty string rather than "0".
    val id = entry.arguments?.getString("id") ?: ""
    CommunityTopicScreen(topicId = id, onBack = { controller.popBackStack() })
}

@Composable
private fun ProfileRoute(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The password screen is reached by a literal route string, so that string must exactly match
    // the name its destination is registered under.
    ProfileScreen(
        onBack = { controller.popBackStack() },
        onOpenBinding = { kind -> controller.navigate(Routes.bindContact(kind)) },
        onOpenChangePassword = { controller.navigate("change-password") },
    )
}

@Composable
private fun SettingsRoute(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    SettingsScreen(onBack = { controller.popBackStack() })
}

@Composable
private fun CheckinCalendarRoute(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    CheckinCalendarScreen(onBack = { controller.popBackStack() })
}

@Composable
private fun VipCenterRoute(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    VipCenterScreen(
        onBack = { controller.popBackStack() },
        onClickFirstAction = { onVipCenterFirstAction(controller) },
        onClickSecondAction = { onVipCenterSecondAction(controller) },
        onSelectKind = { docId -> onVipCenterKindSelected(controller, docId) },
    )
}

/**
 * Declares an argument as string-typed, matching the getString reads these routes use.
 */
private fun NavArgumentBuilder.stringNavArgument() {
    type = NavType.StringType
}
