package cn.drarozo.paopao.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import cn.drarozo.paopao.ui.list.FavoritesScreen
import cn.drarozo.paopao.ui.list.NewsDetailScreen
import cn.drarozo.paopao.ui.list.NewsScreen
import cn.drarozo.paopao.ui.navigation.Routes
import cn.drarozo.paopao.ui.report.ReportScreen
import kotlinx.coroutines.launch

private fun NavHostController.popBackRoot() = popBackStack()

private fun NavHostController.navigateWrongPractice(subjectId: String?, bankId: String, type: String, startId: String, sort: String) =
    navigate(Routes.practice("wrong", bankId, subjectId = subjectId, type = type, startId = startId, sort = sort))

@Composable
private fun RootNavHost(auth: AuthManager, controller: NavHostController) {
    // Forward navigation slides left and Back slides right, each with a 280 ms slide and fade
    // together.
    NavHost(
        navController = controller,
        startDestination = Routes.SUBJECTS,
        modifier = Modifier.fillMaxSize(),
        enterTransition = {
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(280)) +
                fadeIn(tween(280))
        },
        exitTransition = {
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(280)) +
                fadeOut(tween(280))
        },
        popEnterTransition = {
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(280)) +
                fadeIn(tween(280))
        },
        popExitTransition = {
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(280)) +
                fadeOut(tween(280))
        },
    ) {
        composable(Routes.SUBJECTS) {
            SubjectListScreen(
                auth = auth,
                onOpenSubject = { id ->
                    if (auth.isLoggedIn) controller.navigate(Routes.modes(id))
                    else controller.navigate(Routes.login())
                },
                onOpenMe = {
                    if (auth.isLoggedIn) controller.navigate(Routes.ME)
                    else controller.navigate(Routes.login())
                },
            )
        }
        composable(Routes.ME) {
            // Logout runs in this entry's composition scope, so it is cancelled if the entry
            // leaves composition before it finishes.
            val scope = rememberCoroutineScope()
            MeScreen(
                auth = auth,
                onBack = { controller.popBackRoot() },
                onEditNick = { controller.navigate(Routes.AVATAR) },
                onLogin = { controller.navigate(Routes.login()) },
                onLogout = { scope.launch { auth.logout() }; Unit },
                onOpenFavorites = { controller.navigate(Routes.favorites()) },
                onOpenStats = { controller.navigate(Routes.STATS) },
                onOpenAchievements = { controller.navigate(Routes.ACHIEVEMENTS) },
                onOpenNews = { controller.navigate(Routes.news()) },
            )
        }
        composable(Routes.AVATAR) {
            AvatarPickerScreen(auth = auth, onBack = { controller.popBackRoot() })
        }
        composable(
            route = Routes.LOGIN,
            arguments = listOf(navArgument(Routes.ARG_TO) {
                type = NavType.StringType
                defaultValue = ""
            }),
        ) { entry ->
            val scope = rememberCoroutineScope()
            // A missing "to" argument comes through as the empty string from defaultValue; orEmpty
            // only covers a null arguments bundle.
            val to = entry.arguments?.getString(Routes.ARG_TO).orEmpty()
            LoginScreen(
                onBack = { controller.popBackRoot() },
                onSendCode = { phone ->
                    runCatching {
                        // The SMS purpose depends on the account state: "auth" when a password
                        // exists, otherwise "register".
                        val purpose = if (auth.hasPassword()) "auth" else "register"
                        auth.graph().auth.sendSms(phone, purpose); Unit
                    }
                },
                onLogin = { phone, code ->
                    runCatching {
                        auth.loginWithCode(phone, code)
                        if (auth.hasNickname()) {
                            // back to where we came from; if we came from Me, land on Me now
                            if (to == "me") {
                                controller.navigate(Routes.ME) {
                                    // Removing LOGIN from the stack means Back from Me does not
                                    // return to the login form.
                                    popUpTo(Routes.LOGIN) { inclusive = true }
                                }
                            } else controller.popBackRoot()
                        } else {
                            // Without a nickname the user goes to the avatar picker first, and
                            // "to" is ignored; LOGIN is removed from the stack so Back skips it.
                            controller.navigate(Routes.AVATAR) {
                                popUpTo(Routes.LOGIN) { inclusive = true }
                            }
                        }
                    }
                },
                onWeChat = { code ->
                    runCatching {
                        // This follows the same post-login routing as the SMS code path, so a
                        // change to one should be made to both.
                        auth.continueWechatAuthorized(code)
                        if (auth.hasNickname()) {
                            if (to == "me") {
                                controller.navigate(Routes.ME) {
                                    popUpTo(Routes.LOGIN) { inclusive = true }
                                }
                            } else controller.popBackRoot()
                        } else {
                            controller.navigate(Routes.AVATAR) {
                                popUpTo(Routes.LOGIN) { inclusive = true }
                            }
                        }
                    }
                },
            )
        }
        composable(
            route = Routes.FAVORITES,
            arguments = listOf(navArgument("subjectId") {
                // This argument has no default, so the favorites route must always carry a
                // subjectId.
                type = NavType.StringType
            }),
        ) { entry ->
            val subjectId = entry.arguments?.getString("subjectId").orEmpty()
            FavoritesScreen(
                subjectId = subjectId,
                onBack = { controller.popBackRoot() },
                onPractice = { bankId, type, startId ->
                    controller.navigate(Routes.practice("fav", bankId, type = type, startId = startId))
                },
            )
        }
        composable(
            route = Routes.REPORT,
            arguments = listOf(
                navArgument("subjectId") { type = NavType.StringType; defaultValue = "" },
                navArgument("pick") { type = NavType.StringType; defaultValue = "0" },
            ),
        ) { entry ->
            val subjectId = entry.arguments?.getString("subjectId").orEmpty()
            // Only the exact string "1" opens the AI picker directly; the default "0" and any
            // other value leave it closed.
            val pick = entry.arguments?.getString("pick") == "1"
            ReportScreen(
                subjectId = subjectId,
                directOpenAi = pick,
                onBack = { controller.popBackRoot() },
                onNavigate = { route -> controller.navigate(route) },
            )
        }
        // The official destinations are registered into this same graph and share its transitions
        // and controller.
        officialNavGraph(auth, controller)

        composable(Routes.STATS) {
            StatsScreen(
                auth = auth,
                onBack = { controller.popBackRoot() },
                onLogin = { controller.navigate(Routes.login(to = "me")) },
                onOpenSubject = { id -> controller.navigate(Routes.modes(id)) },
            )
        }

        composable(Routes.ACHIEVEMENTS) {
            AchievementsScreen(auth = auth, onBack = { controller.popBackRoot() })
        }

        composable(
            route = Routes.NEWS,
            arguments = listOf(navArgument("subjectId") {
                type = NavType.StringType
                defaultValue = ""
            }),
        ) { entry ->
            val subjectId = entry.arguments?.getString("subjectId").orEmpty()
            NewsScreen(
                subjectId = subjectId,
                onBack = { controller.popBackRoot() },
                onOpenDetail = { id -> controller.navigate(Routes.newsDetail(id)) },
            )
        }
        composable(
            route = Routes.NEWS_DETAIL,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            NewsDetailScreen(
                id = entry.arguments?.getString("id").orEmpty(),
                onBack = { controller.popBackRoot() },
            )
        }
    }
}
