/*
 * Drives the app from outside: it launches MainActivity with a task id and delivers WeChat SDK
 * requests to WXEntryActivity. fromWeChat sends the request through the SDK's own channel, takes
 * the intent that was started, adds the token extra and builds the entry activity from it. The
 * tests then check which activity starts, which toast shows and whether the entry finishes.
 */
package com.garlaria.msgd

import android.content.ComponentName
import android.os.Bundle
import com.garlaria.msgd.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AppTest : ServerTest() {
    @Test
    fun launchRunsTheTaskOfItsIntent() {
        val activity = launch("1001").get()
        // Task 1001 on the test server ends at state 5 with no message, so the trimmed title is
        // 1001 5.
        await { activity.title == "1001 5" }
    }

    /** Plays WeChat: sends the request with its SDK and starts the entry activity with it. */
    private fun fromWeChat(req: BaseReq): WXEntryActivity {
        val bundle = Bundle().also(req::toBundle)
        val args = MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            token = "com.tencent.mm.openapi.token"
            this.bundle = bundle
            content = "weixin://sendreq?appid=x"
        }
        assertTrue(MMessageActV2.send(app, args))
        val sent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        return Robolectric.buildActivity(WXEntryActivity::class.java, sent).create().get()
    }

    private fun showMessage() = ShowMessageFromWX.Req().apply { message = WXMediaMessage(WXAppExtendObject().apply { extInfo = "x" }) }

    @Test
    fun weChatShowMessageOpensTheLauncherOrToasts() {
        val entry = fromWeChat(showMessage())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(entry.isFinishing)

        // With MainActivity removed from the package manager, no activity starts and a toast shows
        // instead; the entry still finishes.
        shadowOf(app.packageManager).removeActivity(ComponentName(app, MainActivity::class.java))
        val alone = fromWeChat(showMessage())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("未安装", ShadowToast.getTextOfLatestToast())
        assertTrue(alone.isFinishing)
    }

    @Test
    fun weChatOtherRequestLeavesItOpen() {
        // A launch request is not a show-message request, so the entry must stay open.
        assertFalse(fromWeChat(LaunchFromWX.Req()).isFinishing)
    }
}
