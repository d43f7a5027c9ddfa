/*
 * Handles requests from WeChat: a show-message request opens this app's own launch screen, or
 * shows a toast when the package has no launch intent, and the activity then closes.
 */
package com.garlaria.msgd.wxapi;

import android.content.Intent;
import android.widget.Toast;

import com.chelun.clshare.sdk.WechatCallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;

public class WXEntryActivity extends WechatCallback {
    private void launchApp(ShowMessageFromWX.Req req) {
        WXAppExtendObject extendObject = (WXAppExtendObject) req.message.mediaObject;
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        if (launchIntent == null) {
            Toast.makeText(this, "未安装", Toast.LENGTH_LONG).show();
        } else {
            startActivity(launchIntent);
        }
        // Runs on both branches, so the activity closes whether or not the app was started.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Only show-message requests are acted on here; other request types pass through with no
        // effect.
        if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            launchApp((ShowMessageFromWX.Req) baseReq);
        }
    }
}
