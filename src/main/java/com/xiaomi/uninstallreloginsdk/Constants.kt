/*
 * Result codes delivered as the first argument of the SDK's (Int, Bundle?) callbacks; the manager
 * itself only produces FAIL_UNKNOWN, while other values come through unchanged from the remote
 * service's onResult.
 */
package com.xiaomi.uninstallreloginsdk

object Constants {

    object ResultCallbackCode {
        /**
         * 请求成功
         */
        const val SUCCESS = 0

        /**
         * 请求失败，认证失败
         */
        const val FAIL_AUTH = 1

        /**
         * 请求失败，登录凭证已过期
         */
        const val FAIL_TOKEN_EXPIRED = 2

        /**
         * 请求失败，传递参数非法
         */
        const val FAIL_ILLEGAL_PARAMS = 3

        /**
         * 请求失败，序列化错误
         */
        const val FAIL_ENCODE_ERROR = 4

        /**
         * 请求失败，反序列化错误
         */
        const val FAIL_DECODE_ERROR = 5

        /**
         * 请求失败，缺少保存的登录凭证数据
         */
        const val FAIL_NO_DATA_SAVE = 6

        /**
         * 请求失败，未知错误
         */
        const val FAIL_UNKNOWN = 7

    }
}
