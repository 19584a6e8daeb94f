package cn.drarozo.paopao.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import cn.drarozo.paopao.ui.auth.AccountHelpScreen
import cn.drarozo.paopao.ui.auth.LoginScreen
import cn.drarozo.paopao.ui.auth.RegisterScreen
import cn.drarozo.paopao.ui.auth.ResetPwdScreen
import cn.drarozo.paopao.ui.main.MainScaffold
import cn.drarozo.paopao.ui.navigation.Routes

@Composable
fun LoginDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    LoginScreen(
        onLoginSuccess = { },
        onOpenRegister = { controller.navigate("register") },
        onOpenResetPwd = { controller.navigate("reset") },
        onOpenLegal = { controller.navigate(Routes.legal(it)) },
        onOpenAccountHelp = { controller.navigate("account-help") },
    )
}

@Composable
fun AccountHelpDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    AccountHelpScreen(onBack = { controller.popBackStack() })
}

@Composable
fun RegisterDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    RegisterScreen(
        onRegisterSuccess = { },
        onBack = { controller.popBackStack() },
        onOpenLegal = { controller.navigate(Routes.legal(it)) },
    )
}

@Composable
fun ResetPwdDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Success and back both pop, so a finished reset returns to whichever entry opened this
    // screen.
    ResetPwdScreen(
        onBack = { controller.popBackStack() },
        onResetSuccess = { controller.popBackStack() },
    )
}

@Composable
fun MainDestination(
    controller: NavHostController,
    sessionViewModel: SessionViewModel,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The scaffold gets the same controller, so screens inside it navigate on this back stack.
    MainScaffold(
        controller,
        sessionViewModel = sessionViewModel,
        onLogout = {
            controller.navigate("login")
        },
    )
}

/**
 * Marks a navigation argument as a string, so its value is read from the route as text.
 */
private fun NavArgumentBuilder.stringArgument() { type = NavType.StringType }
