/*
 * Holds a third-party login reply parsed by Gson, mapping its capitalised JSON keys onto
 * camel-case properties.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

/**
 * Only result is nullable, so callers must handle a reply that carries no LoginResult.
 */
data class LoginViaThirdPartyResp(@SerializedName("UnionID") val unionId:String,@SerializedName("Platform")val platform:Int,@SerializedName("IsBind")val isBind:Boolean,@SerializedName("Result")val result:LoginResult?,
                                  @SerializedName("ThirdUID")val thirdUID:String,@SerializedName("Nickname")val nickname:String,@SerializedName("Avatar")val avatar:String)
