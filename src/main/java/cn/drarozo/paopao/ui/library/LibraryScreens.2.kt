package cn.drarozo.paopao.ui.library

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.AuthUser
import cn.drarozo.paopao.data.SubjectDto
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SubjectDetailScreen(
    subjectId: String,
    onBack: () -> Unit,
    onLearn: (String) -> Unit,
    onPurchased: () -> Unit = {},
    onLogin: () -> Unit = {},
    isSignedIn: Boolean = false,
    authUser: AuthUser? = null,
) {
    // Held as MutableState so the child composables can read and update it.
    val subject = remember { mutableStateOf<SubjectDto?>(null) }
    val owned = remember { mutableStateOf(false) }
    val allowed = remember { mutableStateOf(false) }
    val showPurchase = remember { mutableStateOf(false) }
    val price = remember { mutableStateOf<Int?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Updated state lets the long-lived effect and click lambdas read the latest sign-in value
    // instead of the one captured at first composition.
    val signedIn by rememberUpdatedState(isSignedIn)
    val signedInUser by rememberUpdatedState(authUser)
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    suspend fun loadDetail() {
        val catalog = PaopaoApp.instance.catalog
        subject.value = catalog.subject(subjectId)
        val memberships = if (!signedIn) {
            emptyList()
        } else {
            // A failed membership fetch counts as owning nothing rather than aborting the load.
            runCatching { catalog.memberships() }.getOrDefault(emptyList())
        }
        // Only memberships with status ACTIVE, in any letter case, count as owned.
        val ownedIds = memberships
            .filter { it.status.equals("ACTIVE", ignoreCase = true) }
            .map { it.subjectId }
            .toSet()
        owned.value = isSubjectOwned(subjectId, signedInUser, ownedIds)
        val isFree = subject.value?.isFreeExperience == true
        // Learning is open when the subject is owned or free.
        allowed.value = owned.value || isFree
        // Prefer the recommended plan's price, falling back to the first plan.
        price.value = runCatching {
            val plans = PaopaoApp.instance.me.payPlans(subjectId).plans
            (plans.firstOrNull { it.recommended } ?: plans.firstOrNull())?.priceCents
        }.getOrNull()
    }

    // Keyed only on subjectId, so a sign-in change alone does not reload; loadDetail reads the
    // sign-in state current when it runs.
    LaunchedEffect(subjectId) {
        loadDetail()
    }
    Scaffold(
        topBar = { SubjectDetailTopBar(onBack = onBack) },
        bottomBar = {
            SubjectDetailActions(
                dto = subject.value,
                onLearn = onLearn,
                onLogin = onLogin,
                scope = scope,
                snackbarHostState = snackbarHostState,
                isSignedIn = { signedIn },
                owned = owned,
                allowed = allowed,
                price = price,
                showPurchase = showPurchase,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        SubjectDetailBody(
            dto = subject.value,
            padding = padding,
            onLearn = onLearn,
            onPurchased = onPurchased,
            scope = scope,
            snackbarHostState = snackbarHostState,
            isSignedIn = { signedIn },
            authUser = { signedInUser },
            owned = owned,
            allowed = allowed,
            price = price,
            busy = busy,
            showPurchase = showPurchase,
        )
    }
}

@Composable
private fun SubjectDetailTopBar(onBack: () -> Unit) {
    PaopaoTopBar("科目详情", onBack)
}

@Composable
private fun SubjectDetailActions(
    dto: SubjectDto?,
    onLearn: (String) -> Unit,
    onLogin: () -> Unit,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    isSignedIn: () -> Boolean,
    owned: MutableState<Boolean>,
    allowed: MutableState<Boolean>,
    price: MutableState<Int?>,
    showPurchase: MutableState<Boolean>,
) {
    // No action bar until the subject has loaded.
    if (dto == null) return
    DetailCtaBar(
        dto,
        owned.value,
        allowed.value,
        isSignedIn(),
        price.value,
        scope,
        snackbarHostState,
        { bankId: String ->
            scope.launch {
                // Clears any visible snackbar before leaving for the learning screen.
                snackbarHostState.currentSnackbarData?.dismiss()
                // Rechecked when the click runs, since ownership and access may have changed after
                // the bar was composed.
                if (allowed.value && (owned.value || dto.isFreeExperience)) {
                    onLearn(bankId)
                }
            }
        },
        onLogin,
        { showPurchase.value = true },
    )
}
