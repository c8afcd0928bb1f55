/*
 * Defines the row type for the log_model table that LogDBManager reads and writes.
 */
package com.cy.track.info.manage

import com.litesuits.orm.db.annotation.Column
import com.litesuits.orm.db.annotation.NotNull
import com.litesuits.orm.db.annotation.PrimaryKey
import com.litesuits.orm.db.annotation.Table
import com.litesuits.orm.db.enums.AssignType

@Table("log_model")
class LogModel {
    /**
     * LiteOrm assigns this auto-increment id on insert, and query orders by it, newest first.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    var id: Long = 0

    @Column("log_json")
    @NotNull
    var log: String = ""

    override fun toString(): String {
        return "LogModel(id=$id, log='$log')"
    }
}
