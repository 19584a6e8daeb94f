/*
 * Shows snackbars from the given SnackbarHostState in the center of the screen, drawing each one
 * with the shared composable from CenterToastHostSingletons.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun CenterToastHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
  // fillMaxSize is chained after the caller's modifier, so the box fills the available space and
  // centering applies to that whole area.
  Box(modifier = modifier.fillMaxSize(),
      contentAlignment = Alignment.Center) { SnackbarHost(hostState = hostState,
      snackbar = CenterToastHostSingletons.toastSnackbar) }
}
