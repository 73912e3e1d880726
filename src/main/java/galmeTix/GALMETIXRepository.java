/*
 * Serves PIN and IMEI lookups from three in-memory maps under one lock, checking before every read
 * whether the refresh interval has passed and reloading if so. The single shared instance is
 * created lazily by getInstance, and the constructor loads once through forceReload. Callers
 * receive the stored lists themselves, or null for a key with no entry.
 */
package galmeTix;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class GALMETIXRepository
{
    /**
     * Between 60000 and 60999 ms: the cast truncates Math.random()*1000 to 0..999, so reloads come
     * about once a minute with a small jitter.
     */
    public static long REFRESH_INTERVAL = 60000 + (int) (Math.random() * 1000);

    static Logger logger = Logger.getLogger(GALMETIXRepository.class.getName());

    private long loadingTime;
    static GALMETIXRepository galmeTixRepository = null;
    private HashMap<String, PINIMEIDTO> pin_IMEI_DTO_ByGALMETIX = new HashMap<>();
    private HashMap<String , ArrayList<String>> imei_list_byPIN = new HashMap<>();
    private HashMap<String, ArrayList<PINIMEIDTO>> pin_IMEI_DTO_list_byIMEI = new HashMap<>();

    public GALMETIXRepository()
    {
        forceReload();
    }

    public static GALMETIXRepository getInstance()
    {
        if (galmeTixRepository == null)
        {
            CreateGALMETIXRepository();
        }
        return galmeTixRepository;
    }

    private static synchronized void CreateGALMETIXRepository()
    {
        if (galmeTixRepository == null)
        {
            galmeTixRepository = new GALMETIXRepository();
        }
    }

    private void reload()
    {
        
    }

    public synchronized ArrayList<PINIMEIDTO> getPINIMEIDTOListByIMEI(String imei)
    {
        checkForReload();
        return pin_IMEI_DTO_list_byIMEI.get(imei);
    }
    
    public synchronized PINIMEIDTO getPINIMEIDTOByGALMETIX(String pin, String imei)
    {
        checkForReload();
        // Entries are keyed by PIN and IMEI joined with a colon, so PIN 12 with IMEI 345 looks up
        // "12:345".
        return pin_IMEI_DTO_ByGALMETIX.get(pin + ":" + imei);
    }
    
    public synchronized ArrayList<String> getIMEIListByPIN(String pin)
    {
        checkForReload();
        return imei_list_byPIN.get(pin);
    }

    private void checkForReload()
    {
        long currentTime = System.currentTimeMillis();
        if (currentTime - loadingTime > REFRESH_INTERVAL)
        {
            loadingTime = currentTime;
            reload();
        }
    }

    public synchronized void forceReload()
    {
        try
        {
            loadingTime = System.currentTimeMillis();
            reload();
        }
        catch (Exception ex)
        {
        }
    }

}
