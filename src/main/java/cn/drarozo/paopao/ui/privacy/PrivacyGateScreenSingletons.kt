/*
 * Holds two fixed RowScope composable lambdas that each draw a bracketed title as 13sp BrandBlue
 * text, one for the privacy policy and one for the user agreement.
 */
package cn.drarozo.paopao.ui.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.ui.theme.BrandBlue

internal object PrivacyGateScreenSingletons {

    /**
     * A val, so all callers share one lambda instance.
     */
    internal val privacyPolicyLink: @Composable RowScope.() -> Unit = {
        Text(
            text = "《隐私政策》",
            color = BrandBlue,
            fontSize = 13.sp,
        )
    }

    internal val userAgreementLink: @Composable RowScope.() -> Unit = {
        Text(
            text = "《用户协议》",
            color = BrandBlue,
            fontSize = 13.sp,
        )
    }
}
