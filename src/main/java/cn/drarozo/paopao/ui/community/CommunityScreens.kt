/*
 * Compose screens for a community feed: a paged topic list and a detail view for one topic.
 * CommunityScreen keeps its list state in remembered MutableState holders keyed by examId and
 * passes all of them to loadCommunityScreen. That function fetches a page from
 * PaopaoApp.instance.catalog and writes the result back into those holders. The list footer asks
 * for the next page by starting an effect whenever it is composed with a non-blank cursor.
 * CommunityTopicScreen loads one topic, splits its HTML into image and text blocks with
 * communityBodyBlocks, and opens a tapped image in a dialog.
 */
package cn.drarozo.paopao.ui.community

import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.R
import cn.drarozo.paopao.data.CommunityTopic
import cn.drarozo.paopao.data.communityBodyBlocks
import cn.drarozo.paopao.ui.components.EmptyState
import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.components.PaopaoPullToRefreshBox
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import cn.drarozo.paopao.ui.util.MessageDates
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CommunityScreen(
    examId: String,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Every holder is keyed by examId, so switching exams drops the old rows, cursor and flags,
    // and the effect at 74 loads the first page again.
    val rows = remember(examId) { mutableStateOf<List<CommunityTopic>>(emptyList()) }
    val cursor = remember(examId) { mutableStateOf<String?>(null) }
    val busy = remember(examId) { mutableStateOf(false) }
    val refreshing = remember(examId) { mutableStateOf(false) }
    // Records whether the latest request was a reset, so the footer retry can repeat the same kind
    // of request.
    val failedReset = remember(examId) { mutableStateOf(true) }
    // Tells "never loaded" apart from "loaded but empty", so the empty state appears only after a
    // successful load.
    val loaded = remember(examId) { mutableStateOf(false) }
    val error = remember(examId) { mutableStateOf<String?>(null) }
    LaunchedEffect(examId) {
        loadCommunityScreen(examId, busy, cursor, loaded, refreshing, failedReset, error, rows, reset = true)
    }
    Scaffold(topBar = { PaopaoTopBar("最近动态", onBack) }, containerColor = PageBg) { pad ->
        PaopaoPullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { loadCommunityScreen(examId, busy, cursor, loaded, refreshing, failedReset, error, rows, reset = true) } },
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                // With no rows, one full-height item shows loading, retry or empty. If busy is
                // false, error is null and loaded is false, it shows nothing.
                if (rows.value.isEmpty()) item {
                    when {
                        busy.value -> LoadingBox(Modifier.fillParentMaxSize())
                        error.value != null -> TextButton(onClick = { scope.launch { loadCommunityScreen(examId, busy, cursor, loaded, refreshing, failedReset, error, rows, reset = true) } }) { Text("重试") }
                        loaded.value -> EmptyState("暂无动态", "暂时没有新动态", R.drawable.empty_no_content)
                    }
                }
                // LazyColumn rejects duplicate keys, so the id-based distinctBy in the loader
                // keeps these keys unique.
                items(rows.value, key = { it.id }) { topic ->
                    CommunityRow(topic) { onOpen(topic.id) }
                }
                if (rows.value.isNotEmpty()) item {
                    // Retry repeats the kind of request that failed last (reset or next page).
                    if (error.value != null) TextButton(onClick = { scope.launch { loadCommunityScreen(examId, busy, cursor, loaded, refreshing, failedReset, error, rows, reset = failedReset.value) } }) { Text("加载更多") }
                    else if (cursor.value?.isNotBlank() == true) {
                        // Runs when the lazy footer is composed and again whenever the cursor
                        // changes. After a failure this branch leaves composition, so a failed
                        // page is not retried in a loop.
                        LaunchedEffect(cursor.value) { loadCommunityScreen(examId, busy, cursor, loaded, refreshing, failedReset, error, rows, reset = false) }
                        LoadingBox(Modifier.fillMaxWidth().height(56.dp))
                    }
                    else Text(text = "没有更多了", modifier = Modifier.fillMaxWidth().padding(16.dp), color = TextMuted, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

// Loads the first page when reset, otherwise the page after the current cursor.
internal suspend fun loadCommunityScreen(
    examId: String,
    busy: MutableState<Boolean>,
    cursor: MutableState<String?>,
    loaded: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    failedReset: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<CommunityTopic>>,
    reset: Boolean,
) {
    // `&&` binds tighter than `||`, so this skips any call made while busy, and a next-page call
    // with no cursor. For example, reset=false with cursor null returns at once.
    if (busy.value || !reset && cursor.value.isNullOrBlank()) return
    busy.value = true
    // Shows the pull indicator only when refreshing data that is already loaded. On the first
    // load, loaded is false, so the list shows LoadingBox instead.
    refreshing.value = reset && loaded.value
    // Set before the request, so it stays correct even if the request fails.
    failedReset.value = reset
    error.value = null
    try {
        // An empty cursor asks for the first page.
        val page = PaopaoApp.instance.catalog.communityTopics(examId, if (reset) "" else cursor.value.orEmpty())
        // distinctBy keeps the first occurrence, so rows already shown win over repeats. For
        // example, rows [a,b] plus page [b,c] gives [a,b,c].
        rows.value = (if (reset) page.items else rows.value + page.items).distinctBy { it.id }
        // A null or blank next cursor ends paging, and the footer then shows "没有更多了".
        cursor.value = page.nextCursor
        loaded.value = true
    } catch (cause: CancellationException) {
        // Rethrown so that cancelling the coroutine, for example when leaving the screen, is not
        // shown as a load error.
        throw cause
    } catch (cause: Exception) { error.value = cause.message ?: "加载失败" } finally {
        // Cleared in finally so that a failed request does not block later loads.
        busy.value = false
        refreshing.value = false
    }
}

@Composable
fun CommunityRow(item: CommunityTopic, onOpen: () -> Unit) {
    // clickable comes before padding, so the whole padded row is tappable.
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            if (item.sticky) {
                Text(text = "置顶", color = BrandBlue, fontSize = 12.sp)
                Spacer(Modifier.width(6.dp))
            }
            // weight(1f) gives the title whatever width is left, keeping the date visible. Long
            // titles are cut with an ellipsis.
            Text(text = item.title, modifier = Modifier.weight(1f), color = TextPrimary, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.width(8.dp))
            // formatListDate can return null, and an empty label is shown then.
            Text(text = MessageDates.formatListDate(item.createdAt) ?: "", color = TextMuted, fontSize = 12.sp)
        }
        // Blank summaries add no second line. Others are cut off after two lines.
        if (item.summary.isNotBlank()) Text(text = item.summary, color = TextMuted, fontSize = 13.sp, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun CommunityTopicScreen(
    id: String,
    onBack: () -> Unit,
) {
    val topicState = remember(id) { mutableStateOf<CommunityTopic?>(null) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    // Incrementing this counter restarts the effect at 164, which re-fetches the topic.
    val retry = remember(id) { mutableIntStateOf(0) }
    val loading = remember(id) { mutableStateOf(true) }
    // Holds the URL shown in the preview dialog, and null means no dialog. It has no id key,
    // unlike the other holders.
    val previewUrl = remember { mutableStateOf<String?>(null) }
    // Sets loading and clears error before fetching, so the screen shows the spinner while the
    // request runs.
    LaunchedEffect(id, retry.intValue) {
        loading.value = true
        error.value = null
        try {
            topicState.value = PaopaoApp.instance.catalog.communityTopic(id)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) { error.value = cause.message ?: "内容加载失败" } finally { loading.value = false }
    }
    Scaffold(topBar = { PaopaoTopBar("动态详情", onBack) }, containerColor = PageBg) { pad ->
        when {
            loading.value -> LoadingBox(Modifier.fillMaxSize().padding(pad))
            // Shows the failure message with a retry button that bumps the retry counter.
            error.value != null -> Column(Modifier.padding(pad).padding(16.dp)) { Text(error.value.orEmpty()); TextButton(onClick = { retry.intValue++ }) { Text("重试") } }
            else -> topicState.value?.let { topic ->
                Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Joins only the non-blank parts. For example, category "公告" with an
                    // unformattable date shows just "公告", with no separator.
                    Text(text = listOf(topic.categoryName, MessageDates.formatDetailDateTime(topic.createdAt).orEmpty()).filter(String::isNotBlank).joinToString(" · "), color = TextMuted, fontSize = 12.sp)
                    Text(text = topic.title, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // Image blocks become tappable images. Every other block is rendered as HTML
                    // in a TextView.
                    communityBodyBlocks(topic.contentHtml).forEach { block ->
                        val image = block.image
                        // Inline images are capped at 360dp tall, and a tap stores the URL to open
                        // the full-width preview.
                        if (image != null) AsyncImage(image, "查看图片", modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).clickable { previewUrl.value = image })
                        else AndroidView(
                            factory = { ctx -> TextView(ctx).apply { textSize = 16f; setTextColor(TextPrimary.toArgb()); setLineSpacing(8f, 1.2f); movementMethod = LinkMovementMethod.getInstance() } },
                            update = { it.text = Html.fromHtml(block.html, Html.FROM_HTML_MODE_LEGACY) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Placeholder for a topic whose body is blank.
                    if (topic.contentHtml.isBlank()) Text("暂无正文", color = TextMuted)
                }
            }
        }
    }
    // Drawn after the Scaffold so it overlays the page. Both dismissing and "关闭" clear previewUrl
    // to close it.
    previewUrl.value?.let { url ->
        Dialog(onDismissRequest = { previewUrl.value = null }) {
            Column(Modifier.fillMaxWidth()) {
                AsyncImage(url, "动态图片", modifier = Modifier.fillMaxWidth())
                TextButton(onClick = { previewUrl.value = null }) { Text("关闭") }
            }
        }
    }
}
