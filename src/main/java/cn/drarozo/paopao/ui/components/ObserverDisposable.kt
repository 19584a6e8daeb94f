/*
 * Undoes a Compose disposable effect by detaching the given observer from its owner's lifecycle
 * when the effect is disposed.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
