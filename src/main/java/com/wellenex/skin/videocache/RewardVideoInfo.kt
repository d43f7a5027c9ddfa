package com.wellenex.skin.videocache

import com.bytedance.sdk.openadsdk.TTRewardVideoAd

/** The advertised app, as a reward video ad describes it in its media extra info. */
object RewardVideoInfo {
    private fun extra(ad: TTRewardVideoAd, key: String) = ad.mediaExtraInfo?.get(key)?.toString()

    fun bundle(ad: TTRewardVideoAd) = extra(ad, "package_name")

    fun appName(ad: TTRewardVideoAd) = extra(ad, "app_name")

    fun icon(ad: TTRewardVideoAd) = extra(ad, "icon_url")

    fun downloadUrl(ad: TTRewardVideoAd) = extra(ad, "download_url")
}
