// Stand-in for Pangle's reward video ad: the members that the task module calls. Pangle hands in the ad.
package com.bytedance.sdk.openadsdk;

import java.util.Map;

public interface TTRewardVideoAd {
    void setDownloadListener(TTAppDownloadListener listener);

    Map<String, Object> getMediaExtraInfo();
}
