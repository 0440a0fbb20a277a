/*
 * Holds the single account type string for these accounts.
 */
package com.mivarex.bsaccount.data.source.local.am

enum class BsAccountType (val type:String){
    /**
     * 鲨鱼账号类型
     */
    BLACK_SHARK_ACCOUNT_TYPE("com.mivarex")
}
