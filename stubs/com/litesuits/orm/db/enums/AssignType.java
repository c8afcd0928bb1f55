// Stand-in for LiteOrm's AssignType (com.litesuits.orm, not served): how a primary key is assigned.
package com.litesuits.orm.db.enums;

public enum AssignType {
    /** SQLite assigns the key on insert; the LiteOrm stand-in writes it back into the entity. */
    AUTO_INCREMENT
}
