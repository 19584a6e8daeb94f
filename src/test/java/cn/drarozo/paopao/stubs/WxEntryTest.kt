package cn.drarozo.paopao.stubs

import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import cn.drarozo.paopao.ui.components.WxLoginBus
import cn.drarozo.paopao.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** WXEntryActivity, started as WeChat starts it with a login response, hands the code to WxLoginBus. */
// The SDK's classes carry no stack map frames; instrumenting them lets Robolectric write the frames.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
@RunWith(RobolectricTestRunner::class)
class WxEntryTest {
    @Test
    fun loginResponseCodeReachesWxLoginBus() {
        WxLoginBus.consume()
        WxLoginBus.appId = "wx0000000000stub"
        val resp = SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            code = "wx-code-123"
            state = "state-1"
        }
        // The extras WeChat's message channel puts on the callback intent, checksum included.
        val content = "weixin://sendresp?appid=wx0000000000stub"
        val sdkVersion = 638067200
        val intent = Intent(ApplicationProvider.getApplicationContext(), WXEntryActivity::class.java)
            .putExtras(Bundle().also(resp::toBundle))
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, "com.tencent.mm"))

        Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()

        assertEquals("wx-code-123", WxLoginBus.resp.value)
        // The bus outlives this test: a code left on it would sign in a later test's login screen.
        WxLoginBus.consume()
    }
}
