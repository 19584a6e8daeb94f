/*
 * Builds the app's top-level Compose UI. A privacy consent gate comes first; once consent is
 * given, a themed surface waits for the session view model to be ready and then hosts a navigation
 * graph. The graph sits inside a key on the login state, so each login or logout discards the
 * controller and its back stack and starts a new graph at main or login. An effect then opens any
 * route stored before login. paopaoRoutes maps route patterns and their string arguments to
 * destination functions. Those functions read arguments from the back stack entry and wire screen
 * callbacks to navigate, pop back, or update SessionViewModel.
 */
package cn.drarozo.paopao.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cn.drarozo.paopao.HeartbeatScheduler
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PrivacyConsent
import cn.drarozo.paopao.ui.auth.AccountHelpScreen
import cn.drarozo.paopao.ui.auth.LoginScreen
import cn.drarozo.paopao.ui.auth.RegisterScreen
import cn.drarozo.paopao.ui.auth.ResetPwdScreen
import cn.drarozo.paopao.ui.banks.AiImportScreen
import cn.drarozo.paopao.ui.banks.BankPaperEditorScreen
import cn.drarozo.paopao.ui.banks.BankWorkbenchScreen
import cn.drarozo.paopao.ui.banks.CertificatePickerScreen
import cn.drarozo.paopao.ui.community.CommunityScreen
import cn.drarozo.paopao.ui.community.CommunityTopicScreen
import cn.drarozo.paopao.ui.components.TestEnvBadge
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.layout.rememberAppMetrics
import cn.drarozo.paopao.ui.library.LibraryScreen
import cn.drarozo.paopao.ui.library.SubjectDetailScreen
import cn.drarozo.paopao.ui.list.ChaptersScreen
import cn.drarozo.paopao.ui.list.FavoritesScreen
import cn.drarozo.paopao.ui.list.NewsDetailScreen
import cn.drarozo.paopao.ui.list.NewsScreen
import cn.drarozo.paopao.ui.list.PapersScreen
import cn.drarozo.paopao.ui.list.WrongBookScreen
import cn.drarozo.paopao.ui.main.MainScaffold
import cn.drarozo.paopao.ui.mine.BindContactScreen
import cn.drarozo.paopao.ui.mine.ChangePasswordScreen
import cn.drarozo.paopao.ui.mine.CheckinCalendarScreen
import cn.drarozo.paopao.ui.mine.FeedbackScreen
import cn.drarozo.paopao.ui.mine.LegalScreen
import cn.drarozo.paopao.ui.mine.OrderDetailScreen
import cn.drarozo.paopao.ui.mine.OrderListScreen
import cn.drarozo.paopao.ui.mine.ProfileScreen
import cn.drarozo.paopao.ui.mine.SettingsScreen
import cn.drarozo.paopao.ui.mine.VipCenterScreen
import cn.drarozo.paopao.ui.navigation.Routes
import cn.drarozo.paopao.ui.practice.PracticeScreen
import cn.drarozo.paopao.ui.practice.RandomPracticeSetupScreen
import cn.drarozo.paopao.ui.privacy.PrivacyGateScreen
import cn.drarozo.paopao.ui.report.ReportScreen
import cn.drarozo.paopao.ui.study.SubjectGuideScreen
import cn.drarozo.paopao.ui.theme.TikuAndroidTheme

// Root composable: gates the app behind privacy consent, then shows the
// session content once the user has agreed.
@Composable
fun PaopaoRoot() {
    val context = LocalContext.current
    // The `as` cast throws ClassCastException if the application object is not a PaopaoApp, so
    // this composable assumes that application class.
    val app = context.applicationContext as PaopaoApp
    // remember reads the stored consent only when this composable enters composition. After that,
    // only the onAgree callback changes it, which switches the branch below on the next
    // recomposition.
    var agreed by remember { mutableStateOf(PrivacyConsent.isAgreed(app)) }

    if (!agreed) {
        TikuAndroidTheme {
            // onAgree persists consent and starts the heartbeat before flipping the state, so both
            // are done by the time the session UI composes. onDecline closes the activity together
            // with the activities below it in its task that share its affinity. If the context is
            // not an Activity, the safe cast yields null and nothing happens.
            PrivacyGateScreen(
                onAgree = {
                    PrivacyConsent.setAgreed(app)
                    HeartbeatScheduler.start(app)
                    agreed = true
                },
                onDecline = {
                    (context as? Activity)?.finishAffinity()
                },
            )
        }
        // Returning early keeps the LaunchedEffect and the view model below out of composition
        // until consent exists.
        return
    }

    // Keyed on Unit, this runs once when the consented branch first enters composition. It covers
    // users who agreed in an earlier run, since onAgree only fires on the gate. After agreeing in
    // this run, start is reached from both onAgree and here.
    LaunchedEffect(Unit) {
        HeartbeatScheduler.start(app)
    }

    // viewModel() returns the instance kept by the nearest ViewModelStoreOwner, so the same
    // SessionViewModel survives recomposition and is shared by every destination that receives it
    // below.
    val model: SessionViewModel = viewModel()
    PaopaoRootContent(model)
}

@Composable
private fun PaopaoRootContent(model: SessionViewModel) {
    // Metrics are created outside the theme and provided through LocalAppMetrics, so every screen
    // under the surface reads the same value.
    val metrics = rememberAppMetrics()
    
    TikuAndroidTheme {
        CompositionLocalProvider(LocalAppMetrics provides metrics) {
            PaopaoRootSurface(model)
        }
    }
}

/**
 * Called from the effect in surfaceContent after a new graph is built. When logged in, it takes
 * the route that a destination stored with setPendingAfterLogin and navigates to it on top of the
 * fresh start destination. For example, subjectDetailDestination stores the subject route before
 * opening login, so a successful login lands back on that subject with main beneath it.
 */
private fun navigateAfterLogin(
    sessionVm: SessionViewModel,
    nav: NavHostController,
    loggedIn: State<Boolean>,
) {
    // The State is read at call time, so the check uses the current login value rather than one
    // captured when the effect started.
    if (loggedIn.value) {
        val s = sessionVm.consumePendingAfterLogin()
        // A null or blank pending route means nothing was stored, and the controller stays on its
        // start destination.
        if (!s.isNullOrBlank()) {
            nav.navigate(s)
        }
    }
}

@Composable
private fun PaopaoRootSurface(model: SessionViewModel) {
    Box(modifier = Modifier.fillMaxSize()) {
        // testTagsAsResourceId exposes Compose test tags as view resource ids to UI automation
        // tools for everything inside this surface.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .semantics(mergeDescendants = false) { testTagsAsResourceId = true },
        ) { surfaceContent(model) }
        // Declared after the Surface in the same Box, the badge is drawn on top of all screens,
        // pinned to the top-end corner with 12 dp and 8 dp insets.
        TestEnvBadge(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 12.dp, top = 8.dp),
        )
    }
}

@Composable
private fun surfaceContent(model: SessionViewModel) {
    val ready by model.ready.collectAsStateWithLifecycle()
    // The State object is kept alongside the delegated value because navigateAfterLogin needs a
    // State it can read later inside the effect.
    val loggedInState = model.loggedIn.collectAsStateWithLifecycle()
    val loggedIn by loggedInState

    // Until the view model reports ready, only a centred spinner is shown. The key block, the
    // controller and the NavHost do not exist yet, so the first graph is built with a settled
    // login value.
    if (!ready) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }
        return
    }

    // A fresh navigation graph is built whenever the login state flips.
    key(loggedIn) {
        // Created inside the key, the controller and its whole back stack are dropped on each
        // flip. Nothing from the logged-in screens remains after logout, and nothing from the
        // login flow remains after login.
        val nav = rememberNavController()
        // For example, loggedIn false gives "login" as the start, and the later flip to true
        // builds a new graph whose start is "main".
        val start = if (loggedIn) "main" else "login"

        // Runs once per key block, after NavHost has set its graph. The controller is new in each
        // block and already sits at its start destination, so after login it opens the route
        // stored before login (if any); the two moves below only apply to a controller that is
        // still on the other side of the login state.
        LaunchedEffect(loggedIn) {
            navigateAfterLogin(model, nav, loggedInState)
            val currentRoute = nav.currentDestination?.route
            val goingInside = loggedIn && currentRoute == "login"
            val goingOutside = !loggedIn && currentRoute == "main"
            if (goingInside) {
                // Popping "login" inclusively removes it, so pressing back on main cannot return
                // to the login screen.
                nav.navigate("main") {
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
            } else if (goingOutside) {
                nav.navigate("login") {
                    // Inclusive pop drops "main" and anything above it.
                    popUpTo("main") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }

        // The builder receives this block's controller and the shared view model, so destination
        // callbacks always act on the controller of the current graph.
        NavHost(
            navController = nav,
            startDestination = start,
            builder = { paopaoRoutes(nav, model) }
        )
    }
}

// Registers the navigation routes of the app's NavHost and their argument definitions.
fun NavGraphBuilder.paopaoRoutes(
    controller: NavHostController,
    model: SessionViewModel,
) {
    // Inside each composable lambda, `this` is the AnimatedContentScope and `it` is the
    // NavBackStackEntry whose arguments the destination reads. "login" is registered in both
    // graphs, so it can also be pushed on top of main.
    composable("login") { LoginDestination(controller, this, it) }
    composable("account-help") { AccountHelpDestination(controller, this, it) }
    composable("register") { RegisterDestination(controller, this, it) }
    composable("reset") { ResetPwdDestination(controller, this, it) }
    composable("main") { MainDestination(controller, model, this, it) }
    // Route patterns here must match the strings built by Routes and the inline navigate calls.
    // navigate throws when a route matches no registered pattern.
    composable(
        route = "bank/{id}",
        arguments = listOf(navArgument("id", NavArgumentBuilder::bankIdArgument)),
    ) { bankWorkbenchDestination(controller, model, it) }
    composable(
        route = "bank/{id}/ai-import",
        arguments = listOf(navArgument("id", NavArgumentBuilder::aiImportIdArgument)),
    ) { aiImportDestination(controller, it) }
    // Both path segments are required strings; bankPaperDestination reads them by the names bankId
    // and paperId.
    composable(
        route = "bank/{bankId}/paper/{paperId}",
        arguments =
            listOf(
                navArgument("bankId", NavArgumentBuilder::bankIdArgument),
                navArgument("paperId", NavArgumentBuilder::paperIdArgument),
            ),
    ) { bankPaperDestination(controller, model, it) }
    composable(
        route = "subject/{id}",
        arguments = listOf(navArgument("id", NavArgumentBuilder::idArgument)),
    ) { subjectDetailDestination(controller, model, it) }
    composable(
        route = "chapters/{subjectId}",
        arguments = listOf(navArgument("subjectId", subjectArgument)),
    ) { chaptersDestination(controller, it) }
    composable(
        route = "papers/{subjectId}/{type}",
        arguments =
            listOf(
                navArgument("subjectId", subjectArgument),
                navArgument("type", typeArgument),
            ),
    ) { papersDestination(controller, it) }
    composable(
        route = "random-setup/{subjectId}",
        arguments = listOf(navArgument("subjectId", subjectArgument)),
    ) { randomSetupDestination(controller, it) }
    composable("certificates") { certificateDestination(controller, model, it) }
    // onOpenSubject builds the subject route from the tapped id and pushes it above the library.
    composable(Routes.Library) {
        LibraryScreen(onBack = { controller.popBackStack() }, onOpenSubject = { controller.navigate(Routes.subjectDetail(it)) })
    }
    composable("subject-guide") { subjectGuideDestination(controller, model, this, it) }
    // mode is a path segment and has no default, while every query argument is optional. A route
    // such as "practice/random" therefore resolves, and the missing arguments take the defaults
    // from practiceArguments.
    composable(
        route =
            "practice/{mode}" +
                "?subjectId={subjectId}&chapterId={chapterId}&paperId={paperId}" +
                "&from={from}&type={type}&startId={startId}&sort={sort}" +
                "&asExam={asExam}&fresh={fresh}",
        arguments = practiceArguments,
    ) { practiceDestination(controller, this, it) }
    // from is an optional query argument, so "wrongbook/5" resolves with from as an empty string.
    composable(
        route = "wrongbook/{subjectId}?from={from}",
        arguments = wrongBookArguments,
    ) { wrongBookDestination(controller, this, it) }
    composable(
        route = "favorites/{subjectId}",
        arguments = listOf(navArgument("subjectId", subjectArgument)),
    ) { favoritesDestination(controller, it) }
    // Both arguments are optional; pick defaults to "0", which reportDestination turns into false.
    composable(
        route = "report?subjectId={subjectId}&pick={pick}",
        arguments =
            listOf(
                navArgument("subjectId") { type = NavType.StringType; defaultValue = "" },
                navArgument("pick") { type = NavType.StringType; defaultValue = "0" },
            ),
    ) { reportDestination(controller, it) }
    // Without a subjectId query, the news screen receives an empty string.
    composable(
        route = "news?subjectId={subjectId}",
        arguments = listOf(navArgument("subjectId") {
            type = NavType.StringType
            defaultValue = ""
        }),
    ) { newsDestination(controller, it) }
    composable(
        route = "news-detail/{id}",
        arguments = listOf(navArgument("id", NavArgumentBuilder::idArgument)),
    ) { newsDetailDestination(controller, it) }
    composable(
        route = "community?examId={examId}",
        arguments = listOf(navArgument("examId", NavArgumentBuilder::communityExamIdArgument)),
    ) { CommunityRoute(controller, this, it) }
    composable(
        route = "community-topic/{id}",
        arguments = listOf(navArgument("id", NavArgumentBuilder::stringNavArgument)),
    ) { CommunityTopicRoute(controller, this, it) }
    // These routes take no arguments and only wire back and forward navigation.
    composable("profile") { ProfileRoute(controller, this, it) }
    composable("settings") { SettingsRoute(controller, this, it) }
    composable("checkin") { CheckinCalendarRoute(controller, this, it) }
    composable("vip") { VipCenterRoute(controller, this, it) }
    composable("orders") { OrderListDestination(controller, it) }
    // The order id is a required path segment read as a string by OrderDetailDestination.
    composable(
        route = "order-detail/{orderId}",
        arguments = listOf(navArgument("orderId", NavArgumentBuilder::stringArgument)),
    ) { OrderDetailDestination(controller, it) }
    composable("change-password") { ChangePasswordDestination(controller) }
    // The kind segment is declared as a string argument for the bind-contact route.
    composable(
        route = "bind-contact/{kind}",
        arguments = listOf(navArgument("kind", NavArgumentBuilder::stringArgument)),
    ) { BindContactDestination(controller) }
    composable("feedback") { FeedbackDestination(controller) }
    composable(
        route = "legal/{docId}",
        arguments = listOf(navArgument("docId", NavArgumentBuilder::stringArgument)),
    ) { LegalDestination(controller, it) }
}

@Composable
fun LoginDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // onLoginSuccess navigates nowhere. Leaving the login screen is left to surfaceContent, which
    // rebuilds the graph at main when the session's loggedIn state turns true.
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
    // Registration success also navigates nowhere here; like login, it relies on the login-state
    // flip.
    RegisterScreen(
        onRegisterSuccess = { },
        onBack = { controller.popBackStack() },
        onOpenLegal = { controller.navigate(Routes.legal(it)) },
    )
}

@Composable
fun ResetPwdDestination(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A finished reset and a back press both pop to the screen that opened the reset flow.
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
    // When the scaffold needs a login, "login" is pushed above main without clearing the stack, so
    // back from login returns to main.
    MainScaffold(
        controller,
        sessionVm = sessionViewModel,
        onNeedLogin = {
            controller.navigate("login")
        },
    )
}

/**
 * Builder for plain string arguments, used by order-detail, bind-contact and legal.
 */
private fun NavArgumentBuilder.stringArgument() { type = NavType.StringType }

/** The exam id is a query argument: a destination without it gets "0", as CommunityRoute reads. */
private fun NavArgumentBuilder.communityExamIdArgument() {
    type = NavType.StringType
    defaultValue = "0"
}

// Destination builders for the bank workbench, AI import, bank paper editor and subject detail
// screens, with their argument builders and navigation callbacks.
@Composable
private fun bankWorkbenchDestination(
    controller: NavHostController,
    model: SessionViewModel,
    entry: NavBackStackEntry,
) {
    // A missing argument becomes an empty string rather than null, so the screen always gets a
    // non-null bank id.
    val bankId = entry.arguments?.getString("id").orEmpty()
    // popBackStack returns a Boolean; the trailing Unit makes each remembered lambda a () -> Unit.
    // Keying on controller keeps the same lambda instance across recompositions.
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onOpenPaper = remember(controller, bankId) {
        { paperId: String -> controller.navigate(Routes.bankPaper(bankId, paperId)); Unit }
    }
    val onOpenAi = remember(controller, bankId) { { controller.navigate(Routes.aiImport(bankId)); Unit } }
    // Order matters: the exam id and the requested tab are set before popping, so main shows the
    // study tab for this bank when it resumes. popBackStack("main", false) keeps main on the
    // stack; if main is absent, it returns false and pops nothing.
    val onSelect = remember(model, bankId, controller) {
        {
            model.setExamId(bankId)
            model.requestMainTab("study")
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
    // The bank id comes from the same "id" segment as the workbench route, defaulting to an empty
    // string.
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
    // Both ids fall back to an empty string when the bundle or the key is missing.
    val bankId = entry.arguments?.getString("bankId").orEmpty()
    val paperId = entry.arguments?.getString("paperId").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // Same selection sequence as the workbench: set the exam, request the study tab, then return
    // to main.
    val onSelect = remember(model, bankId, controller) {
        {
            model.setExamId(bankId)
            model.requestMainTab("study")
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
    // The tab name passed by the screen is ignored; this always requests "study" before returning
    // to main.
    val onSelectTab = remember(model, controller) {
        { _: String ->
            model.requestMainTab("study")
            controller.popBackStack("main", false)
            Unit
        }
    }
    // The pending route is stored before opening login. After login, the graph rebuild runs
    // navigateAfterLogin, which reopens this subject. For example, subjectId "42" stores the route
    // built by Routes.subjectDetail("42").
    val onLogin = remember(model, subjectId, controller) {
        {
            model.setPendingAfterLogin(Routes.subjectDetail(subjectId))
            controller.navigate("login")
        }
    }
    val onBackAlt = remember(controller) { { controller.popBackStack(); Unit } }
    SubjectDetailScreen(
        subjectId = subjectId,
        onBack = onBack,
        onGoStudy = onSelectTab,
        onNeedLogin = onLogin,
        onOpenNews = onBackAlt,
    )
}

// Each navigation argument of these routes is a string.
private fun NavArgumentBuilder.idArgument() { type = NavType.StringType }

private fun NavArgumentBuilder.aiImportIdArgument() { type = NavType.StringType }

private fun NavArgumentBuilder.bankIdArgument() { type = NavType.StringType }

private fun NavArgumentBuilder.paperIdArgument() { type = NavType.StringType }

// Navigation destinations for chapters, papers, random practice setup and certificate picking,
// together with their small callbacks and navigation option builders.
fun navigateToNews(navController: NavHostController) {
    // Opens the news list with the route from Routes.news() pushed on the current stack.
    navController.navigate(Routes.news())
}

val stringArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
fun AnimatedContentScope.chaptersDestination(
        navController: NavHostController,
        navBackStackEntry: NavBackStackEntry,
) {
    // The subject id is required by the route pattern, so an empty fallback only appears if the
    // bundle itself is missing.
    val subjectId = navBackStackEntry.arguments?.getString("subjectId").orEmpty()
    ChaptersScreen(
            subjectId = subjectId,
            onBackClick = { navController.popBackStack() },
            onPaperClick = { paper, resume -> navController.navigate(Routes.practice("paper", subjectId, paperId = paper, fresh = !resume)) },
    )
}

/**
 * Passed directly as the builder of the papers route's type argument, with the same effect as the
 * named builder functions.
 */
val typeArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
fun AnimatedContentScope.papersDestination(
        navController: NavHostController,
        navBackStackEntry: NavBackStackEntry,
) {
    val subjectId = navBackStackEntry.arguments?.getString("subjectId").orEmpty()
    val type = navBackStackEntry.arguments?.getString("type").orEmpty()
    // Papers say whether to open the paper as an exam, while chapters pass resume instead (a fresh
    // start when not resuming).
    PapersScreen(
            subjectId = subjectId,
            type = type,
            onBackClick = { navController.popBackStack() },
            onPaperClick = { paper, asExam -> navController.navigate(Routes.practice("paper", subjectId, paperId = paper, asExam = asExam)) },
            onBankClick = { navController.navigate(Routes.bankDetail(subjectId)) },
    )
}

/**
 * Shared string builder for the subjectId argument of the chapters, papers, random-setup and
 * favorites routes.
 */
val subjectArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
fun AnimatedContentScope.randomSetupDestination(
        navController: NavHostController,
        navBackStackEntry: NavBackStackEntry,
) {
    val subjectId = navBackStackEntry.arguments?.getString("subjectId").orEmpty()
    RandomPracticeSetupScreen(
            subjectId = subjectId,
            onBack = { navController.popBackStack() },
            onStart = {
                navController.navigate(Routes.practice("random", subjectId)) {
                    // popUpTo takes the route pattern, so everything above the setup entry is
                    // popped while setup itself stays. Back from practice therefore returns to
                    // setup, and launchSingleTop stops a second copy of practice when the same
                    // destination is already on top.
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
    // The picked certificate id becomes the exam id; then the study tab is requested and the stack
    // pops back to main, as in the bank destinations.
    CertificatePickerScreen(
            onBackClick = { navController.popBackStack() },
            onBankClick = {
                model.setExamId(it)
                model.requestMainTab("study")
                navController.popBackStack("main", false)
            },
    )
}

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
    // Missing string arguments become empty strings. asExam and fresh are true only for exactly
    // "1", so the default "0", an empty value or "true" all give false.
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
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    val from = entry.arguments?.getString("from").orEmpty()
    WrongBookScreen(
        subjectId = subjectId,
        from = from,
        onBack = remember(controller) { { controller.popWrongBook() } },
        onSelect = remember(controller, from) { { bankId, type, startId, sort ->
            controller.wrongBookSelect(from, bankId, type, startId, sort)
        } },
    )
}

/**
 * Pops exactly one entry, returning to whatever screen opened the wrong book.
 */
private fun NavHostController.popWrongBook() {
    popBackStack()
}

/** 从错题本进入练习，带上来源页和所选条件 */
private fun NavHostController.wrongBookSelect(from: String, bankId: String, type: String, startId: String, sort: String) {
    // Values are inserted into the route as given, with bankId going into subjectId. For example,
    // from "report", bankId "12", type "single", startId "7" and sort "asc" give
    // "practice/wrong?subjectId=12&from=report&type=single&startId=7&sort=asc".
    navigate("practice/wrong?subjectId=$bankId&from=$from&type=$type&startId=$startId&sort=$sort")
}

/**
 * Pops only the top entry, exactly like a plain popBackStack.
 */
private fun NavHostController.popBackRoot() = popBackStack()

@Composable
private fun favoritesDestination(controller: NavHostController, entry: NavBackStackEntry) {
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    FavoritesScreen(
        subjectId = subjectId,
        onBack = { controller.popBackRoot() },
        onPractice = { bankId, type, startId ->
            controller.navigate(Routes.practice("fav", bankId, type = type, startId = startId))
        },
    )
}

@Composable
private fun reportDestination(controller: NavHostController, entry: NavBackStackEntry) {
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    // Only the exact string "1" enables pick; the route default "0" disables it.
    val pick = entry.arguments?.getString("pick") == "1"
    ReportScreen(
        examId = subjectId,
        pick = pick,
        onBack = { controller.popBackRoot() },
        onNavigate = { route -> controller.navigate(route) },
    )
}

@Composable
private fun newsDestination(controller: NavHostController, entry: NavBackStackEntry) {
    // The subject filter falls back to an empty string, the same as the route's default.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    NewsScreen(
        subjectId = subjectId,
        onBack = { controller.popBackRoot() },
        onOpenDetail = { id -> controller.navigate(Routes.newsDetail(id)) },
    )
}

@Composable
private fun newsDetailDestination(controller: NavHostController, entry: NavBackStackEntry) {
    NewsDetailScreen(
        id = entry.arguments?.getString("id").orEmpty(),
        onBack = { controller.popBackRoot() },
    )
}

@Composable
private fun CommunityRoute(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val examId = entry.arguments?.getString("examId") ?: "0"
    CommunityScreen(
        examId = examId,
        onBack = { controller.popBackStack() },
        onOpen = { controller.navigate(Routes.communityTopic(it)) },
    )
}

@Composable
private fun CommunityTopicRoute(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing topic id becomes an empty string, although the route pattern requires the segment.
    val id = entry.arguments?.getString("id") ?: ""
    CommunityTopicScreen(id = id, onBack = { controller.popBackStack() })
}

@Composable
private fun ProfileRoute(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Binding and password changes push their routes above the profile, so back returns here.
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
    // Each forward action is routed through a small navigation helper; all of them push onto the
    // current stack.
    VipCenterScreen(
        onBack = { controller.popBackStack() },
        onOpenCheckin = { navigateToCheckIn(controller) },
        onOpenOrders = { navigateToOrders(controller) },
        onOpenLegal = { docId -> navigateToLegal(controller, docId) },
    )
}

/**
 * String builder used by the community-topic route's id argument.
 */
private fun NavArgumentBuilder.stringNavArgument() {
    type = NavType.StringType
}

private fun navigateToOrders(navController: NavHostController) { navController.navigate("orders") }

private fun navigateToCheckIn(navController: NavHostController) { navController.navigate("checkin") }

/**
 * The legal route is built by Routes.legal from the document id, the same helper used by the login
 * and register screens.
 */
private fun navigateToLegal(navController: NavHostController, docId: String) { navController.navigate(Routes.legal(docId)) }

@Composable
private fun AnimatedContentScope.OrderListDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // Tapping an order pushes its detail route above the list.
    OrderListScreen(
        onBack = { navController.popBackStack() },
        onOpenDetail = { orderId -> navController.navigate(Routes.orderDetail(orderId)) },
    )
}

@Composable
private fun AnimatedContentScope.OrderDetailDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // Falls back to an empty order id when the argument is absent.
    val orderId = entry.arguments?.getString("orderId") ?: ""
    OrderDetailScreen(
        orderId = orderId,
        onBack = { navController.popBackStack() },
    )
}

@Composable
private fun ChangePasswordDestination(navController: NavHostController) {
    // The password screen only gets a way back.
    ChangePasswordScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun BindContactDestination(navController: NavHostController) {
    // BindContactScreen receives only the back callback from this destination.
    BindContactScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun FeedbackDestination(navController: NavHostController) {
    // The feedback screen only gets a way back.
    FeedbackScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun AnimatedContentScope.LegalDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing document id becomes an empty string. onNavigate pushes any route the legal screen
    // supplies onto the current stack.
    val docId = entry.arguments?.getString("docId") ?: ""
    LegalScreen(
        docId = docId,
        onBack = { navController.popBackStack() },
        onNavigate = { route -> navController.navigate(route) },
    )
}
