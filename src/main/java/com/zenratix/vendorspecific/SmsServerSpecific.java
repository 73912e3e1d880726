/*
 * Adjusts request data coming from an SMS server and builds the reply attributes for it. The two
 * modification methods rewrite fields of the AccountingRequestDTO in place. The response method
 * chooses authorization when a called number is present and authentication otherwise, and calls
 * AccountingAuthenticationUtil. It maps the integer result to an h323-return-code, returns the
 * attributes as a byte array and reports success through code[0]. Authorized requests are also
 * kept in a static map that all instances share.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SmsServerSpecific {

    static Logger logger = Logger.getLogger(SmsServerSpecific.class);
    /**
     * Raw static map keyed by User_Name followed directly by Called_Station_Id_In, with no
     * separator, holding the authorized request; a later authorization with the same key replaces
     * the earlier entry.
     */
    static HashMap authorizedMap = new HashMap();

    public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        // The unique string is built first so it keeps the received terminating IP and called
        // number, which the next two lines overwrite.
        accDTO.uniqueCheckingStr = accDTO.Identifier + ";" + accDTO.h323_original_setup_time + ";" + accDTO.terminating_IP_Address + ";" + accDTO.h323_remote_address + ";" + accDTO.Called_Station_Id_In + ";" + accDTO.Tenor_NAS_Port + ";" + accDTO.Acct_Session_Id;
        accDTO.terminating_IP_Address = senderIP;
        // Prefixes the called number, e.g. 8801 becomes SMS8801.
        accDTO.Called_Station_Id_In = "SMS" + accDTO.Called_Station_Id_In ;
    }

    public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        // Unlike the accounting path, which uses senderIP, the terminating IP comes from the h323
        // remote address.
        accDTO.terminating_IP_Address = accDTO.h323_remote_address;
            // Only a non-null called number gets the SMS prefix.
            if(accDTO.Called_Station_Id_In != null) 
                    accDTO.Called_Station_Id_In  = "SMS"+accDTO.Called_Station_Id_In ; 

    }

    public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes,
            byte[] code) {
       
        logger.debug("AuthenticationAuthorization request for SMS Server");
        // Every append result is reassigned here; a result that matches no case below leaves this
        // empty.
        byte[] Attributes = new byte[0];
        // A non-empty called number selects authorization of the originating client; a null or
        // empty one selects authentication.
        if (accDTO.Called_Station_Id_In != null && accDTO.Called_Station_Id_In.length() != 0) {
 logger.debug("Authorization request for SMS Server");
            try {
                int authorizationResult;
                HashMap param = new HashMap();
                long actualDuration = 0;
                // param is passed in empty and read afterwards, so on result 1 it is expected to
                // hold ACTUAL_TIME as a Long.
                authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name, accDTO.Called_Station_Id_In, accDTO.Calling_Station_Id, accDTO.Access_Number, accDTO.h323_remote_address, senderIP, param);
                logger.debug("Authorization Result:" + authorizationResult);
                // Results -2 and -12 share code 4, and -5 and -8 share 99; a result without a
                // case, such as 0, leaves Attributes empty and code[0] unchanged.
                switch (authorizationResult) {

                    case -1://Originating client not found
                        logger.debug("Originating client not found");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=1");
                        break;
                    case -2://balance zero or negative
                    case -12://balance zero or negative
                        logger.debug("balance zero or negative");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=4");
                        break;
                    case -3://Rateplan not assigned or invalid
                        logger.debug("invalid number dialed. Rate not assigned");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=21");
                        break;
                    case -4://insufficient balance
                        logger.debug("insufficient balance");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=12");
                        break;
                    case -6://Account Blocked
                        logger.debug("Account Blocked");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=7");
                        break;
                    case -7:  //PIN Busy
                        logger.debug("PIN BUSY");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=3");
                        break;
                    case -8://Authorization Failed
                    case -5://Authorization Failed
                        logger.debug("Autherization Failed");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=99");
                        break;

                    case 1://Client Authorized
                        // code[0] is the success flag the caller sees, and in this branch only
                        // result 1 sets it.
                        code[0] = 0x02;
                        logger.debug("Client Authorized. User Name :" + accDTO.User_Name);
                        actualDuration = ((Long) param.get("ACTUAL_TIME")).longValue();
                        accDTO.h323_setup_time = accDTO.h323_connect_time = System.currentTimeMillis();
                        // The ACTUAL_TIME value is appended as an integer attribute of type 27.
                        Attributes = AccountingAuthenticationUtil.append(false, 27, Attributes, (int) actualDuration);
                        String key = accDTO.User_Name + accDTO.Called_Station_Id_In ;
                        authorizedMap.put(key, accDTO);
                        break;
                }

            } catch (Exception ex) {
                // Any exception, including a missing or non-Long ACTUAL_TIME, is logged, and the
                // attributes appended before it are returned.
                logger.fatal("Error in SMS Server Authorization", ex);
            }
        } else {
            logger.debug("Authentication request for SMS Server");
            try {


                int authenticationResult;
                int h323_return_code = 7; //Authentication failed

                HashMap param = new HashMap();

                authenticationResult =
                        AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name, accDTO.Calling_Station_Id, accDTO.h323_remote_address, senderIP, param);

                switch (authenticationResult) {
                    case -1://Originating client not found
                        h323_return_code = 2;
                        logger.debug("originating client not found");
                        break;
                    case -2://balance zero or negative
                        h323_return_code = 4;
                        logger.debug("balance zero or negative");
                        break;
                    case -4://invalid gateway/gatekeeper received the pin
                        h323_return_code = 2;
                        logger.debug("invalid gateway/gatekeeper received the pin");
                        break;
                    case 1://Client Authenticated
                        code[0] = 0x02;
                        h323_return_code = 0;
                        break;

                    default:
                        h323_return_code = 7;
                        break;
                }

                // Branches on code[0] as it stands after the switch: 0x02 on success, otherwise
                // whatever value the caller passed in. Only 0x03 among the other values adds a
                // reply attribute, so any other incoming value returns an empty array on failure.
                switch (code[0]) {
                    case 0x02:
                        // CREDIT_AMOUNT must be a Double in param; a missing entry throws and is
                        // caught below.
                        double creditAmount = ((Double) param.get("CREDIT_AMOUNT")).doubleValue();

                        // Two fixed decimals, e.g. 5.5 is sent as 5.50 and 0 as 0.00.
                        DecimalFormat df = new DecimalFormat("0.00");

                        Attributes = AccountingAuthenticationUtil.append(true, 101, Attributes, "h323-credit-amount=" + df.format(creditAmount));
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=" + h323_return_code);
                        Attributes = AccountingAuthenticationUtil.append(true, 107, Attributes, "h323-preferred-lang=En");
                        Attributes = AccountingAuthenticationUtil.append(true, 110, Attributes, "h323-currency=USD");
                        logger.debug("Client Authenticated");
                        break;

                    case 0x03:
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=" + h323_return_code);
                        logger.debug("Authentication Failed");
                        break;

                }
            } catch (Exception e) {
                logger.fatal("Error in Radius Service", e);
            }

        }
        return Attributes;
    }
}
