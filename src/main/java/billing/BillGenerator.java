package billing;

import org.apache.log4j.Logger;

import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.utils.RadiusConfiguration;

/**
 * Rates a call on both sides: each side takes the rate of its account's rate plan whose
 * destination code is the longest prefix of the number. The call seconds follow configuration
 * 26 (0 ceil, else floor) and 36 (ms of a started second that are not rounded up, ceil mode), the
 * billed seconds are rounded up to whole pulses.
 */
public class BillGenerator {
	static Logger logger = Logger.getLogger(BillGenerator.class);

	public BillDTO getBillInformation(long orgAccID, long terAccID, String incomingPrefix, String outgoingPrefix, String calledIn, String calledOut,
			long accessNumberSellingRateId, String nasIP, long connectTime, long disconnectTime) {
		return getBillInformation(orgAccID, terAccID, incomingPrefix, outgoingPrefix, calledIn, calledOut, accessNumberSellingRateId, nasIP, connectTime, disconnectTime, false);
	}

	/**
	 * An FNF call (checkFNFRate) is rated but not charged on the originating side.
	 */
	public BillDTO getBillInformation(long orgAccID, long terAccID, String incomingPrefix, String outgoingPrefix, String calledIn, String calledOut,
			long accessNumberSellingRateId, String nasIP, long connectTime, long disconnectTime, boolean checkFNFRate) {
		// The terminating side is rated on the outgoing number as given. -1 means no fixed rate,
		// so the account's rate plan is used.
		BillDTO bill = getTerminatingBillInformation(terAccID, outgoingPrefix, calledOut, connectTime, disconnectTime, nasIP, -1);
		// The prefix is stripped only when the number starts with it, e.g. prefix "99" and
		// "998801" rate as "8801".
		if (incomingPrefix != null && calledIn != null && calledIn.startsWith(incomingPrefix))
			calledIn = calledIn.substring(incomingPrefix.length());
		RateDTO rate = getRate(orgAccID, calledIn);
		bill.SetOriginatingMissing(rate == null);
		if (rate != null) {
			int duration = getBilledDuration(rate, getCallDuration(connectTime, disconnectTime));
			bill.setOrgDestinationCode(rate.destCode);
			bill.setOrgRateID(rate.rateID);
			// An FNF call keeps its billed seconds but is charged 0.
			bill.setOriginatingBill(duration, checkFNFRate ? 0.0 : getBilledAmount(rate, duration));
		}
		return bill;
	}

	/**
	 * Rates the terminating side by terRateID when it is set (> 0), else by the account's rate plan.
	 */
	public BillDTO getTerminatingBillInformation(long terAccID, String outgoingPrefix, String numberOrTerDestCode, long connectTime, long disconnectTime,
			String nasIP, long terRateID) {
		BillDTO bill = new BillDTO();
		RateDTO rate = terRateID > 0 ? RateRepository.getInstance().getRateByID(terRateID) : getRate(terAccID, numberOrTerDestCode);
		bill.SetTerminatingMissing(rate == null);
		if (rate != null) {
			bill.m_terDestinationCode = rate.destCode;
			bill.m_terRateID = rate.rateID;
			bill.m_terminatingBillDuration = getBilledDuration(rate, getCallDuration(connectTime, disconnectTime));
			bill.m_terminatingBillAmount = getBilledAmount(rate, bill.m_terminatingBillDuration);
		}
		return bill;
	}

	/**
	 * The rate of the account's rate plan for the number, or null (unknown account or no rate).
	 */
	static RateDTO getRate(long accountID, String number) {
		ClientDTO client = ClientRepository.getInstance().getClient(accountID);
		// An unknown account or a null number gives null, which callers record as a missing side.
		RateDTO rate = client == null || number == null ? null : RateRepository.getInstance().getRate(client.getRatePlanID(), number);
		if (rate == null)
			logger.debug("No rate for account " + accountID + " and number " + number);
		return rate;
	}

	static int getCallDuration(long connectTime, long disconnectTime) {
		// Defaults are floor mode and no allowance. An unparsable value ends the reading there and
		// keeps the defaults not yet replaced.
		int floor = 1;
		int notRoundedUp = 0;
		try {
			String value = RadiusConfiguration.getInstance().getConfigurationValue(26);
			if (value != null)
				floor = Integer.parseInt(value);
			value = RadiusConfiguration.getInstance().getConfigurationValue(36);
			if (floor == 0 && value != null)
				notRoundedUp = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			logger.debug("Bad floor/ceil configuration", e);
		}
		// Ceil mode adds 999 - notRoundedUp ms before dividing. With 36 = 200, 5,199 ms gives 5 s
		// and 5,201 ms gives 6 s. Floor mode turns 5,999 ms into 5 s.
		return (int) ((disconnectTime - connectTime + (floor == 0 ? 999 - notRoundedUp : 0)) / 1000);
	}

	static int getBilledDuration(RateDTO rate, int seconds) {
		// A pulse of 0 or less counts as 1 s, so the division below cannot divide by zero.
		int pulse = Math.max(rate.pulse, 1);
		// Rounds up to whole pulses: 61 s with a 60 s pulse bills 120 s, and 0 s stays 0.
		return (seconds + pulse - 1) / pulse * pulse;
	}

	static double getBilledAmount(RateDTO rate, int billedSeconds) {
		// E.g. 120 billed seconds at 0.5 per 60 s costs 1.0.
		return billedSeconds * rate.ratePerMin / rate.minInSecond;
	}
}
