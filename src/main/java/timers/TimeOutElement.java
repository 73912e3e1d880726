/*
 * Timer entry that ties a dialog, the proxy state it was scheduled in, its route, a private copy
 * of the packet to resend and a deadline together. Timer threads call requiresRetransmit,
 * isRouteValid and routeResponsed to decide whether the entry still matters, because the dialog
 * may have advanced or moved to another route since scheduling. These checks rely on the
 * declaration order of ProxyState.
 */
package timers;

import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Logger;

import state.Dialog;
import state.Dialog.ProxyState;

public class TimeOutElement {
    public Dialog m_Dialog;
    public DatagramPacket m_Packet;
    public ProxyState m_State;
    public long m_TimeOut;
    public TimeOutType m_TimeOutType;
    
    
    byte m_RouteID;
    short m_retransmitDirection;
    DatagramSocket m_senderSocket;
    public long lastPushSendTime;
    public int pushCount;
    public enum TimeOutType{
        PROCESSING_TIMEOUT,
        RETRANSMISSION_TIMEOUT,
		INVITE_ROUTE_TIMEOUT,
		DTMF_TIMEOUT,
		CALLBACK_CALL_TIMEOUT,
		RINGING_TIME_OUT
    }
    static Logger logger = Logger.getLogger(TimeOutElement.class);
    public TimeOutElement(Dialog p_Dialoag,DatagramPacket p_Packet,ProxyState p_State,TimeOutType p_timeOutType,long p_TimeOut,byte p_RouteID,short p_retransmitDirection, DatagramSocket p_senderSocket){
        m_Dialog = p_Dialoag;
        if (p_Packet == null){
            m_Packet = null;
        }else{
            // The bytes are copied, so the caller may reuse its packet buffer after scheduling.
            m_Packet = new DatagramPacket(new byte[p_Packet.getLength()],p_Packet.getLength(),p_Packet.getAddress(),p_Packet.getPort());
            System.arraycopy(p_Packet.getData(),p_Packet.getOffset(),m_Packet.getData(),0,p_Packet.getLength());
        }
        m_State = p_State;
        m_TimeOut = p_TimeOut;
        m_TimeOutType = p_timeOutType;
        m_RouteID = p_RouteID;
        m_retransmitDirection = p_retransmitDirection;
        m_senderSocket = p_senderSocket;
        lastPushSendTime = System.currentTimeMillis();
    }
    /**
     * Depends on the scheduled state. IVR_PROGRESS_SENT resends until the dialog reaches
     * INVITE_OK_RECEIVED, and CANCEL_SENT until the cancel is answered. INVITE_SENT resends only
     * while the dialog is not past that state and the route is unchanged, and BUSY_SENT while the
     * dialog is not past that state. Any other state resends only while the dialog's state is
     * unchanged.
     */
    public boolean requiresRetransmit(){
    	 if (m_State.compareTo(ProxyState.IVR_PROGRESS_SENT) == 0){
        	 logger.debug("current state is:"+m_Dialog.m_CurState+" and call to registerd user:"+m_Dialog.m_callToRegisterdUser);
        	 return ProxyState.INVITE_OK_RECEIVED.compareTo(m_Dialog.m_CurState) > 0;	
        }else if (m_State.compareTo(ProxyState.CANCEL_SENT) == 0){
            return !cancelResponsed();
        }else if (m_State.compareTo(ProxyState.BUSY_SENT) == 0){
             return m_State.compareTo(m_Dialog.m_CurState) >= 0;
        }else if (m_State.compareTo(ProxyState.INVITE_SENT) == 0){
            if (!(m_State.compareTo(m_Dialog.m_CurState) >= 0 && isRouteValid())){
                return false;
            }else{ 
                return true;
            }
        }else{
            return m_State.compareTo(m_Dialog.m_CurState) == 0;
        }
    }
    public boolean routeResponsed(){
        // True once the dialog has advanced beyond the state this entry was scheduled in.
        return m_Dialog.m_CurState.compareTo(m_State) > 0;
    }
    public boolean isRouteValid(){
        // False after the dialog moves to another route, which makes timers left from the old
        // route do nothing.
        if (m_Dialog.m_CurrentRoute == m_RouteID) return true;
        else return false;
    }
    public void retransmit(){
        iTelSwitchApplication.sendSignalMessage(m_senderSocket,m_Packet,m_Dialog.acctSessionID,m_retransmitDirection);
    }
    public long getTimeOut(){
        return m_TimeOut;
    }
    public void setTimeOut(long p_TimeOut){
        m_TimeOut = p_TimeOut;
    }
    public boolean cancelResponsed(){
        if (m_Dialog.m_CurState.compareTo(ProxyState.CANCEL_OK_RECEIVED) < 0) return false;
        else return true;
    }
}
