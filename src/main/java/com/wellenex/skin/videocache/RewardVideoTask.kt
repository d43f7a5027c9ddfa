/*
 * Holds an OooO00o, whose listener VideoCacheManager.addListener sets.
 */
package com.wellenex.skin.videocache

import com.chelun.support.ad.data.OooO00o

class RewardVideoTask(val adWrapper: OooO00o)
