/*
 * Cached end-to-end key record for one account device, mirroring one userDevices row.
 */
package im.e2e;

public class E2EInfoDTO {
    public long accountID;
    public String imei;
    public String identityKey;
    
    public String signatureKey;
    public String signedPreKey;
    
    public int availableOtpkCount;
    public long deviceID;
    
    public long lastSeen;
}
