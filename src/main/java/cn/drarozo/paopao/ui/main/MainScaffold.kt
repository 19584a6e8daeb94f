/*
 * Builds the main tabbed shell: a nested navigation host holding four tab routes, framed by a side
 * rail or a bottom bar depending on layout metrics. Every tab change goes through one helper that
 * pops to the start destination while saving and restoring each tab's state. Destinations outside
 * the shell are opened on rootNav instead. The session view model supplies the exam id, which
 * together with a flag set by the study screen decides whether any navigation shows, and a
 * pending-tab request that is consumed and turned into a tab switch.
 */
package cn.drarozo.paopao.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.banks.BanksHomeScreen
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.mine.MineScreen
import cn.drarozo.paopao.ui.navigation.Routes
import cn.drarozo.paopao.ui.report.ReportScreen
import cn.drarozo.paopao.ui.study.StudyScreen
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.NavUnselected
import cn.drarozo.paopao.ui.theme.PageBg

/**
 * rootNav is the outer controller used for screens that replace the whole shell, while the tab
 * routes live only on the inner controller created below.
 */
@Composable
fun MainScaffold(
    rootNav: NavHostController,
    sessionVm: SessionViewModel = viewModel(),
    onNeedLogin: () -> Unit,
) {
    // The inner controller is remembered, so recompositions of this shell keep the same tab back
    // stacks.
    val nav = rememberNavController()
    val metrics = LocalAppMetrics.current
    // Each route string must equal the route declared in MainNavHost, because selection compares
    // it with the current destination's route. For the report tab that is the full pattern with
    // placeholders, which is also what switchTab navigates to.
    val tabs = listOf(
        TabItem("study", "学习", Icons.Filled.MenuBook, "main_tab_study"),
        TabItem("report?subjectId={subjectId}&pick={pick}", "报告", Icons.Filled.BarChart, "main_tab_report"),
        TabItem("banks", "题库", Icons.Filled.Layers, "main_tab_banks"),
        TabItem("mine", "我的", Icons.Filled.Person, "main_tab_mine"),
    )
    val backStack by nav.currentBackStackEntryAsState()
    // Until the back stack has an entry, the start route "study" is assumed, so the study tab
    // shows as selected from the first frame.
    val current = backStack?.destination?.route ?: "study"
    val sessionExamId by sessionVm.examId.collectAsStateWithLifecycle()
    // Starts false and is written only by StudyScreen through onSubjectContextChange, so it only
    // affects visibility while the study tab is current.
    val studyChrome = remember { mutableStateOf(false) }
    // On the study tab the navigation only shows once an exam is set and no subject view is open.
    val navVisible = current != "study" || (!sessionExamId.isNullOrBlank() && !studyChrome.value)

    // Popping to the start destination with saveState and then restoreState keeps a separate stack
    // per tab. For example, going from banks to study saves banks' stack, and tapping banks later
    // brings it back. launchSingleTop stops a repeat tap on the current tab from pushing a second
    // copy.
    fun switchTab(route: String) {
        nav.navigate(route) {
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    val pendingTab by sessionVm.pendingMainTab.collectAsStateWithLifecycle()
    // The effect reruns each time pendingTab changes, but it navigates to the value returned by
    // consumeMainTab rather than to pendingTab itself. A null result leaves the current tab
    // unchanged.
    LaunchedEffect(pendingTab) {
        val tab = sessionVm.consumeMainTab() ?: return@LaunchedEffect
        switchTab(tab)
    }

    // Only one of the two layout branches below calls this, so only one NavHost is ever bound to
    // nav. The caller passes in the inset padding.
    @Composable
    fun MainNavHost(hostModifier: Modifier) {
        NavHost(
            navController = nav,
            startDestination = "study",
            modifier = hostModifier,
        ) {
            composable("study") {
                // Moves within the shell use switchTab, and feature routes are opened on rootNav
                // so they cover the tab bar.
                StudyScreen(
                    onGoLogin = onNeedLogin,
                    onOpenBanks = { switchTab("banks") },
                    onOpenReport = { switchTab("report?subjectId={subjectId}&pick={pick}") },
                    onFeature = { route -> rootNav.navigate(route) },
                    onSubjectContextChange = { studyChrome.value = it },
                )
            }
            composable("report?subjectId={subjectId}&pick={pick}") {
                // A missing exam id is passed on as an empty string.
                val reportExamId by sessionVm.examId.collectAsStateWithLifecycle()
                ReportScreen(
                    examId = reportExamId ?: "",
                    showBack = true,
                    onBack = {},
                    onNavigate = { rootNav.navigate(it) },
                    embeddedInMain = true,
                )
            }
            composable("banks") {
                // The exam id is stored before the switch, so the study tab already sees a
                // non-blank id, and with it the navigation visibility check, when it appears.
                BanksHomeScreen(
                    onGoLogin = onNeedLogin,
                    onBankClick = { rootNav.navigate(Routes.bankDetail(it)) },
                    onSwitchToStudy = {
                        sessionVm.setExamId(it)
                        switchTab("study")
                    },
                    onQuickPractice = { rootNav.navigate(Routes.papers(it, "ALL")) },
                )
            }
            composable("mine") {
                MineScreen(
                    onNavigate = { rootNav.navigate(it) },
                    onOpenBanks = { switchTab("banks") },
                    onOpenReport = { switchTab("report?subjectId={subjectId}&pick={pick}") },
                    onGoLogin = onNeedLogin,
                    onLogoutDone = {},
                )
            }
        }
    }

    // The rail is used only when the metrics ask for it and navigation is visible. Otherwise the
    // code falls through to the bottom-bar scaffold, which then also hides its bar if navVisible
    // is false.
    if (metrics.useNavRail && navVisible) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            NavigationRail(containerColor = Color.White) {
                tabs.forEach { tab ->
                    val sel = current == tab.route
                    NavigationRailItem(
                        modifier = Modifier.testTag(tab.testTag),
                        selected = sel,
                        onClick = { switchTab(tab.route) },
                        icon = { Icon(tab.icon, tab.label, Modifier.size(28.dp)) },
                        label = { Text(tab.label) },
                        colors = NavigationRailItemDefaults.colors(
                            selectedIconColor = BrandBlue,
                            selectedTextColor = BrandBlue,
                            indicatorColor = BrandBlue.copy(alpha = 0.14f),
                            unselectedIconColor = NavUnselected,
                            unselectedTextColor = NavUnselected,
                        ),
                    )
                }
            }
            Scaffold(
                modifier = Modifier.weight(1f),
                containerColor = PageBg,
            ) { pad ->
                val ld = LocalLayoutDirection.current
                // The larger of the two side paddings is applied to both sides so the content
                // stays centred. For example, start 0dp and end 24dp gives 24dp on each side.
                val pl = maxOf(pad.calculateStartPadding(ld), pad.calculateEndPadding(ld))
                // Consuming the scaffold padding keeps the screens inside from applying the same
                // window insets a second time.
                MainNavHost(
                    Modifier
                        .padding(start = pl, top = pad.calculateTopPadding(), end = pl, bottom = pad.calculateBottomPadding())
                        .consumeWindowInsets(pad)
                        .fillMaxSize(),
                )
            }
        }
        // Returning here keeps the bottom-bar scaffold from also being composed.
        return
    }

    Scaffold(
        bottomBar = {
            if (navVisible) {
                // The Box supplies the navigation-bar inset with a white background behind it. The
                // bar's own insets are zeroed so that inset is not added twice, and its height
                // stays a fixed 64dp.
                Box(modifier = Modifier.background(Color.White).navigationBarsPadding()) {
                    NavigationBar(
                        modifier = Modifier.height(64.dp),
                        windowInsets = WindowInsets(0, 0, 0, 0),
                        containerColor = Color.White,
                    ) {
                        // Uses the same tabs and colours as the rail, with 24dp icons instead of
                        // 28dp.
                        tabs.forEach { tab ->
                            val sel = current == tab.route
                            NavigationBarItem(
                                modifier = Modifier.testTag(tab.testTag),
                                selected = sel,
                                onClick = { switchTab(tab.route) },
                                icon = { Icon(tab.icon, tab.label, Modifier.size(24.dp)) },
                                label = { Text(tab.label) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = BrandBlue,
                                    selectedTextColor = BrandBlue,
                                    indicatorColor = BrandBlue.copy(alpha = 0.14f),
                                    unselectedIconColor = NavUnselected,
                                    unselectedTextColor = NavUnselected,
                                ),
                            )
                        }
                    }
                }
            }
        },
        containerColor = PageBg,
    ) { pad ->
        MainNavHost(
            Modifier
                .padding(pad)
                .consumeWindowInsets(pad),
        )
    }
}
