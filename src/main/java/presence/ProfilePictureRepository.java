/*
 * Caches profile picture bytes and hashes by client account ID from vbProfilePicture, keeping only
 * accounts that ClientRepository still returns. The single instance registers with
 * RepositoryManager on creation. reload reads either the whole table or the rows changed since
 * RepositoryManager.lastModifyTime. On an incremental reload it queues an action-type-8
 * ImAndPresenceUtilDTO with BuddyAndSubscriptionUpdater for each account whose picture appeared,
 * disappeared or changed hash. reload and getProfilePictureDTO synchronize on the instance.
 */
package presence;

import client.ClientDTO;
import client.ClientRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

import registrar.BuddyAndSubscriptionUpdater;
import registrar.ImAndPresenceUtilDTO;

import repository.Repository;
import repository.RepositoryManager;

public class ProfilePictureRepository implements Repository {

	Logger logger = Logger.getLogger(ProfilePictureRepository.class);

	static ProfilePictureRepository profilePictureRepository = null;

	private String t_Name = "vbProfilePicture";

	HashMap<Long, ProfilePictureDTO> profilePictureByID;

	private ProfilePictureRepository() {

		profilePictureByID = new HashMap<Long, ProfilePictureDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static ProfilePictureRepository getInstance() {
		if (profilePictureRepository == null) {
			createProfilePictureRepository();
		}
		return profilePictureRepository;
	}

	private static synchronized void createProfilePictureRepository() {
		if (profilePictureRepository == null) {
			profilePictureRepository = new ProfilePictureRepository();
		}
	}

	@Override
	public String getTableName() {
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql = " select ppAccountID,ppProfilePicture,ppHash from vbProfilePicture";

		if (reloadAll == false) {
			sql += " where ppLastmodificationTime >= " + RepositoryManager.lastModifyTime;
		}

		Connection cn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				long clientAccountID = rs.getLong(1);
				ClientDTO clientDTO = ClientRepository.getInstance().getClient(clientAccountID);
				// Rows for accounts that ClientRepository no longer returns evict any cached
				// picture and send no update.
				if (clientDTO == null) {
					profilePictureByID.remove(clientAccountID);
					continue;
				}
				ProfilePictureDTO dto = profilePictureByID.get(clientAccountID);
				byte[] picture = rs.getBytes(2);
				byte[] pictureHash = rs.getBytes(3);
				boolean updateBuddy = false;
				// A change means a picture went from absent to present or the reverse; when both
				// exist, only the hashes are compared, so new bytes with the same hash count as
				// unchanged.
				if (dto != null) {
					if (dto.profilePicture == null) {
						if (picture != null) {
							updateBuddy = true;
						}
					} else if (picture == null) {
						updateBuddy = true;
					} else {
						// Arrays.equals treats two null hashes as equal, so a null-to-null hash
						// never triggers an update.
						if (Arrays.equals(dto.profilePicHash, pictureHash) == false) {
							updateBuddy = true;
						}
					}
				} else {
					// An account seen for the first time always counts as changed.
					dto = new ProfilePictureDTO();
					profilePictureByID.put(clientAccountID, dto);
					updateBuddy = true;
				}
				// The cached DTO is updated in place, so a DTO returned earlier by
				// getProfilePictureDTO now shows these bytes.
				dto.profilePicture = picture;
				dto.profilePicHash = pictureHash;

				// A full reload only fills the cache; notifications are queued only for
				// incremental changes.
				if (reloadAll == false && updateBuddy) {
					logger.debug("inserting to queue to update profile picture for user:" + clientDTO.getCustomerID());
					ImAndPresenceUtilDTO presenceUtilDTO = new ImAndPresenceUtilDTO();
					presenceUtilDTO.srcUser = clientDTO.getCustomerID();
					// action type 8: profile picture update
					presenceUtilDTO.actionType = 8;
					BuddyAndSubscriptionUpdater.getInstance().addToQueue(presenceUtilDTO);
				}
			}
			rs.close();

		} catch (Exception ee) {
			logger.fatal("Exception at loading Profile Picture Repository", ee);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {

				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
				}
			}
		}
	}

	public synchronized ProfilePictureDTO getProfilePictureDTO(long accountID) {
		return profilePictureByID.get(accountID);
	}

}
