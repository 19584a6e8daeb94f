/*
 * Lets the user choose which bank to study. A left rail lists the user's own banks first when
 * logged in, then the catalogue's industry categories, and the right pane shows tiles for the
 * selected entry; while search is open, the rail is hidden and the list shows matches instead. The
 * catalogue and the user's banks load in effects keyed by reloadKey and by login, and all screen
 * state lives in remembered locals that helpers reach through getter and setter lambdas. A bank
 * tile is passed straight to onPick, while an enabled subject tile either asks for login or runs
 * pickSubject on the main thread, with selecting blocking further taps until a helper resets it.
 * Trial banks can be removed, and loadCatalog fetches subjects and builds the rail's category
 * names.
 */
package cn.drarozo.paopao.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.R
import cn.drarozo.paopao.data.ApiConfig
import cn.drarozo.paopao.data.BankDto
import cn.drarozo.paopao.data.SubjectDto
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.EmptyState
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.testing.TestTags
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import cn.drarozo.paopao.ui.theme.bookCoverColor
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Rail entry that lists the user's own banks ahead of the catalogue's categories. */
private const val MY_BANKS = "我的题库"

/** Category of catalogue subjects that carry no industry. */
private const val OTHER = "其他"

/**
 * 选择目标科目：左侧分类、右侧「我的题库」与目录科目，可搜索；选中后回到学习页。
 */
@Composable
fun SubjectGuideScreen(
    onBack: () -> Unit,
    onPick: (bankId: String) -> Unit,
    onBanks: () -> Unit,
    onLogin: () -> Unit,
    onClear: () -> Unit,
    model: SessionViewModel,
) {
    // The app instance supplies the banks repository used for listing, picking and removing banks.
    val app = PaopaoApp.instance
    val metrics = LocalAppMetrics.current
    val scope = rememberCoroutineScope()
    val loggedIn by model.loggedIn.collectAsStateWithLifecycle()
    val currentBankId by model.examId.collectAsStateWithLifecycle()

    // These remembered locals are the screen's only state; helpers receive them through lambdas
    // rather than owning copies.
    var allSubjects by remember { mutableStateOf<List<SubjectDto>>(emptyList()) }
    var catalogLoading by remember { mutableStateOf(true) }
    var catalogError by remember { mutableStateOf("") }
    var categoryNames by remember { mutableStateOf<List<String>>(emptyList()) }
    var myBanks by remember { mutableStateOf<List<BankDto>>(emptyList()) }
    var removingIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var actionError by remember { mutableStateOf("") }
    var selecting by remember { mutableStateOf(false) }
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Bumping this key restarts both loading effects below, re-fetching the catalogue and the
    // user's banks together.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Held as State objects rather than delegated values so guideSubjectRail can read and write
    // them directly.
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val initialCategorySettled = remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }

    // Restarts on each reloadKey change; the lambdas write straight into the remembered catalogue
    // state.
    LaunchedEffect(reloadKey) {
        GuideSubjectCatalogLoad(
            setAllSubjects = { allSubjects = it },
            setCatalogLoading = { catalogLoading = it },
            setCatalogError = { catalogError = it },
            setCategoryNames = { categoryNames = it },
        )()
    }
    LaunchedEffect(loggedIn, reloadKey) {
        // Logged-out users own no banks; a failed fetch shows only the catalogue.
        myBanks = if (!loggedIn) emptyList() else
            runCatching { app.banks.list().filter { !it.archived } }.getOrElse { emptyList() }
    }
    // MY_BANKS heads the rail only for logged-in users, and the catalogue's category names follow
    // it.
    val railItems = (if (loggedIn) listOf(MY_BANKS) else emptyList()) + categoryNames
    LaunchedEffect(railItems, myBanks) {
        // Until the user taps a category, the rail opens on their banks when they have any.
        if (!initialCategorySettled.value || selectedCategory.value !in railItems) {
            // Example: a logged-in user with two banks gets MY_BANKS; one with no banks and
            // categories [A, B] gets A; a logged-out user before the catalogue loads gets null,
            // because railItems is empty.
            selectedCategory.value =
                if (myBanks.isNotEmpty()) MY_BANKS else categoryNames.firstOrNull() ?: railItems.firstOrNull()
        }
    }
    LaunchedEffect(searchOpen) {
        // One frame passes first so the search field is in place before it takes focus.
        if (searchOpen) { withFrameNanos { }; GuideSearchFocusRequest(searchFocus)() }
    }

    // Subject ids the user already holds a bank for; picking one of these needs no trial visit.
    val ownedSubjectIds = myBanks.mapNotNull { it.subjectId }.toSet()
    // Branches in order: any bank tile picks at once, then tiles with no subject, disabled tiles
    // and taps during a pick in flight are ignored, then logged-out users are sent to login.
    val onTile: (GuideTile) -> Unit = { tile ->
        val bank = tile.bank
        val subject = tile.subject
        when {
            bank != null -> onPick(bank.id)
            // The selecting check stops a second tap from starting another pick while one is still
            // running.
            subject == null || !tile.enabled || selecting -> Unit
            !loggedIn -> onLogin()
            else -> {
                // Set before launching, so the guard above holds from the very first tap; the
                // launched pick gets setSelecting to clear it.
                selecting = true
                // The pick ends in navigation, which belongs on the main thread.
                scope.launch(Dispatchers.Main) {
                    // Receives the subject ids of the banks already held, so the pick can tell an
                    // owned subject from a new one.
                    pickSubject(
                        loggedIn = loggedIn,
                        ownedBankIds = ownedSubjectIds,
                        subject = subject,
                        onSelectBank = onPick,
                        bankId = subject.contentBankId ?: subject.id,
                        banksRepo = app.banks,
                        setSearchOpen = { searchOpen = it },
                        setSelecting = { selecting = it },
                    )
                }
            }
        }
    }
    // Clears any earlier error before each removal, so only the latest failure is shown.
    val onRemove: (BankDto) -> Unit = { bank ->
        actionError = ""
        scope.launch {
            // The getters read current state at each call, which lets the removal see removals and
            // bank lists that change while it runs.
            GuideBankRemoval(
                bank = bank,
                getRemovingIds = { removingIds },
                setRemovingIds = { removingIds = it },
                banksRepo = app.banks,
                getMyBanks = { myBanks },
                setMyBanks = { myBanks = it },
                getCurrentBankId = { currentBankId },
                onSelectionCleared = onClear,
                setError = { actionError = it },
            )()
        }
    }
    // Cover falls back from the book cover to the list image, and is empty when a bank has
    // neither.
    fun bankTile(bank: BankDto) = GuideTile(
        key = "bank:${bank.id}",
        name = bank.name,
        cover = bank.bookCoverUrl ?: bank.listImageUrl ?: "",
        info = when {
            // Trial is checked before DIY, so a trial DIY bank is labelled as trial, as on the
            // study tab.
            bank.trial -> "体验中"
            bank.isDiy -> "自建题库"
            else -> "已开通"
        },
        tone = bookCoverColor(bank.id),
        current = bank.id == currentBankId,
        diy = bank.isDiy,
        bank = bank,
    )
    // Key prefixes keep LazyColumn keys unique when a bank id and a subject id are equal, since
    // duplicate keys in one lazy list are not allowed.
    fun subjectTile(subject: SubjectDto) = GuideTile(
        key = "subject:${subject.id}",
        name = subject.name,
        cover = subject.bookCoverUrl ?: subject.listImageUrl ?: subject.coverUrl ?: "",
        info = if (subject.contentBankId.isNullOrBlank()) "内容筹备中" else "${subject.resolvedQuestionCount} 题",
        tone = bookCoverColor(subject.id),
        current = !subject.contentBankId.isNullOrBlank() && subject.contentBankId == currentBankId,
        enabled = !subject.contentBankId.isNullOrBlank(),
        subject = subject,
    )
    // Items are keyed by tile key, so rows keep their state across reorders; removing is true only
    // for bank tiles whose id is in removingIds.
    fun LazyListScope.tiles(list: List<GuideTile>) = items(list, key = { it.key }) { tile ->
        GuideTileRow(tile, removing = tile.bank?.let { it.id in removingIds } == true, onClick = { onTile(tile) }, onRemove = onRemove)
    }

    Scaffold(
        modifier = Modifier.testTag(TestTags.SUBJECT_GUIDE),
        topBar = {
            if (searchOpen) {
                // In search mode a text field with a cancel button replaces the top bar.
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f).focusRequester(searchFocus),
                        singleLine = true,
                        placeholder = SubjectGuideSingletons.SearchPlaceholder,
                        leadingIcon = SubjectGuideSingletons.SearchIcon,
                        trailingIcon = if (query.isEmpty()) null else {
                            { IconButton(onClick = { query = "" }) { SubjectGuideSingletons.ClearSearchIcon() } }
                        },
                    )
                    // Cancel closes search and clears the query, so reopening starts from an empty
                    // field.
                    TextButton(onClick = { searchOpen = false; query = "" }) { Text("取消", color = TextMuted) }
                }
            } else {
                // Outside search mode the normal top bar shows with a search button.
                PaopaoTopBar("选择科目", onBack) {
                    IconButton(onClick = { searchOpen = true }) { Icon(Icons.Outlined.Search, contentDescription = "搜索科目") }
                }
            }
        },
        containerColor = PageBg,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Removal errors show above both panes until the next removal attempt clears them.
            if (actionError.isNotBlank()) {
                Text(actionError, color = DangerRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = metrics.pagePadding, vertical = 6.dp))
            }
            Row(Modifier.fillMaxSize()) {
                // The rail is shown only outside search mode; search results take the full width.
                if (!searchOpen) {
                    LazyColumn(Modifier.width(104.dp).fillMaxHeight().background(Color.White)) {
                        guideSubjectRail(railItems, selectedCategory, initialCategorySettled, metrics)
                    }
                }
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxHeight().testTag(TestTags.SUBJECT_GUIDE_LIST),
                    contentPadding = PaddingValues(metrics.pagePadding),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The query is trimmed, so input of only spaces counts as empty and shows the
                    // prompt.
                    val q = query.trim()
                    when {
                        // Branch order: search wins over the rail's choice, and MY_BANKS is listed
                        // without waiting for the catalogue. Loading and error show only while no
                        // subjects are held, so a failed reload keeps the earlier list.
                        searchOpen && q.isEmpty() -> item(content = SubjectGuideSingletons.SearchPromptItem)
                        searchOpen -> {
                            // My banks first, then catalogue subjects whose bank the user does not hold yet.
                            val found = myBanks.filter { it.name.contains(q, ignoreCase = true) }.map { bankTile(it) } +
                                allSubjects.filter { it.name.contains(q, ignoreCase = true) && it.id !in ownedSubjectIds }.map { subjectTile(it) }
                            // Matching is a case-insensitive substring test on names; subjects the
                            // user already holds are left out, so each appears once, as a bank
                            // tile.
                            if (found.isEmpty()) item(content = SubjectGuideSingletons.NoResultItem)
                            else tiles(found)
                        }
                        // The MY_BANKS view lists the user's banks followed by a card that opens
                        // bank management.
                        selectedCategory.value == MY_BANKS -> {
                            tiles(myBanks.map { bankTile(it) })
                            item(key = "create") {
                                PaopaoCard(modifier = Modifier.testTag(TestTags.SUBJECT_GUIDE_CREATE), onClick = onBanks) {
                                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Outlined.Add, contentDescription = null, tint = BrandBlue)
                                        Text("创建自己的题库", color = BrandBlue, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
                                    }
                                }
                            }
                        }
                        // The spinner is shown only on the first load; a reload with subjects
                        // already loaded keeps them on screen.
                        catalogLoading && allSubjects.isEmpty() -> item(content = SubjectGuideSingletons.LoadingItem)
                        // The error text shows with a retry button that bumps reloadKey, which
                        // re-runs both loading effects.
                        catalogError.isNotBlank() && allSubjects.isEmpty() -> item {
                            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(catalogError, color = TextMuted, fontSize = 14.sp)
                                TextButton(onClick = { reloadKey++ }, content = SubjectGuideSingletons.RetryLabel)
                            }
                        }
                        else -> {
                            // Subjects with a null or blank industry are placed in OTHER, the same
                            // mapping loadCatalog uses for rail names, so every subject falls in a
                            // category shown on the rail.
                            val inCategory = allSubjects.filter { (it.industry?.takeIf { s -> s.isNotBlank() } ?: OTHER) == selectedCategory.value }
                            if (inCategory.isEmpty()) item(content = SubjectGuideSingletons.EmptyCategoryItem)
                            else tiles(inCategory.map { subjectTile(it) })
                        }
                    }
                }
            }
        }
    }
}

/** One tile of the guide list: cover, name, info line, a 当前 mark and, for trial banks, 移除. */
@Composable
private fun GuideTileRow(tile: GuideTile, removing: Boolean, onClick: () -> Unit, onRemove: (BankDto) -> Unit) {
    // The test tag uses a bank's subject id when it has one, so a bank row and its subject's row
    // share one id; otherwise it uses the bank id, the subject id or the tile key.
    val rowId = tile.bank?.let { it.subjectId ?: it.id } ?: tile.subject?.id ?: tile.key
    // Disabled tiles pass no click handler, so subjects without a content bank cannot be tapped.
    PaopaoCard(modifier = Modifier.testTag(TestTags.subjectGuideRow(rowId)), onClick = if (tile.enabled) onClick else null) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.width(44.dp).height(58.dp).clip(RoundedCornerShape(8.dp)).background(tile.tone),
                contentAlignment = Alignment.Center,
            ) {
                // With no cover URL, the tile shows the first character of the name in white on
                // its tone colour, or a question mark when the name is empty.
                if (tile.cover.isNotBlank()) {
                    // The cover path is resolved through ApiConfig.assetUrl before Coil loads it.
                    AsyncImage(model = ApiConfig.assetUrl(tile.cover), contentDescription = tile.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(tile.name.firstOrNull()?.toString() ?: "?", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    tile.name,
                    color = if (tile.enabled) TextPrimary else TextMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(tile.info, color = TextMuted, fontSize = 12.sp)
            }
            // Marks the tile that matches the bank currently chosen in the session.
            if (tile.current) Text("当前", color = BrandBlue, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            val bank = tile.bank
            // Only trial bank tiles offer removal; the button is disabled and relabelled while
            // that bank's removal is in flight.
            if (bank != null && bank.trial) {
                TextButton(onClick = { onRemove(bank) }, enabled = !removing) { Text(if (removing) "移除中" else "移除", fontSize = 12.sp) }
            }
        }
    }
}

/** Empty list pane: [searching] tells a search without matches from an empty category. */
@Composable
internal fun GuideEmptyPane(searching: Boolean) {
    // The not-found text and image are used for searches, and the no-content ones for empty
    // categories.
    if (searching) {
        EmptyState("没有找到相关科目", "换个关键词试试", R.drawable.empty_not_found, Modifier.fillMaxWidth())
    } else {
        EmptyState("该分类暂无科目", "看看其他分类吧", R.drawable.empty_no_content, Modifier.fillMaxWidth())
    }
}

/**
 * Loads the catalogue's subjects and the category names of the rail. The names follow the
 * server's industry list, completed by the industries the subjects carry that the list lacks.
 */
internal suspend fun loadCatalog(
    setAllSubjects: (List<SubjectDto>) -> Unit,
    setCatalogLoading: (Boolean) -> Unit,
    setCatalogError: (String) -> Unit,
    setCategoryNames: (List<String>) -> Unit,
) {
    // Loading is raised and any old error cleared before fetching, so a retry starts without the
    // previous message.
    setCatalogLoading(true)
    setCatalogError("")
    try {
        val catalog = PaopaoApp.instance.catalog
        // A failure to fetch subjects ends the load with an error message, and the subject list
        // keeps whatever it held before.
        val subjects = catalog.subjects()
        // A failed industry fetch degrades to an empty list, leaving categories built from
        // subjects alone; cancellation is rethrown so the coroutine still stops.
        val industries = try { catalog.industries() } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        // Same mapping as the category filter on screen: a null or blank industry becomes OTHER.
        val own = subjects.map { it.industry?.takeIf { s -> s.isNotBlank() } ?: OTHER }
        setAllSubjects(subjects)
        // distinct keeps the first occurrence, so the server's order comes first and unseen
        // industries follow. Example: industries [A, B] and subject industries [B, OTHER, C] give
        // [A, B, OTHER, C].
        setCategoryNames((industries + own).distinct())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries none.
        setCatalogError(e.message ?: "科目加载失败")
    } finally {
        // Runs on success, failure and cancellation alike, so the spinner never stays on.
        setCatalogLoading(false)
    }
}
