/*
 * Shared intent extra keys, actions and values for Xiaomi OAuth requests and responses, and for
 * this app's account broadcasts.
 */
package com.mivarex.bsaccount

object Constants {
    const val REQ_KEY_RESP_TYPE = "resp_type"
    const val REQ_KEY_COMPONENT_PACKAGE = "resp_component_package"
    const val REQ_KEY_COMPONENT_CLASS = "resp_component_class"
    /**
     * Selects how a response is delivered: 4097 (4096 + 1) means calling an activity and 4098
     * means sending a broadcast. The package and class extras above name the target component.
     */
    const val RESP_TYPE_CALL_ACTIVITY = (1 shl 12) + 1
    const val RESP_TYPE_BROADCAST = (1 shl 12) + 2

    const val REQ_XIAOMI_SKIP_CONFIRM = "skip_confirm"
    /**
     * Values for the "from" extra, which records whether a Xiaomi bound-check started from
     * settings or from provisioning.
     */
    const val KEY_CHECK_XM_FROM = "from"
    const val CHECK_FROM_SETTING = "setting"
    const val CHECK_FROM_PROVISION = "provision"

    const val REQ_REQUEST_TAG = "request_tag"
    const val REQ_CALLBACK_FLAG = "callback_activity_flag"
    const val KEY_BIND_SUCCESS = "bind_success"

    // request
    const val ACTION_REQ_XIAOMI_OAUTH = "com.mivarex.account.action.GET_XIAOMI_CODE"

    // response
    const val RES_ACTION_BROADCAST_OAUTH = "com.mivarex.account.action.broadcast.XIAOMI_OAUTH"

    /**
     * Extra keys read from an OAuth result: the code, success flag, message and user-cancel flag.
     */
    const val RES_XIAOMI_KEY_RESULT = "com.mivarex.account.result"
    const val RES_XIAOMI_KEY_CODE = "code"
    const val RES_XIAOMI_KEY_SUCCESS = "success"
    const val RES_XIAOMI_KEY_MESSAGE = "msg"
    const val RES_XIAOMI_KEY_USER_CANCEL = "user_cancel"
    const val RES_KEY_BIND_XIAOMI = "response_bind_xiaomi"

    // broadcast
    const val BROADCAST_ACTION_LOGIN_OK = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK"
    /**
     * Actions for the broadcasts about login, logout, binding and profile changes.
     */
    const val BROADCAST_ACTION_LOGOUT = "com.mivarex.bsaccount.broadcast.ACTION.LOGOUT"
    const val BROADCAST_ACTION_BIND_XIAOMI = "com.mivarex.bsaccount.broadcast.ACTION.BIND_XIAOMI"
    const val BROADCAST_ACTION_USER_INFO_CHANGED = "com.mivarex.bsaccount.broadcast.ACTION.USER_INFO_CHANGED"
    const val BROADCAST_ACTION_ACCOUNT_BOUND = "com.mivarex.bsaccount.broadcast.ACTION.ACCOUNT_BOUND"
    const val BROADCAST_ACTION_BIND_ACCOUNT_CHANGE = "com.mivarex.bsaccount.broadcast.ACTION.BIND.ACCOUNT.CHANGE"
    const val BROADCAST_ACTION_LOGIN_CANCELLED = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN.CANCELLED"
}
