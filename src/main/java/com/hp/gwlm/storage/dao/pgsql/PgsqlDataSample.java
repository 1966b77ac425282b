/*
 * Stores and reads per-workload resource samples in a PostgreSQL table, one row per workload,
 * identifier set and time interval, holding paired CPU and memory figures. Callers write rows with
 * store, read them back by workload (optionally narrowed by pdid) over a date range, ask for the
 * latest sample end inside a window, and drop rows older than a cutoff with truncate. Every method
 * works on the single connection held by the inherited base, which also receives the create, drop,
 * existence and clear statements. The upgrade method adds the apid column to tables created
 * without it.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.storage.dao.DAODataSample;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.SampleTransport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PgsqlDataSample extends PgsqlAbstractBase implements DAODataSample {

	/**
	 * These indexes serve both as INSERT parameter positions and as result-set column positions,
	 * which only works because SQL_INSERT lists no column names and so binds values in the table's
	 * declared column order; reordering the CREATE statement without renumbering these would mix
	 * fields up.
	 */
	private final static int FIELD_WKID = 1;
	private final static int FIELD_RDID = 2;
	private final static int FIELD_CDID = 3;
	private final static int FIELD_PDID = 4;
	private final static int FIELD_DATE_1 = 5;
	private final static int FIELD_DATE_2 = 6;
	private final static int FIELD_CPU_TAR = 7;
	private final static int FIELD_MEM_TAR = 8;
	private final static int FIELD_CPU_RDG = 9;
	private final static int FIELD_MEM_RDG = 10;
	private final static int FIELD_CPU_REQ = 11;
	private final static int FIELD_MEM_REQ = 12;
	private final static int FIELD_CPU_SIZ = 13;
	private final static int FIELD_MEM_SIZ = 14;
	private final static int FIELD_CPU_ENT = 15;
	private final static int FIELD_MEM_ENT = 16;
	private final static int FIELD_CPU_UTL = 17;
	private final static int FIELD_MEM_UTL = 18;
        /**
         * Value 19 matches apid being the last column, both in SQL_CREATE and after the upgrade,
         * since PostgreSQL appends a column added by ALTER TABLE ADD COLUMN at the end of the
         * table.
         */
        private final static int FIELD_APID = 19;

	/**
	 * The primary key spans the four identifiers and both interval bounds, so storing the same
	 * workload and interval twice makes the INSERT fail, which store reports as a DAOException.
	 */
	private static final String SQL_CREATE =
		"CREATE TABLE gwlm_data_samples (                                  " +
		"wkid                BIGINT                  NOT NULL,          " +
		"rdid                BIGINT                  NOT NULL,          " +
		"cdid                BIGINT                  NOT NULL,          " +
		"pdid                BIGINT                  NOT NULL,          " +
		"sample_start        TIMESTAMP               NOT NULL,          " +
		"sample_end          TIMESTAMP               NOT NULL,          " +
		"pd_cpu_target       DOUBLE PRECISION        NOT NULL,          " +
		"pd_mem_target       DOUBLE PRECISION        NOT NULL,          " +
		"pd_cpu_reading      DOUBLE PRECISION        NOT NULL,          " +
		"pd_mem_reading      DOUBLE PRECISION        NOT NULL,          " +
		"pd_cpu_request      DOUBLE PRECISION        NOT NULL,          " +
		"pd_mem_request      DOUBLE PRECISION        NOT NULL,          " +
		"cd_cpu_size         DOUBLE PRECISION        NOT NULL,          " +
		"cd_mem_size         DOUBLE PRECISION        NOT NULL,          " +
		"cd_cpu_entitlement  DOUBLE PRECISION        NOT NULL,          " +
		"cd_mem_entitlement  DOUBLE PRECISION        NOT NULL,          " +
		"cd_cpu_utilization  DOUBLE PRECISION        NOT NULL,          " +
		"cd_mem_utilization  DOUBLE PRECISION        NOT NULL,          " +
                "apid\t\tBIGINT\t\t\tNOT NULL,\t" +
		"PRIMARY KEY (wkid, rdid, cdid, pdid," +
		                     "sample_start, sample_end)" +
		");";

	private static final String SQL_DESTROY =
		"DROP TABLE gwlm_data_samples;                                  ";
	private static final String SQL_CLEAR =
		"DELETE FROM gwlm_data_samples;                                 ";
	private static final String SQL_DELETE =
		"DELETE FROM gwlm_data_samples WHERE sample_start < ?           ";
	/**
	 * LIMIT 0 returns no rows but still fails when the table is missing, so it probes for the
	 * table without reading data.
	 */
	private static final String SQL_EXIST =
		"SELECT * FROM gwlm_data_samples LIMIT 0;                       ";
	private static final String SQL_INSERT =
		"INSERT INTO gwlm_data_samples                                  " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        /**
         * Selects samples whose start falls inside the range with both ends inclusive; a sample
         * that began before the range start is left out even if it overlaps the range.
         */
        private static final String SQL_QUERY_WD =
                "SELECT * FROM gwlm_data_samples WHERE                             " +
                "wkid = ? AND\t\t\t\t\t\t   " + 
                "((? <= sample_start) AND (? >= sample_start))               " +
                "ORDER BY sample_start ASC;                                     ";
        private static final String SQL_QUERY_WDPD =
                "SELECT * FROM gwlm_data_samples WHERE                             " +
                "wkid = ? AND pdid = ? AND                                      " +
                "((? <= sample_start) AND (? >= sample_start))               " +
                "ORDER BY sample_start ASC;                                     ";    
        /**
         * Only samples lying wholly inside the window count. MAX over no rows still yields one row
         * holding NULL, which getLastSampleEnd handles.
         */
        private static final String SQL_QUERY_LAST_SAMPLE =
                "SELECT max(sample_end) FROM gwlm_data_samples WHERE               " +
                "wkid = ? AND pdid = ? AND                                      " +
                "((? <= sample_start) AND (? >= sample_end));                ";

        private static final String SQL_UPGRADE_APID_ADD =
                "ALTER TABLE gwlm_data_samples ADD COLUMN apid BIGINT;\t\t" ;
	private static final String SQL_UPGRADE_APID_UPDATE =
	        "UPDATE gwlm_data_samples SET apid = pdid;\t\t\t" ;
        private static final String SQL_UPGRADE_APID_ALTER =
                "ALTER TABLE gwlm_data_samples ALTER COLUMN apid SET NOT NULL;\t" ;

        /*** Constructors ********************************************************/

        public PgsqlDataSample(PgsqlTransaction trans) {
            // Delegates to the connection constructor, so the DAO runs its statements on the
            // transaction's connection.
            this(trans.getConnection());
        }

        public PgsqlDataSample(Connection conn) {
            super(conn, SQL_CREATE, SQL_DESTROY, SQL_EXIST, SQL_CLEAR);
        }

	/**** Interface Methods **************************************************/

	public void truncate(Date date) throws DAOException {
		// The comparison is strict, so with a cutoff of 10:00 a sample starting at 10:00 is kept
		// and one starting at 09:59 is deleted.
		try {
			PreparedStatement stmt = conn.prepareStatement(SQL_DELETE);
			stmt.setTimestamp(1, new Timestamp(date.getTime()));
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
	}

	public SampleTransport[] find(long wkid, DateRange range)
		throws DAOException {

		try {
			PreparedStatement stmt = conn.prepareStatement(SQL_QUERY_WD);
			stmt.setLong(1, wkid);
			stmt.setTimestamp(2, new Timestamp(range.getStartDate().getTime()));
			stmt.setTimestamp(3, new Timestamp(range.getStopDate().getTime()));
			// query consumes and closes the statement; the list is turned into an array ordered by
			// sample_start.
			return SampleTransport.toArray(query(stmt));
		}
		catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
	}

        public SampleTransport[] find(long wkid, long pdid, DateRange range)
                throws DAOException {

                try {
                        // Same as the workload-only lookup but also filters on pdid, so parameter
                        // positions shift by one for the dates.
                        PreparedStatement stmt = conn.prepareStatement(SQL_QUERY_WDPD);
                        stmt.setLong(1, wkid);
                        stmt.setLong(2, pdid);
                        stmt.setTimestamp(3, new Timestamp(range.getStartDate().getTime()));
                        stmt.setTimestamp(4, new Timestamp(range.getStopDate().getTime()));
                        return SampleTransport.toArray(query(stmt));
                }
                catch (SQLException e) {
                        throw new DAOException(e.getMessage());
                }
        }
        
        public Date getLastSampleEnd(long wkid, long pdid, Date start, Date end)
                throws DAOException {
                
                ResultSet rset = null;
                PreparedStatement stmt = null;
                try {
                        stmt = conn.prepareStatement(SQL_QUERY_LAST_SAMPLE);
                        stmt.setLong(1, wkid);
                        stmt.setLong(2, pdid);
                        stmt.setTimestamp(3, new Timestamp(start.getTime()));
                        stmt.setTimestamp(4, new Timestamp(end.getTime()));
                        rset = stmt.executeQuery();
                        // Defaults to the window end, so a window holding no complete sample
                        // returns end itself. Example: samples ending at 10:05 and 10:10 inside a
                        // 10:00 to 11:00 window give 10:10; with none, the query's single NULL row
                        // leaves 11:00.
                        Date last = end;
                        if (rset.next()) {
                             if (rset.getTimestamp(1) != null)
                                  last = new Date(rset.getTimestamp(1).getTime());
                        }
                        rset.close();
                        stmt.close();
                        return last;
                }
                catch (SQLException e) {
                        throw new DAOException(e.getMessage());
                }
        }

	/**
	 * Binds every one of the 19 positional parameters; each pair of readings comes from a map
	 * keyed by the names "CPU" and "Memory", and each value passes through the inherited round
	 * before being stored.
	 */
	public void store(SampleTransport data) throws DAOException {
		try {
			PreparedStatement stmt = conn.prepareStatement(SQL_INSERT);
			stmt.setLong(FIELD_WKID, data.getWkldID());
			stmt.setLong(FIELD_RDID, data.getRDID());
			stmt.setLong(FIELD_CDID, data.getCDID());
			stmt.setLong(FIELD_PDID, data.getPDID());
			stmt.setLong(FIELD_APID, data.getAPID());

			// The stored interval is taken from the transport's date range: its start date becomes
			// sample_start and its stop date becomes sample_end.
			stmt.setTimestamp(FIELD_DATE_1,
				new Timestamp(data.getDateRange().getStartDate().getTime()));

			stmt.setTimestamp(FIELD_DATE_2,
				new Timestamp(data.getDateRange().getStopDate().getTime()));

			stmt.setDouble(FIELD_CPU_TAR, round(data.getTarget().get("CPU")));
			stmt.setDouble(FIELD_MEM_TAR, round(data.getTarget().get("Memory")));

			stmt.setDouble(FIELD_CPU_RDG, round(data.getReading().get("CPU")));
			stmt.setDouble(FIELD_MEM_RDG, round(data.getReading().get("Memory")));

			stmt.setDouble(FIELD_CPU_REQ, round(data.getRequest().get("CPU")));
			stmt.setDouble(FIELD_MEM_REQ, round(data.getRequest().get("Memory")));

			stmt.setDouble(FIELD_CPU_SIZ, round(data.getSize().get("CPU")));
			stmt.setDouble(FIELD_MEM_SIZ, round(data.getSize().get("Memory")));

			stmt.setDouble(FIELD_CPU_ENT, round(data.getEntitlement().get("CPU")));
			stmt.setDouble(FIELD_MEM_ENT, round(data.getEntitlement().get("Memory")));

			stmt.setDouble(FIELD_CPU_UTL, round(data.getUtilization().get("CPU")));
			stmt.setDouble(FIELD_MEM_UTL, round(data.getUtilization().get("Memory")));

			// Exactly one row is inserted per call; a duplicate key or a NULL in any NOT NULL
			// column raises an SQLException that is rethrown with only its message.
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
	}

	public Cacheable[] findAll() throws DAOException {
		return null;
	}

        /**
         * The three statements must run in this order: add apid as nullable, fill it from pdid for
         * existing rows, then impose NOT NULL, which would fail if any row were still unset.
         * Running it on a table that already has apid fails at the first statement.
         */
        public void upgrade2dot0to3dot0() throws DAOException {
             Statement stmt = null;
             try {
                 stmt = conn.createStatement();
                 stmt.addBatch(SQL_UPGRADE_APID_ADD);
                 stmt.addBatch(SQL_UPGRADE_APID_UPDATE);
                 stmt.addBatch(SQL_UPGRADE_APID_ALTER);
                 stmt.executeBatch();
             }
             catch (SQLException e) {
                  // Batch failures carry the real cause in the chained exception
                  SQLException next = e.getNextException();
                  throw new DAOException((next != null ? next : e).getMessage());
             }
                finally {
                  try {
                      // Close failures are swallowed so they cannot replace an exception already
                      // thrown from the batch.
                      if(stmt != null) stmt.close();
                  }
                  catch (SQLException e) {
                  }

              }

        }

	/*** Private Methods *****************************************************/

	/** Executes the passed query and returns a list of sample transports. */
	private List query(PreparedStatement stmt) throws SQLException {
		// Rows are added in the order the database returns them, which for the finders is
		// ascending sample_start.
		List rval = new ArrayList();
		ResultSet rset = stmt.executeQuery();

		try {
			while (rset.next()) {
				rval.add(create(rset));
			}

			return rval;
		}
		finally {
			// Closing the statement here means a statement passed in cannot be reused by the
			// caller after this returns.
			rset.close();
			stmt.close();
		}
	}

	/** Creates a sample transport from the passed result set. */
	private SampleTransport create(ResultSet rset) throws SQLException {
		// The argument order follows the SampleTransport constructor, not the column order:
		// entitlement, utilization, size, target, reading, then request, each built from its CPU
		// and memory columns.
		return new SampleTransport(rset.getLong(FIELD_WKID),
			rset.getLong(FIELD_RDID),
			rset.getLong(FIELD_CDID),
			rset.getLong(FIELD_PDID),
                        rset.getLong(FIELD_APID),
			createDR(rset, FIELD_DATE_1, FIELD_DATE_2),
			createBR(rset, FIELD_CPU_ENT, FIELD_MEM_ENT),
			createBR(rset, FIELD_CPU_UTL, FIELD_MEM_UTL),
			createBR(rset, FIELD_CPU_SIZ, FIELD_MEM_SIZ),
			createBR(rset, FIELD_CPU_TAR, FIELD_MEM_TAR),
			createBR(rset, FIELD_CPU_RDG, FIELD_MEM_RDG),
			createBR(rset, FIELD_CPU_REQ, FIELD_MEM_REQ));
	}

}
