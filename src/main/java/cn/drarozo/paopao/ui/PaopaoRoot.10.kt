package cn.drarozo.paopao.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import cn.drarozo.paopao.ui.mine.BindContactScreen
import cn.drarozo.paopao.ui.mine.ChangePasswordScreen
import cn.drarozo.paopao.ui.mine.FeedbackScreen
import cn.drarozo.paopao.ui.mine.LegalScreen
import cn.drarozo.paopao.ui.mine.OrderDetailScreen
import cn.drarozo.paopao.ui.mine.OrderListScreen
import cn.drarozo.paopao.ui.navigation.Routes

/**
 * Literal route; it has to match the string its destination is registered under.
 */
private fun navigateToOrders(navController: NavHostController) { navController.navigate("orders") }

private fun navigateToCheckIn(navController: NavHostController) { navController.navigate("checkin") }

private fun navigateToLegal(navController: NavHostController, docId: String) { navController.navigate(Routes.legal(docId)) }

// Route arguments of the root nav graph are plain strings.
private fun NavArgumentBuilder.stringArgument() { type = NavType.StringType }

@Composable
private fun AnimatedContentScope.OrderListDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    OrderListScreen(
        onBack = { navController.popBackStack() },
        onOrderClick = { orderId -> navController.navigate(Routes.orderDetail(orderId)) },
    )
}

@Composable
private fun AnimatedContentScope.OrderDetailDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing or null "orderId" argument becomes an empty string, so OrderDetailScreen always
    // gets a non-null id and must handle an empty one.
    val orderId = entry.arguments?.getString("orderId") ?: ""
    OrderDetailScreen(
        orderId = orderId,
        onBack = { navController.popBackStack() },
    )
}

@Composable
private fun ChangePasswordDestination(navController: NavHostController) {
    ChangePasswordScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun BindContactDestination(navController: NavHostController) {
    BindContactScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun FeedbackDestination(navController: NavHostController) {
    FeedbackScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun AnimatedContentScope.LegalDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // As with orders, an absent "docId" falls back to an empty string rather than null.
    val docId = entry.arguments?.getString("docId") ?: ""
    LegalScreen(
        docId = docId,
        onBack = { navController.popBackStack() },
        onNavigate = { route -> navController.navigate(route) },
    )
}
