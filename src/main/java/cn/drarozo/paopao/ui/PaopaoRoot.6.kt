package cn.drarozo.paopao.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import cn.drarozo.paopao.ui.banks.CertificatePickerScreen
import cn.drarozo.paopao.ui.list.ChaptersScreen
import cn.drarozo.paopao.ui.list.PapersScreen
import cn.drarozo.paopao.ui.navigation.Routes
import cn.drarozo.paopao.ui.practice.RandomPracticeSetupScreen

// Navigation destinations for chapters, papers, random practice setup and certificate picking,
// together with their small callbacks and navigation option builders.
fun navigateToNews(navController: NavHostController) {
    navController.navigate(Routes.news())
}

/**
 * Declares the argument as a string so getString can read it back from the entry's arguments.
 */
val stringArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
fun AnimatedContentScope.chaptersDestination(
        navController: NavHostController,
        navBackStackEntry: NavBackStackEntry,
) {
    // A missing argument becomes an empty string, so the screen always gets a non-null id.
    val subjectId = navBackStackEntry.arguments?.getString("subjectId").orEmpty()
    ChaptersScreen(
            subjectId = subjectId,
            onBackClick = { navController.popBackStack() },
            onPaperClick = { paper, resume -> navController.navigate(Routes.practice("paper", subjectId, paperId = paper, resume = resume)) },
    )
}

val typeArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
fun AnimatedContentScope.papersDestination(
        navController: NavHostController,
        navBackStackEntry: NavBackStackEntry,
) {
    val subjectId = navBackStackEntry.arguments?.getString("subjectId").orEmpty()
    val type = navBackStackEntry.arguments?.getString("type").orEmpty()
    // Papers open practice with allowInstantFeedback, while chapters pass resume instead.
    PapersScreen(
            subjectId = subjectId,
            type = type,
            onBackClick = { navController.popBackStack() },
            onPaperClick = { paper, allowInstant -> navController.navigate(Routes.practice("paper", subjectId, paperId = paper, allowInstantFeedback = allowInstant)) },
            onBankClick = { navController.navigate(Routes.bankDetail(subjectId)) },
    )
}

val subjectArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
fun AnimatedContentScope.randomSetupDestination(
        navController: NavHostController,
        navBackStackEntry: NavBackStackEntry,
) {
    val subjectId = navBackStackEntry.arguments?.getString("subjectId").orEmpty()
    RandomPracticeSetupScreen(
            subjectId = subjectId,
            onBackClick = { navController.popBackStack() },
            onStartClick = {
                navController.navigate(Routes.practice("random", subjectId)) {
                    // Pops every entry above the setup screen but keeps it, so back from practice
                    // returns to setup; launchSingleTop reuses a practice entry already on top
                    // instead of adding another.
                    popUpTo("random-setup/{subjectId}") { inclusive = false }
                    launchSingleTop = true
                }
            },
    )
}

@Composable
fun AnimatedContentScope.certificateDestination(
        navController: NavHostController,
        model: SessionViewModel,
        navBackStackEntry: NavBackStackEntry,
) {
    CertificatePickerScreen(
            onBackClick = { navController.popBackStack() },
            onBankClick = {
                model.examId = it
                model.requestMainTab("study")
                navController.popBackStack("main", false)
            },
    )
}
