/*
 * Mutable holder pairing a PIN and IMEI with update time and id.
 */
package galmeTix;

public class PINIMEIDTO
{

    public  String m_pinNO;
    public  String m_imeiNO;
    public  long m_lastUpdateTime;
    public long id;
    
    public PINIMEIDTO()
    {
        
    }
    
}
