package cn.drarozo.paopao.ui.library

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cn.drarozo.paopao.data.ApiConfig
import cn.drarozo.paopao.data.SubjectDto
import cn.drarozo.paopao.ui.components.ErrorRetry
import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
fun SubjectDetailScreen(
    subjectId: String,
    token: String?,
    onTokenExpired: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var dto by remember { mutableStateOf<SubjectDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts as true so the first frame shows the spinner rather than empty content.
    var loading by remember { mutableStateOf(true) }
    var imageUrl by remember { mutableStateOf<String?>(null) }
    var backVisible by remember { mutableStateOf(false) }
    var backCloseInFlight by remember { mutableStateOf(false) }

    // Stays false until the loader reports the real favorite state.
    var isFavorite by remember { mutableStateOf(false) }
    var favoriteProcessing by remember { mutableStateOf(false) }

    // The hero entrance animation starts only once loading has ended with data.
    val shapeEntrance = rememberShapeEntrance(active = !loading && dto != null)

    // Keyed only on subjectId, so a new id restarts the load, but a change of token or
    // onTokenExpired alone does not.
    LaunchedEffect(subjectId) {
        loadSubjectDetail(
            token = token,
            onTokenExpired = onTokenExpired,
            subjectId = subjectId,
            loadingState = { loading = it },
            errorState = { error = it },
            dtoState = { dto = it },
            backVisibleState = { backVisible = it },
            backCloseInFlightState = { backCloseInFlight = it },
            favoriteProcessingState = { favoriteProcessing = it },
            isFavoriteState = { isFavorite = it },
        )
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                GlassTopBar(
                    title = dto?.title ?: "科目详情",
                    leading = { BackButton(onClick = { backVisible = true }) },
                    trailing = {
                        val d = dto
                        if (d != null) {
                            IconButton(
                                onClick = {
                                    if (!favoriteProcessing) {
                                        scope.launch {
                                            favoriteProcessing = true
                                            val ok = FavoriteRepository.toggle(
                                                resourceType = "subject",
                                                resourceId = d.id,
                                                title = d.title,
                                                description = d.summary,
                                                imageUrl = d.coverThumbUrl ?: d.coverUrl,
                                            )
                                            // isFavorite flips only when the repository reports
                                            // success; on failure the star keeps its old state.
                                            if (ok) {
                                                isFavorite = !isFavorite
                                                // Reads isFavorite after the flip, so the message
                                                // matches the new state.
                                                Toast.makeText(
                                                    context,
                                                    if (isFavorite) "已收藏" else "已取消收藏",
                                                    Toast.LENGTH_SHORT,
                                                ).show()
                                            } else {
                                                Toast.makeText(context, "操作失败，请重试", Toast.LENGTH_SHORT).show()
                                            }
                                            // Cleared on both the success and the failure path so
                                            // the button works again.
                                            favoriteProcessing = false
                                        }
                                    }
                                },
                            ) {
                                Icon(
                                    imageVector = if (isFavorite) Icons.Outlined.Star else Icons.Outlined.StarBorder,
                                    contentDescription = if (isFavorite) "已收藏，点击取消" else "收藏",
                                    tint = if (isFavorite) Color(0xFFFFD700) else MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                    },
                )
            },
        ) { pad ->
            when {
                // Order matters: the spinner and the error view appear only while no data exists.
                // Once dto is set, the content stays on screen even if a later reload is loading
                // or fails.
                loading && dto == null -> LoadingBox(Modifier.fillMaxSize().padding(pad))
                error != null && dto == null -> ErrorRetry(
                    message = error ?: "",
                    modifier = Modifier.fillMaxSize().padding(pad),
                    onRetry = {
                        scope.launch {
                            // Retry reuses the same loader and callbacks as the first load, run in
                            // the screen's scope.
                            loadSubjectDetail(
                                token = token,
                                onTokenExpired = onTokenExpired,
                                subjectId = subjectId,
                                loadingState = { loading = it },
                                errorState = { error = it },
                                dtoState = { dto = it },
                                backVisibleState = { backVisible = it },
                                backCloseInFlightState = { backCloseInFlight = it },
                                favoriteProcessingState = { favoriteProcessing = it },
                                isFavoriteState = { isFavorite = it },
                            )
                        }
                    },
                )
                else -> ContentWidth(Modifier.fillMaxSize().padding(pad)) {
                    // Local copy lets the null checks below smart-cast, since dto is a delegated
                    // var.
                    val captured = dto
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(LocalAppMetrics.current.pagePadding),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        if (captured != null) {
                            DetailHero(captured, shapeEntrance)
                        }
                        captured?.highlights?.takeIf { it.isNotEmpty() }?.let { highlights ->
                            DetailHighlightsCard(highlights)
                        }
                        if (captured != null) {
                            DetailIntroCard(captured)
                        }
                        // openImage is remembered so DetailImagesCard receives the same lambda
                        // instance on every recomposition.
                        captured?.detailImages?.takeIf { it.isNotEmpty() }?.let { images ->
                            val openImage = remember {
                                { value: String ->
                                    imageUrl = value
                                    // Gives the lambda an explicit Unit result.
                                    Unit
                                }
                            }
                            DetailImagesCard(images, openImage)
                        }
                        captured?.applicableNote?.takeIf { it.isNotBlank() }?.let { note ->
                            DetailTextCard("适合人群", note)
                        }
                        // Extra space below the last card, on top of the 12.dp spacing between
                        // items.
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
        // Full-screen preview of a tapped detail image; any tap or dismiss closes it.
        imageUrl?.let {
            // The dialog closes on a system dismiss, a tap on the backdrop, or the close button.
            Dialog(onDismissRequest = { imageUrl = null }) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)).clickable { imageUrl = null },
                    contentAlignment = Alignment.Center,
                ) {
                    AsyncImage(
                        model = ApiConfig.assetUrl(it),
                        contentDescription = "科目详情图片",
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                    IconButton(onClick = { imageUrl = null }, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                        Icon(Icons.Outlined.Close, "关闭", tint = Color.White)
                    }
                }
            }
        }
        // The splash cannot be dismissed while a close request is in flight.
        BackCloseSplash(
            visible = backVisible,
            dismissible = !backCloseInFlight,
            onDismiss = { backVisible = false },
            onHomeClick = {
                backVisible = false
                scope.launch {
                    // Suspends until the close request finishes, so onBack runs only afterwards
                    // and navigation waits for it. The splash is hidden before this call starts.
                    loadSubjectDetailAfterClose(
                        subjectId = subjectId,
                        loadingState = { loading = it },
                        errorState = { error = it },
                        dtoState = { dto = it },
                        backVisibleState = { backVisible = it },
                        backCloseInFlightState = { backCloseInFlight = it },
                        favoriteProcessingState = { favoriteProcessing = it },
                        isFavoriteState = { isFavorite = it },
                    )
                    onBack()
                }
            },
        )
    }
}
