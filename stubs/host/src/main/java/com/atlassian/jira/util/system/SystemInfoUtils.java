package com.atlassian.jira.util.system;

/** Stand-in for the issue tracker's system info. */
public interface SystemInfoUtils {
    DatabaseMetaData getDatabaseMetaData() throws java.sql.SQLException;

    /** Facts about the database. */
    interface DatabaseMetaData {
        /** The JDBC URL with any password masked. */
        String getMaskedURL();
    }
}
