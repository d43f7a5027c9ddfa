// Stand-in for the Chelun ad SDK's reward video listener, with the members that the task module overrides.
package com.chelun.support.ad.business.OooO;

import com.chelun.support.ad.data.OooO00o;

public interface OooO_2 {
    void onSuccess();

    void onError(String error);

    void onShow();

    void OooO00o();

    /** The video has ended. */
    void OooO0OO(OooO00o ad);

    void OooO0O0();

    void onSkippedVideo();

    void OooO0Oo(OooO00o ad);
}
