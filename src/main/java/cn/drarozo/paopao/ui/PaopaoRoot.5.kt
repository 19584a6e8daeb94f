package cn.drarozo.paopao.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import cn.drarozo.paopao.ui.banks.AiImportScreen
import cn.drarozo.paopao.ui.banks.BankPaperEditorScreen
import cn.drarozo.paopao.ui.banks.BankWorkbenchScreen
import cn.drarozo.paopao.ui.library.SubjectDetailScreen
import cn.drarozo.paopao.ui.navigation.Routes

// Destination builders for the bank workbench, AI import, bank paper editor and subject detail
// screens, with their argument builders and navigation callbacks.
@Composable
private fun bankWorkbenchDestination(
    controller: NavHostController,
    model: SessionViewModel,
    entry: NavBackStackEntry,
) {
    // A missing "id" argument becomes an empty string, never null.
    val bankId = entry.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // bankId is a remember key so the callback is rebuilt when the bank changes, instead of
    // keeping an old id.
    val onOpenPaper = remember(controller, bankId) {
        { paperId: String -> controller.navigate(Routes.bankPaper(bankId, paperId)); Unit }
    }
    val onOpenAi = remember(controller, bankId) { { controller.navigate(Routes.aiImport(bankId)); Unit } }
    val onSelect = remember(model, bankId, controller) {
        {
            model.setExamId(bankId)
            model.requestMainTab("study")
            // Both model updates run before this pop, so the main entry is already holding the
            // chosen exam id and the study tab request when it becomes the top again. With
            // inclusive set to false, the pop stops at "main" and keeps it.
            controller.popBackStack("main", false)
            Unit
        }
    }
    BankWorkbenchScreen(
        bankId = bankId,
        onBack = onBack,
        onOpenPaper = onOpenPaper,
        onOpenAi = onOpenAi,
        onSelect = onSelect,
    )
}

@Composable
private fun aiImportDestination(
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val bankId = entry.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    AiImportScreen(
        bankId = bankId,
        onBack = onBack,
    )
}

@Composable
private fun bankPaperDestination(
    controller: NavHostController,
    model: SessionViewModel,
    entry: NavBackStackEntry,
) {
    // This route names its arguments "bankId" and "paperId", unlike the single "id" the other
    // destinations read.
    val bankId = entry.arguments?.getString("bankId").orEmpty()
    val paperId = entry.arguments?.getString("paperId").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onSelect = remember(model, bankId, controller) {
        {
            model.setExamId(bankId)
            model.requestMainTab("study")
            // This uses the same order as the workbench: update the model first, then pop back to
            // "main".
            controller.popBackStack("main", false)
            Unit
        }
    }
    BankPaperEditorScreen(
        bankId = bankId,
        paperId = paperId,
        onBack = onBack,
        onSelect = onSelect,
    )
}

@Composable
private fun subjectDetailDestination(
    controller: NavHostController,
    model: SessionViewModel,
    entry: NavBackStackEntry,
) {
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // The tab name passed in is not used; this callback always requests the study tab.
    val onSelectTab = remember(model, controller) {
        { _: String ->
            model.requestMainTab("study")
            controller.popBackStack("main", false)
            Unit
        }
    }
    val onLogin = remember(model, subjectId, controller) {
        {
            // The subject route is stored as pending before the login screen opens.
            model.setPendingAfterLogin(Routes.subjectDetail(subjectId))
            controller.navigate("login")
        }
    }
    val onBackAlt = remember(controller) { { controller.popBackStack(); Unit } }
    SubjectDetailScreen(
        subjectId = subjectId,
        onBack = onBack,
        onSelectTab = onSelectTab,
        onLogin = onLogin,
        onBackAlt = onBackAlt,
    )
}

// Each navigation argument of these routes is a string.
private val NavArgumentBuilder.idArgument: NavArgumentBuilder.() -> Unit
    get() = { type = NavType.StringType }

private val NavArgumentBuilder.aiImportIdArgument: NavArgumentBuilder.() -> Unit
    get() = { type = NavType.StringType }

private val NavArgumentBuilder.bankIdArgument: NavArgumentBuilder.() -> Unit
    get() = { type = NavType.StringType }

private val NavArgumentBuilder.paperIdArgument: NavArgumentBuilder.() -> Unit
    get() = { type = NavType.StringType }
