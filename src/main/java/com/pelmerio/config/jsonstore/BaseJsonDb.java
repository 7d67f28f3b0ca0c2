/*
 * Maps a configured transaction-mode string onto the matching java.sql.Connection isolation
 * constant, for subclasses that build connectors from their settings.
 */
package com.pelmerio.config.jsonstore;

import java.sql.Connection;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;

public abstract class BaseJsonDb implements JsonDb {

    /**
     * Returns READ_COMMITTED when the string is empty. Otherwise the string must equal one of the
     * five listed constant names: "TRANSACTION_SERIALIZABLE" gives
     * Connection.TRANSACTION_SERIALIZABLE, and an unlisted name such as "SNAPSHOT" falls through
     * to the IllegalStateException.
     */
    protected int findTransactionMode(String transactionMode) {
        if(StringUtil.isEmpty(transactionMode)) {
            return Connection.TRANSACTION_READ_COMMITTED;
        }
        if(StringUtil.equals(transactionMode, "TRANSACTION_NONE")) {
            return Connection.TRANSACTION_NONE;
        }
        if(StringUtil.equals(transactionMode, "TRANSACTION_READ_COMMITTED")) {
            return Connection.TRANSACTION_READ_COMMITTED;
        }
        if(StringUtil.equals(transactionMode, "TRANSACTION_READ_UNCOMMITTED")) {
            return Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        if(StringUtil.equals(transactionMode, "TRANSACTION_REPEATABLE_READ")) {
            return Connection.TRANSACTION_REPEATABLE_READ;
        }
        if(StringUtil.equals(transactionMode, "TRANSACTION_SERIALIZABLE")) {
            return Connection.TRANSACTION_SERIALIZABLE;
        }
        throw new IllegalStateException(StringUtil.format("Invalid transaction mode {0}",transactionMode));
    }
    
}
