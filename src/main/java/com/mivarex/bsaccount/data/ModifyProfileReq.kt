/*
 * Carries profile-change fields, each nullable so any may be left unset.
 */
package com.mivarex.bsaccount.data

data class ModifyProfileReq(val Nickname:String?,val Gender:Int?,val Birthday:Long?,val Address:String?)
