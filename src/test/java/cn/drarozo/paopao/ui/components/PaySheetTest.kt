package cn.drarozo.paopao.ui.components

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.drarozo.paopao.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The pay sheet through the real PaopaoApp against the backend stand-in (which never marks an order paid). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h900dp")
class PaySheetTest {
    @get:Rule val compose = createComposeRule()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun subjectPurchase_createsPendingOrder_endsUnpaidWithTip_thenPointsToOrders() {
        TestBackend.loggedInUser()
        var paid = false
        var openedOrders = false
        compose.setContent {
            PaySheet(subjectId = "1", subjectName = "会计基础", onConfirm = { paid = true }, onOpenOrders = { openedOrders = true })
        }
        // Plans and channels come from the server; the recommended plan (年卡 ¥99) and the first channel are preselected.
        waitForText("年卡")
        compose.onNodeWithText("支付宝").assertExists()
        compose.onNodeWithText("确认支付 ¥99").performClick()

        // The order is created; WeChat is not installed here, so the sheet ends with its tip and the order stays unpaid.
        waitForText("无法调起微信")
        val orders = runBlocking { TestBackend.app.me.payOrders() }
        assertEquals(1, orders.size)
        assertEquals(listOf("PENDING", "WECHAT_APP", "1"), orders[0].let { listOf(it.status, it.channel, it.subjectId) })
        assertEquals(9900, orders[0].amountCents)
        assertFalse(paid)

        // Paying again: the server reuses the pending order, and the sheet points to the orders screen.
        compose.onNodeWithText("确认支付 ¥99").performClick()
        waitForText("请到「我的订单」中继续支付")
        compose.onNodeWithText("查看我的订单").performClick()
        assertEquals(true, openedOrders)
        assertEquals(1, runBlocking { TestBackend.app.me.payOrders() }.size)
        assertFalse(paid)
    }

    @Test
    fun planLoadFailure_showsErrorRetry_andRetryLoadsPlans() {
        TestBackend.start()
        runBlocking { TestBackend.app.auth.logout() }
        compose.setContent { PaySheet(mode = "VIP_SVIP", plan = "VIP_MONTH") }
        // Not signed in: the server refuses the plans and ErrorRetry shows its message.
        waitForText("重试")
        compose.onNodeWithText("登录已过期", substring = true).assertExists()

        TestBackend.loggedInUser()
        compose.onNodeWithText("重试").performClick()
        // The VIP form offers the two member plans, with the caller's plan preselected.
        waitForText("SVIP 月卡")
        compose.onNodeWithText("确认支付 ¥8").assertExists()
    }
}
