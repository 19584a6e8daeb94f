package cn.drarozo.paopao.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import cn.drarozo.paopao.ui.list.WrongBookScreen
import cn.drarozo.paopao.ui.practice.PracticeScreen
import cn.drarozo.paopao.ui.study.SubjectGuideScreen

/** practice 路由参数：mode 必填，其余缺省为空串，asExam / fresh 缺省为 "0" */
private val practiceArguments = listOf(
    navArgument("mode") { type = NavType.StringType },
    navArgument("subjectId") { type = NavType.StringType; defaultValue = "" },
    navArgument("chapterId") { type = NavType.StringType; defaultValue = "" },
    navArgument("paperId") { type = NavType.StringType; defaultValue = "" },
    navArgument("from") { type = NavType.StringType; defaultValue = "" },
    navArgument("type") { type = NavType.StringType; defaultValue = "" },
    navArgument("startId") { type = NavType.StringType; defaultValue = "" },
    navArgument("sort") { type = NavType.StringType; defaultValue = "" },
    navArgument("asExam") { type = NavType.StringType; defaultValue = "0" },
    navArgument("fresh") { type = NavType.StringType; defaultValue = "0" },
)

/** 错题本路由参数：subjectId 必填，from 缺省为空串 */
private val wrongBookArguments = listOf(
    navArgument("subjectId") { type = NavType.StringType },
    navArgument("from") { type = NavType.StringType; defaultValue = "" },
)

@Composable
private fun practiceDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Any argument absent from the route arrives as an empty string. asExam and fresh are true
    // only for exactly "1", so a missing or other value means false.
    PracticeScreen(
        mode = entry.arguments?.getString("mode").orEmpty(),
        subjectId = entry.arguments?.getString("subjectId").orEmpty(),
        chapterId = entry.arguments?.getString("chapterId").orEmpty(),
        paperId = entry.arguments?.getString("paperId").orEmpty(),
        from = entry.arguments?.getString("from").orEmpty(),
        type = entry.arguments?.getString("type").orEmpty(),
        startId = entry.arguments?.getString("startId").orEmpty(),
        sort = entry.arguments?.getString("sort").orEmpty(),
        asExam = entry.arguments?.getString("asExam") == "1",
        fresh = entry.arguments?.getString("fresh") == "1",
        onBack = remember(controller) { { controller.popBackStack() } },
    )
}

@Composable
private fun subjectGuideDestination(
    controller: NavHostController,
    model: SessionViewModel,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Each callback is remembered on its keys so recompositions pass the same lambda. onBanks asks
    // main for the "banks" tab, then pops back to "main" and keeps it on the stack.
    SubjectGuideScreen(
        onBack = remember(controller) { { controller.popBackStack() } },
        onPick = remember(model, controller) { { id -> model.setExamId(id); controller.popBackStack() } },
        onBanks = remember(model, controller) {
            { model.requestMainTab("banks"); controller.popBackStack("main", inclusive = false) }
        },
        onLogin = remember(model, controller) { { model.setPendingAfterLogin("subject-guide"); controller.navigate("login") } },
        onClear = remember(model) { { model.setExamId(null) } },
        model = model,
    )
}

@Composable
private fun wrongBookDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // subjectId is required by the route; orEmpty only covers a null arguments bundle.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    val from = entry.arguments?.getString("from").orEmpty()
    // onSelect is keyed on from as well, so a new source page yields a new lambda that carries it
    // into practice.
    WrongBookScreen(
        subjectId = subjectId,
        from = from,
        onBack = remember(controller) { { controller.popWrongBook() } },
        onSelect = remember(controller, from) { { bankId, type, startId, sort ->
            controller.wrongBookSelect(from, bankId, type, startId, sort)
        } },
    )
}

private fun NavHostController.popWrongBook() {
    popBackStack()
}

/** 从错题本进入练习，带上来源页和所选条件 */
private fun NavHostController.wrongBookSelect(from: String, bankId: String, type: String, startId: String, sort: String) {
    // Mode is fixed to "wrong" and the picked bankId travels as subjectId; asExam and fresh are
    // left out, so they fall back to "0".
    navigate("practice/wrong?subjectId=$bankId&from=$from&type=$type&startId=$startId&sort=$sort")
}
