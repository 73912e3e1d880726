/*
 * Keeps an in-memory copy of vbRate that RepositoryManager refreshes through reload. A full reload
 * reads every non-deleted row, and an incremental one reads only rows changed since
 * RepositoryManager.lastModifyTime. Each row read replaces its earlier entry in both maps, and
 * reload and both lookups share the instance lock.
 */
package billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * The rates of all rate plans (vbRate), by rate ID and by rate plan and destination code.
 */
public class RateRepository implements Repository {
	static Logger logger = Logger.getLogger(RateRepository.class);
	private static RateRepository rateRepository = null;
	private String t_Name = "vbRate";
	private HashMap<Long, RateDTO> rateByID = new HashMap<Long, RateDTO>();
	/**
	 * The key is the rate plan ID, ';' and the destination code, so plan 7 with code 880 gives
	 * "7;880".
	 */
	private HashMap<String, RateDTO> rateByPlanAndDestCode = new HashMap<String, RateDTO>();

	private RateRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static RateRepository getInstance() {
		if (rateRepository == null)
			createInstance();
		return rateRepository;
	}

	private static synchronized void createInstance() {
		if (rateRepository == null)
			rateRepository = new RateRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select rateID, rateRatePlanID, rateDestCode, ratePerMin, rateMinInSecond, ratePulse, rateIsDeleted from vbRate where "
				+ (reloadAll ? "rateIsDeleted = 0" : "rateLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				long rateID = rs.getLong(1);
				// The old DTO leaves both maps before the row is added back, so a rate whose plan
				// or code changed is no longer found under its old key. A row marked deleted ends
				// after this removal.
				RateDTO old = rateByID.remove(rateID);
				if (old != null)
					rateByPlanAndDestCode.values().remove(old);
				if (rs.getBoolean(7))
					continue;
				RateDTO dto = new RateDTO();
				dto.rateID = rateID;
				dto.destCode = rs.getString(3);
				dto.ratePerMin = rs.getDouble(4);
				dto.minInSecond = rs.getInt(5);
				dto.pulse = rs.getInt(6);
				rateByID.put(rateID, dto);
				rateByPlanAndDestCode.put(rs.getLong(2) + ";" + dto.destCode, dto);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading rates", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public synchronized RateDTO getRateByID(long rateID) {
		return rateByID.get(rateID);
	}

	/**
	 * The rate of the plan whose destination code is the longest prefix of the number, or null.
	 */
	public synchronized RateDTO getRate(long ratePlanID, String number) {
		// Tries prefixes from the whole number down to one digit. For plan 7 and 88017 it looks up
		// "7;88017", "7;8801", then "7;880", and stops at the first hit, so code 880 wins over 88.
		// An empty number returns null.
		for (int length = number.length(); length > 0; length--) {
			RateDTO dto = rateByPlanAndDestCode.get(ratePlanID + ";" + number.substring(0, length));
			if (dto != null)
				return dto;
		}
		return null;
	}
}
