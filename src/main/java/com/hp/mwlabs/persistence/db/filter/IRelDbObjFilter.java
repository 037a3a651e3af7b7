package com.hp.mwlabs.persistence.db.filter;

import com.hp.mwlabs.persistence.db.dataobject.DataObjArgs;

import java.sql.PreparedStatement;

/**
 * Adds statement binding to the base filter. registerArgs declares Exception, so callers must
 * handle any checked exception it raises.
 */
public interface IRelDbObjFilter extends IDataObjFilter
{
    //
    // type of filter
    //
    public static final int SQL_WHERE_CLAUSE_FILTER = 0;
    public static final int TBL_ALL_COLS_FILTER     = 1; // filter is a whole table. get all the columns.
    public static final int TBL_PRIMARY_KEYS_FILTER = 2; // filter is a whole table. get just the keys.

    /***
     * Register the arguments on the given statement.
     */
    public boolean registerArgs(PreparedStatement pdefaultps,
                                DataObjArgs pargs) throws Exception;
}
