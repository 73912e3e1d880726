package galmeTix;

import java.util.ArrayList;

public class IMEIDAO
{
    
    public static final int unassignedStatus  = 0;
    public static final int allowedStatus     = 1;
    public static final int blockedStatus     = 2;
    public static final int blockedIMEIStatus = 3;    
    
    
    public void updateIMEIRegistration(String pin , String imeiNumber)
    {
        
    }
    
    /**
     * An IMEI in the master list is valid for any PIN. Otherwise, if the per-IMEI list holds at
     * least one entry, the IMEI is valid only for a PIN that one of its entries names.
     * An empty or absent list falls through to the pair lookup: the IMEIs that vbGalmeTix lists for
     * the PIN's number (IMEIRespository).
     */
    public boolean checkIMEIValidity(String pin, String imeiNumber)
    {
        boolean validIMEI = false;
        PINIMEIDTO tempDto = null;
        ArrayList<PINIMEIDTO> pinIMEIDTOList = null;
        if(MasterIMEIRepository.getInstance().getMasterIMEIDTOByIMEI(imeiNumber) != null)
        {
            return true;
        }
        pinIMEIDTOList = GALMETIXRepository.getInstance().getPINIMEIDTOListByIMEI(imeiNumber);
        if(pinIMEIDTOList != null && pinIMEIDTOList.size() > 0)
        {
            for(int i = 0 ; i < pinIMEIDTOList.size() ; i++)
            {
                tempDto = pinIMEIDTOList.get(i);
                if(pin.equals(tempDto.m_pinNO))
                {
                    return true;
                }
            }
            return false;
        }
        if(IMEIRespository.getInstance().isAllowedIMEI(imeiNumber, pin))
        {
            return true;
        }
        
        return validIMEI;
    }
    
}
