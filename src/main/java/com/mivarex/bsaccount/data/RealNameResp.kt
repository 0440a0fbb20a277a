/*
 * Carries the birthday string that arrives under JSON key Birthday.
 */
package com.mivarex.bsaccount.data

import com.google.gson.annotations.SerializedName

data class RealNameResp(@SerializedName("Birthday")val birthday:String)
