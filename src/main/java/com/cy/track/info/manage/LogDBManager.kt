/*
 * Wraps a LiteOrm database file holding LogModel rows. init opens it once, and the insert, query
 * and delete helpers then act on the log_model table. Each call returns -1 or an empty list when
 * init has not run or LiteOrm throws, so callers must treat those values as failure or no data.
 */
package com.cy.track.info.manage

import android.content.Context
import com.litesuits.orm.LiteOrm
import com.litesuits.orm.db.DataBaseConfig
import com.litesuits.orm.db.assit.QueryBuilder
import com.litesuits.orm.db.assit.WhereBuilder
import com.litesuits.orm.db.model.ConflictAlgorithm
import java.util.ArrayList

internal object LogDBManager {

    private const val DB_NAME = "tracker_log.db"
    private var liteOrm: LiteOrm? = null

    fun init(context: Context) {
        // Later calls keep the first instance, so the context from the first call is the one used.
        if (liteOrm == null) {
            liteOrm = LiteOrm.newCascadeInstance(DataBaseConfig(context, DB_NAME, false, 1, null))
        }
    }

    fun insert(log: String): Long {
        return try {
            val model = LogModel().apply {
                this.log = log
            }
            // The insert aborts on a constraint conflict, which ends in the catch and returns -1.
            return liteOrm?.insert(model, ConflictAlgorithm.Abort) ?: -1
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    fun query(count: Int): ArrayList<LogModel> {
        // ORDER BY and LIMIT ride inside the where text, which yields the newest count rows by id.
        // For count 5 and ids 1 to 12, the result is ids 12 down to 8.
        return try {
            (liteOrm?.query(
                QueryBuilder(LogModel::class.java)
                    .where("log_json IS NOT NULL ORDER BY id DESC LIMIT ${count}")
            ) ?: ArrayList()) ?: ArrayList()
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList()
        }
    }

    fun queryAll(count: Int): ArrayList<LogModel> {
        return try {
            (liteOrm?.query(LogModel::class.java) ?: ArrayList()) ?: ArrayList()
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList()
        }
    }

    fun delete(id: Long): Int {
        return try {
            // The id is passed as a bound argument rather than spliced into the text.
            liteOrm?.delete(
                WhereBuilder(LogModel::class.java).where("id = ?", id)
            ) ?: -1
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    fun delete(logModel: LogModel): Int {
        return try {
            liteOrm?.delete(logModel) ?: -1
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    fun delete(list: ArrayList<LogModel>): Int {
        return try {
            liteOrm?.delete(list) ?: -1
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    fun deleteAll(): Int {
        return try {
            liteOrm?.deleteAll(LogModel::class.java) ?: -1
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }
}
