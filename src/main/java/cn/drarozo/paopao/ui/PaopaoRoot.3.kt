package cn.drarozo.paopao.ui

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

// Registers the navigation routes of the app's NavHost and their argument definitions.
fun NavGraphBuilder.paopaoRoutes(
    controller: NavHostController,
    model: SessionViewModel,
) {
    composable("login") { LoginScreen(controller) }
    composable("account-help") { AccountHelpScreen(controller) }
    composable("register") { RegisterScreen(controller) }
    composable("reset") { ResetScreen(controller) }
    // Only main, bank, paper, subject, certificates and subject-guide receive the model, and they
    // all get this same instance.
    composable("main") { MainScreen(controller, model) }
    composable(
        route = "bank/{id}",
        arguments = listOf(navArgument("id", NavArgumentBuilder::bankIdArgument)),
    ) { BankScreen(controller, model) }
    // This route has one more path segment than "bank/{id}", so no destination string matches
    // both.
    composable(
        route = "bank/{id}/ai-import",
        arguments = listOf(navArgument("id", NavArgumentBuilder::aiImportIdArgument)),
    ) { AiImportScreen(controller) }
    // Each navArgument name must match a placeholder in the route exactly. This route uses bankId
    // rather than id.
    composable(
        route = "bank/{bankId}/paper/{paperId}",
        arguments =
            listOf(
                navArgument("bankId", NavArgumentBuilder::bankBankIdArgument),
                navArgument("paperId", NavArgumentBuilder::paperIdArgument),
            ),
    ) { PaperScreen(controller, model) }
    composable(
        route = "subject/{id}",
        arguments = listOf(navArgument("id", NavArgumentBuilder::subjectDetailIdArgument)),
    ) { SubjectScreen(controller, model) }
    composable(
        route = "chapters/{subjectId}",
        arguments = listOf(navArgument("subjectId", NavArgumentBuilder::chaptersSubjectIdArgument)),
    ) { ChaptersScreen(controller) }
    composable(
        route = "papers/{subjectId}/{type}",
        arguments =
            listOf(
                navArgument("subjectId", NavArgumentBuilder::papersSubjectIdArgument),
                navArgument("type", NavArgumentBuilder::papersTypeArgument),
            ),
    ) { PapersScreen(controller) }
    composable(
        route = "random-setup/{subjectId}",
        arguments = listOf(navArgument("subjectId", NavArgumentBuilder::randomSetupSubjectIdArgument)),
    ) { RandomSetupScreen(controller) }
    composable("certificates") { CertificatesScreen(controller, model) }
    composable("subject-guide") { SubjectGuideScreen(controller, model) }
    // Only the mode segment is required. Every argument after "?" is a query parameter that a
    // caller may leave out, so each of those nine definitions needs a default or must allow null.
    // A destination like "practice/x?subjectId=3" sets only subjectId, and the other eight keep
    // the values their definitions give.
    composable(
        route =
            "practice/{mode}" +
                "?subjectId={subjectId}&chapterId={chapterId}&paperId={paperId}" +
                "&from={from}&type={type}&startId={startId}&sort={sort}" +
                "&asExam={asExam}&fresh={fresh}",
        arguments =
            listOf(
                navArgument("mode", NavArgumentBuilder::practiceModeArgument),
                navArgument("subjectId", NavArgumentBuilder::practiceSubjectIdArgument),
                navArgument("chapterId", NavArgumentBuilder::practiceChapterIdArgument),
                navArgument("paperId", NavArgumentBuilder::practicePaperIdArgument),
                navArgument("from", NavArgumentBuilder::practiceFromArgument),
                navArgument("type", NavArgumentBuilder::practiceTypeArgument),
                navArgument("startId", NavArgumentBuilder::practiceStartIdArgument),
                navArgument("sort", NavArgumentBuilder::practiceSortArgument),
                navArgument("asExam", NavArgumentBuilder::practiceAsExamArgument),
                navArgument("fresh", NavArgumentBuilder::practiceFreshArgument),
            ),
    ) { PracticeScreen(controller) }
    // The subjectId segment is required, while from is a query parameter that may be omitted.
    composable(
        route = "wrongbook/{subjectId}?from={from}",
        arguments =
            listOf(
                navArgument("subjectId", NavArgumentBuilder::wrongbookSubjectIdArgument),
                navArgument("from", NavArgumentBuilder::wrongbookFromArgument),
            ),
    ) { WrongbookScreen(controller) }
    composable(
        route = "favorites/{subjectId}",
        arguments = listOf(navArgument("subjectId", NavArgumentBuilder::favoritesSubjectIdArgument)),
    ) { FavoritesScreen(controller) }
    // Both arguments sit in the query part, so a bare "report" destination also matches, leaving
    // subjectId and pick to their definitions.
    composable(
        route = "report?subjectId={subjectId}&pick={pick}",
        arguments =
            listOf(
                navArgument("subjectId", NavArgumentBuilder::reportSubjectIdArgument),
                navArgument("pick", NavArgumentBuilder::reportPickArgument),
            ),
    ) { ReportScreen(controller) }
    // A bare "news" destination matches here too, because subjectId is only a query parameter.
    composable(
        route = "news?subjectId={subjectId}",
        arguments = listOf(navArgument("subjectId", NavArgumentBuilder::newsSubjectIdArgument)),
    ) { NewsScreen(controller) }
    composable(
        route = "news-detail/{id}",
        arguments = listOf(navArgument("id", NavArgumentBuilder::newsDetailIdArgument)),
    ) { NewsDetailScreen(controller) }
    composable(
        route = "community?examId={examId}",
        arguments = listOf(navArgument("examId", NavArgumentBuilder::communityExamIdArgument)),
    ) { CommunityScreen(controller) }
    composable(
        route = "community-topic/{id}",
        arguments = listOf(navArgument("id", NavArgumentBuilder::communityTopicIdArgument)),
    ) { CommunityTopicScreen(controller) }
    composable("profile") { ProfileScreen(controller) }
    composable("settings") { SettingsScreen(controller) }
    composable("checkin") { CheckinScreen(controller) }
    composable("vip") { VipScreen(controller) }
    composable("orders") { OrdersScreen(controller) }
    composable(
        route = "order-detail/{orderId}",
        arguments = listOf(navArgument("orderId", NavArgumentBuilder::orderIdArgument)),
    ) { OrderDetailScreen(controller) }
    composable("change-password") { ChangePasswordScreen(controller) }
    composable(
        route = "bind-contact/{kind}",
        arguments = listOf(navArgument("kind", NavArgumentBuilder::bindContactKindArgument)),
    ) { BindContactScreen(controller) }
    composable("feedback") { FeedbackScreen(controller) }
    composable(
        route = "legal/{docId}",
        arguments = listOf(navArgument("docId", NavArgumentBuilder::legalDocIdArgument)),
    ) { LegalScreen(controller) }
}
