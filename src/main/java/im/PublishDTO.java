/*
 * One user's published presence, with a per-device list; the notify worker treats a null object or
 * an empty list as the user not publishing.
 */
package im;

import java.util.ArrayList;

public class PublishDTO {

    public static final byte STATUS_OPEN = 1;
    public static final byte STATUS_CLOSED = 2;
    
    public static final byte SUBSCRIPTION_STATUS_ACTIVE = 0;
    public static final byte SUBSCRIPTION_STATUS_PENDING = 1;
    public static final byte SUBSCRIPTION_STATUS_TIMEOUT = 2;
    
    public String username;
    public String note;
    public int basicStatus;//STATUS_OPEN means OPEN other wise CLOSED

    public int imStatus;

    public String location;
    public String callID;
    public boolean sendNonDeliveredMessage = true;
    public ArrayList<UniqueDeviceDTO> detailByImeiList;

    public PublishDTO(){
        // New instances start open, with an empty, non-null device list.
        basicStatus = STATUS_OPEN;
        
        detailByImeiList = new ArrayList<UniqueDeviceDTO>();
    }

}
