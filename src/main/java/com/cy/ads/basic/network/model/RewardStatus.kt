/*
 * Holds a reward check status read from JSON and reports whether it passed.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RewardStatus(

    @SerializedName("reward_check_status")
    val rewardCheckStatus: String

) : Serializable{

    /**
     * Only the exact string "1" counts as success; any other value, such as "0", returns false.
     */
    fun success(): Boolean {
        return rewardCheckStatus == "1"
    }

}
