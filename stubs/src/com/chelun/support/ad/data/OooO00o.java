// Stand-in for the Chelun ad SDK's ad wrapper: it holds the loaded ad and tells the listener given to it
// when the ad's video shows, ends or fails. The SDK, or a test playing it, calls show(), end() and fail().
package com.chelun.support.ad.data;

import com.chelun.support.ad.business.OooO.OooO_2;

public class OooO00o {
    public final Object ad;
    private OooO_2 listener;

    public OooO00o(Object ad) {
        this.ad = ad;
    }

    public void setListener(OooO_2 listener) {
        this.listener = listener;
    }

    public void show() {
        if (listener != null) listener.onShow();
    }

    public void end() {
        if (listener != null) listener.OooO0OO(this);
    }

    public void fail(String error) {
        if (listener != null) listener.onError(error);
    }
}
