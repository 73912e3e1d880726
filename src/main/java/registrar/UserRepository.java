/*
 * Looks up a user's credentials and account data from a PIN number, going from PIN to account ID
 * and from account to client record through the pin, caller-ID and client repositories.
 * getPassword returns the client's billing password in the same byte-array type as the name it was
 * given. getUserInformation fills a UserInfo with password, credit limit, balance, currency and
 * whether multiple registrations are allowed.
 */
package registrar;

import client.CallerIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import ivr.IVRCurrencyDTO;
import ivr.IVRCurrencyRepository;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.ByteArrayInterface;

public class UserRepository
{
	private static UserRepository userRepo = null;

	private UserRepository()
	{
	}
	
	private static Logger  logger = Logger.getLogger(UserRepository.class); 

	public static synchronized UserRepository getInstance()
	{
		if (userRepo == null)
		{
			userRepo = new UserRepository();
		}

		return (userRepo);
	}

	/**
	 * Returns null when no PIN matches, when its account has no client, or when the name is
	 * neither ByteArrayBuffer nor ByteArray. Unlike getUserInformation, it does not fall back to
	 * the caller-ID table.
	 */
	public ByteArrayInterface getPassword(ByteArrayInterface userName)
	{
	
		String password = null;
		String name = userName.toString();
		ClientDTO clDTO = null;
		
		long accountID = -1;
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(name);
		if(pinDTO != null)
		{
			clDTO = ClientRepository.getInstance().getClient(pinDTO.pinAccountID);
		}
		
		
		
		if (clDTO != null)
		{
			password = clDTO.getBillingPassword();
			
			if (userName instanceof ByteArrayBuffer)
			{
				ByteArrayBuffer secret = new ByteArrayBuffer(password.getBytes());
				secret.copy(password.getBytes());
				return (secret);
			}
			else if (userName instanceof ByteArray)
			{
				return (new ByteArray(password.getBytes()));
			}
			else
			{
				return (null);
			}
		}
		else
		{
			return (null);
		}
	}
	
	
	public UserInfo getUserInformation(ByteArrayInterface userName)
	{
		UserInfo userInfo = null;
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName.toString());
		
		long accountID = -1;
		if(pinDTO == null)
			accountID = CallerIDRepository.getInstance().getAccountID(userName.toString());
		else
			accountID = pinDTO.pinAccountID;
		
		// Only IDs above zero are looked up; a missing client, or one that does not authenticate
		// by PIN, yields null.
		if(accountID >0)
		{
			ClientDTO clDTO=ClientRepository.getInstance().getClient(accountID);
			if(clDTO != null && clDTO.getAuthByPIN())		
			{
				userInfo = new UserInfo();
				userInfo.m_UserPassword = clDTO.getBillingPassword();
				userInfo.m_CreditLimit = clDTO.getCreditLimit();
				userInfo.m_Balance = clDTO.getBalance();
				userInfo.m_accountID = accountID;
				IVRCurrencyDTO dto=IVRCurrencyRepository.getInstance().getCurrencyDTOByID(clDTO.getIVRCurrency());
				if(dto!=null)
					userInfo.m_currency= dto.currencyName;
				
				// A concurrent call limit of 0 or 1 disallows multiple registrations; a limit of
				// 3, for example, allows them.
				if(clDTO.getMaxConcurrentCallLimit()==1||clDTO.getMaxConcurrentCallLimit()==0)
				{
					userInfo.m_multipleRegitration = false;
				}
				else
					userInfo.m_multipleRegitration = true;
				
				
			}
			else
			{
				logger.debug("Client not found for id:"+accountID);
			}
				
			
		}
		
		return (userInfo);
		
	}
}
