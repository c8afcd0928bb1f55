// Stand-in for LiteOrm's QueryBuilder (com.litesuits.orm, not served): the entity class and a where clause.
package com.litesuits.orm.db.assit;

public class QueryBuilder<T> {
    private final Class<T> entityClass;
    private String where;
    private Object[] whereArgs = new Object[0];

    public QueryBuilder(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /** The text follows WHERE as it is (it may carry ORDER BY and LIMIT); the args bind its '?'. */
    public QueryBuilder<T> where(String where, Object... whereArgs) {
        this.where = where;
        this.whereArgs = whereArgs;
        return this;
    }

    public Class<T> getQueryClass() {
        return entityClass;
    }

    public String getWhere() {
        return where;
    }

    public Object[] getWhereArgs() {
        return whereArgs;
    }
}
