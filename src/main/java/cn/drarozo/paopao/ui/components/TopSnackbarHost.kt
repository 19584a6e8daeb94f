/*
 * Places the app's snackbars at the top of the screen rather than the bottom, drawing whatever
 * messages the caller shows through the passed SnackbarHostState.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TopSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Box fills the width, so TopCenter centres the snackbar horizontally; it then sits
        // below the status-bar inset with an extra 8dp top gap and 16dp side margins.
        SnackbarHost(
            hostState = hostState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp),
        ) { data ->
            Snackbar(snackbarData = data)
        }
    }
}
