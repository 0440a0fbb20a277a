package com.mivarex.bsaccount.data

// access_token检测刷新
data class AccessTokenRefreshReq(val RefreshToken:String)
