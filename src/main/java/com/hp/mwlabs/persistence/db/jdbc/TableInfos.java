/*
 * Keeps table metadata objects keyed by table name, plus a separate vector of names that fixes the
 * order every per-table loop follows. Tables are registered through the add methods and dropped
 * through the remove methods, and both update the map and the order vector together. The setters
 * push one setting to every registered table. The query and XML methods visit only tables whose
 * use flag is set, and they join each table's SELECT list, FROM name, DTD fragments and row XML
 * into one result. getSelString also records each table's starting column offset, which later row
 * handling can rely on.
 */
package com.hp.mwlabs.persistence.db.jdbc;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TableInfos extends Hashtable {

    protected static Logger m_logger = LogChannelFactory.getChannel("persistenceEngine").getLogger();
    /**
     * Insertion-ordered table names, created lazily by the first add, so every loop returns early
     * or yields an empty result until a table has been registered.
     */
    Vector m_tableOrder = null;
    public TableInfos() {

    }
    /**
     * Empties the order vector in place rather than dropping it, so methods that check for a null
     * vector still run afterwards and find no tables.
     */
    public void clear() {
        super.clear();
        if (m_tableOrder != null) {
            m_tableOrder.removeAllElements();
        }

    }
    /**
     * Yields tables in hashtable order, not in the registration order the other methods follow.
     */
    public Enumeration getAllTables() {
        return elements();
    }
    public TableInfo getTableInfo(String tableName) {
        return (TableInfo) get(tableName);
    }
    /**
     * The name is appended to the order vector on every call, so adding the same name twice makes
     * later loops visit that table twice, while the map keeps only the last object.
     */
    public void addTableInfo(TableInfo tableInfo) {
        if (tableInfo == null)
            return;

        if (m_tableOrder == null) {
            m_tableOrder = new Vector();
        }

        m_tableOrder.addElement(tableInfo.getName());

        put(tableInfo.getName(), tableInfo);
    }
    /**
     * Unlike the single-argument form, a null name or table is not skipped here, so Hashtable.put
     * throws NullPointerException after the name has already been appended to the order.
     */
    public void addTableInfo(String tableName, TableInfo tableInfo) {
        if (m_tableOrder == null) {
            m_tableOrder = new Vector();
        }

        m_tableOrder.addElement(tableName);

        put(tableName, tableInfo);
    }
    public void removeTableInfo(TableInfo tableInfo) {
        if (tableInfo == null)
            return;

        if (m_tableOrder == null)
            return;

        String tableName = tableInfo.getName();

        if (tableName == null)
            return;

        // Vector.removeElement drops only the first matching name, so a name added twice stays in
        // the order once after one removal.
        m_tableOrder.removeElement(tableName);

        remove(tableName);
    }
    public void removeTableInfo(String tableName) {
        if (m_tableOrder == null)
            return;

        if (tableName == null)
            return;

        m_tableOrder.removeElement(tableName);

        remove(tableName);
    }
    public void setColsAsAttributes(boolean val) {
        if (m_tableOrder == null)
            return;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null)
                tbl.setColsAsAttributes(val);
        }
    }
    public void setUseSchema(boolean val) {
        if (m_tableOrder == null)
            return;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null)
                tbl.setUseSchema(val);
        }
    }
    public void setSchema(String val) {
        if (m_tableOrder == null)
            return;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null)
                tbl.setSchema(val);
        }
    }
    public void setTableIndent(String indent) {
        if (m_tableOrder == null)
            return;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null)
                tbl.setTableIndent(indent);
        }
    }
    public void setColumnIndent(String indent) {
        if (m_tableOrder == null)
            return;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null)
                tbl.setColumnIndent(indent);
        }
    }
    public Vector getTableOrder() {
        return m_tableOrder;
    }
    /**
     * Once adopted, the caller's vector itself becomes the order, so later adds and removes change
     * it directly, and names in it that are absent from the map are skipped by the loops.
     */
    public void setTableOrder(Vector tOrder) {
        // The order is only replaced once tables have been registered.
        if (tOrder == null || m_tableOrder == null) {
            return;
        } else {
            if (tOrder.size() != m_tableOrder.size()) {

            }
        }

        m_tableOrder = tOrder;
    }
    public void initRsetProcessing() {
        if (m_tableOrder == null)
            return;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null && tbl.getUseFlag())

                tbl.initRsetProcessing();
        }
    }
    /**
     * When rs is null every table is called whatever its use flag, otherwise only used tables
     * fetch; the result is true whenever the order vector exists.
     */
    public boolean fetchAsXMLLocally(ResultSet rs) throws SQLException {
        if (m_tableOrder == null)
            return false;

        boolean rVal = true;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null && (tbl.getUseFlag() || rs == null))

                tbl.fetchAsXMLLocally(rs);
        }

        return rVal;
    }
    /**
     * Appends each used table's non-empty local buffer to outbuf in table order, leaving outbuf
     * unchanged when there are none.
     */
    public void getLocalBuffers(StringBuffer outbuf) {
        if (m_tableOrder == null)
            return;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null && tbl.getUseFlag()) {
                StringBuffer tStr = tbl.getLocalBuffer();
                if (tStr != null && tStr.length() > 0)
                    outbuf.append(tStr);
            }
        }
    }
    /**
     * Joins used table names with a leading underscore each, so used tables A and B give "_A_B",
     * and none gives "".
     */
    public String getDocElementSuffix() {
        if (m_tableOrder == null)
            return "";

        String rStr = "";
        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null && tbl.getUseFlag())
                rStr += "_" + tbl.getName();
        }

        return rStr;
    }
    /**
     * Builds a repeatable DTD choice group from each used table's fragment; tables returning null
     * or empty are left out and not counted.
     */
    public String getSequenceDTD() {
        if (m_tableOrder == null)
            return "";

        String tblSeq = "( ";

        int useCount = 0;
        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null && tbl.getUseFlag()) {
                String tStr = tbl.getSequenceDTD();

                if (tStr != null && tStr.length() > 0) {
                    tblSeq += tStr + " | ";
                    useCount++;
                }
            }
        }

        // With fragments t1 and t2 the text is "( t1 | t2 | ", cutting at the last '|' leaves "(
        // t1 | t2 ", and the suffix gives "( t1 | t2  )*".
        if (useCount > 0) {
            int index = tblSeq.lastIndexOf('|');
            if (index >= 0)

                tblSeq = tblSeq.substring(0, index);
            tblSeq += " )*";

            return tblSeq;
        }
        return "";
    }
    public String getTableElementDTD(Vector skipColumns, boolean colsAsAttribs) {
        if (m_tableOrder == null)
            return "";

        String tStr;

        StringBuffer outbuf = new StringBuffer();

        // In attribute mode each table is called with no skip list, and each non-empty element
        // declaration is followed by a newline.
        if (colsAsAttribs) {

            int mSize = m_tableOrder.size();

            for (int i = 0; i < mSize; i++) {
                TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

                if (tbl != null && tbl.getUseFlag()) {
                    tStr = tbl.getTableElementDTD(null);
                    if (tStr != null && tStr.length() > 0)
                        outbuf.append(tStr + "\n");
                }
            }

            return outbuf.toString();
        } else {
            // One shallow clone is handed to every used table in turn, so any columns a table
            // records in it carry over to later tables without changing the caller's vector;
            // skipColumns must be non-null here.
            Vector doneCols = (Vector) skipColumns.clone();

            int mSize = m_tableOrder.size();

            for (int i = 0; i < mSize; i++) {
                TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

                if (tbl != null && tbl.getUseFlag()) {
                    tStr = tbl.getTableElementDTD(doneCols);
                    if (tStr != null && tStr.length() > 0)
                        outbuf.append(tStr + "\n");
                }
            }

            return outbuf.toString();
        }
    }
    /**
     * Same selection as the local fetch: a null rs makes every table write to outBuf, otherwise
     * only used tables do.
     */
    public boolean fetchRowAsXML(ResultSet rs, StringBuffer outBuf) throws SQLException {
        if (m_tableOrder == null)
            return false;

        boolean rVal = true;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null && (tbl.getUseFlag() || rs == null))

                tbl.fetchRowAsXML(rs, outBuf);
        }

        return rVal;
    }
    /**
     * Column offsets are counted from 0 here, and the FROM list is built separately over the same
     * used tables in the same order.
     */
    public String getQuerySQL() {
        return "SELECT " + getSelString(0) + " FROM " + getFromString();
    }
    /**
     * Offsets grow by each table's used column count, so with sIndex 0 and used tables A with 3
     * columns and B with 2, A starts at 0 and B at 3.
     */
    public String getSelString(int sIndex) {
        String sel = "";

        if (m_tableOrder == null)
            return "";

        int nIndex = sIndex;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null && tbl.getUseFlag()) {

                String tStr = tbl.getSelString();

                if (tStr != null && tStr.length() > 0) {
                    sel += tStr + ", ";
                }

                // The offset is recorded even when the table's SELECT text is empty, and each call
                // overwrites offsets set by an earlier call.
                tbl.m_startIndex = nIndex;

                nIndex += tbl.getUsedColumnCount();
            }
        }

        // Removes the trailing ", " separator: "a.x, b.y, " becomes "a.x, b.y", and when nothing
        // was added the string stays empty.
        int index = sel.lastIndexOf(',');

        if (index >= 0)
            sel = sel.substring(0, index);

        return sel;
    }
    public String getFromString() {
        String from = "";

        if (m_tableOrder == null)
            return from;

        int mSize = m_tableOrder.size();

        for (int i = 0; i < mSize; i++) {
            TableInfo tbl = (TableInfo) get((String) m_tableOrder.elementAt(i));

            if (tbl != null && tbl.getUseFlag()) {

                String fStr = tbl.getFromClauseName();

                if (fStr != null && fStr.length() > 0) {
                    from += fStr + ", ";
                }
            }
        }

        // Same trimming as for the SELECT list, so two used tables give "A, B" and none gives "".
        int index = from.lastIndexOf(',');

        if (index >= 0)
            from = from.substring(0, index);

        return from;
    }
}
