/*
 * Keeps composable lambdas as properties of one object, so each is built once and callers pass the
 * same instance into content or label slots on every recomposition. The three notices run with a
 * ColumnScope receiver, while the password label takes none.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.drarozo.paopao.ui.theme.TextMuted

internal object ProfileScreenSingletons {
    val unlinkWechatNotice: @Composable ColumnScope.() -> Unit = {
        Text("\u89e3\u7ed1\u540e\u53ef\u7528\u624b\u673a\u53f7\u6216\u5bc6\u7801\u767b\u5f55\u3002")
    }

    /**
     * Renders the same escaped text as unlinkWechatNotice, while unlinkAlipayNotice uses a
     * slightly different string.
     */
    val unlinkQqNotice: @Composable ColumnScope.() -> Unit = {
        Text("\u89e3\u7ed1\u540e\u53ef\u7528\u624b\u673a\u53f7\u6216\u5bc6\u7801\u767b\u5f55\u3002")
    }

    val unlinkAlipayNotice: @Composable ColumnScope.() -> Unit = {
        Text("\u89e3\u7ed1\u540e\u53ef\u4f7f\u7528\u624b\u673a\u53f7\u6216\u5bc6\u7801\u767b\u5f55\u3002")
    }

    /**
     * Unlike the notices, this has no receiver scope, so it fits a plain label slot, and it tints
     * its text with TextMuted.
     */
    val currentPasswordLabel: @Composable () -> Unit = {
        Text("\u5f53\u524d\u5bc6\u7801", color = TextMuted)
    }
}
