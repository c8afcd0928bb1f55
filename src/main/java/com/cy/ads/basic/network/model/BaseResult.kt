/*
 * Serializable envelope holding a status code, a message and optional data.
 */
package com.cy.ads.basic.network.model

import java.io.Serializable

data class BaseResult<T>(
    /**状态码，0 表示成功*/
    var code: Int = 0,

    /**返回数据信息说明*/
    var msg: String = "",

    /**数据集*/
    var data: T? = null,
) : Serializable
