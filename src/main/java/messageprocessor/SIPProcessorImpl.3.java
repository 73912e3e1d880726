package messageprocessor;
import billing.RouteInfoDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;
import sipmessageparser.SIPDTO;

import state.Dialog;

import util.ByteArray;
import util.MessageUtil;
import util.logger.PacketLoggerDTO;

public class SIPProcessorImpl extends SIPProcessor{

    private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);
    public SIPDTO m_SipDTO;

    private DatagramPacket packet;

    private byte [] sdpBuffer;

    private byte [] mediaProxyMessageBuffer;

    // Swaps the terminating-leg state of two dialogs and re-registers both under their new call IDs
    private void exchangeCallLeg(Dialog a_Dialog,Dialog a_OtherDialog)
    {

        ByteArray CallID = a_Dialog.m_TerCallID;
        a_Dialog.m_TerCallID=a_OtherDialog.m_TerCallID;
        a_OtherDialog.m_TerCallID = CallID;        

        byte[] m_TerBranch = a_Dialog.m_TerBranch;
        a_Dialog.m_TerBranch=a_OtherDialog.m_TerBranch;
        a_OtherDialog.m_TerBranch = m_TerBranch;        

        byte[] m_TerToUserName  =  a_Dialog.m_TerToUserName;
        a_Dialog.m_TerToUserName = a_OtherDialog.m_TerToUserName; 
        a_OtherDialog.m_TerToUserName = m_TerToUserName; 

        byte[] m_TerFromUserName = a_Dialog.m_TerFromUserName;
        a_Dialog.m_TerFromUserName = a_OtherDialog.m_TerFromUserName; 
        a_OtherDialog.m_TerFromUserName = m_TerFromUserName; 

        byte[] m_TerFromTag = a_Dialog.m_TerFromTag;
        a_Dialog.m_TerFromTag = a_OtherDialog.m_TerFromTag; 
        a_OtherDialog.m_TerFromTag = m_TerFromTag;

        byte[] m_TerToTag = a_Dialog.m_TerToTag;
        a_Dialog.m_TerToTag = a_OtherDialog.m_TerToTag;
        a_OtherDialog.m_TerToTag = m_TerToTag;

        byte[] m_TerCSeq = a_Dialog.m_TerCSeq;
        a_Dialog.m_TerCSeq = a_OtherDialog.m_TerCSeq;
        a_OtherDialog.m_TerCSeq =m_TerCSeq;

        byte m_CurrentRoute =a_Dialog.m_CurrentRoute;
        a_Dialog.m_CurrentRoute = a_OtherDialog.m_CurrentRoute;
        a_OtherDialog.m_CurrentRoute = m_CurrentRoute;

        byte[] terminatingSenderIP = a_Dialog.terminatingSenderIP;
        a_Dialog.terminatingSenderIP = a_OtherDialog.terminatingSenderIP;
        a_OtherDialog.terminatingSenderIP = terminatingSenderIP;

        byte[] terminatingSenderPort = a_Dialog.terminatingSenderPort;
        a_Dialog.terminatingSenderPort = a_OtherDialog.terminatingSenderPort;
        a_OtherDialog.terminatingSenderPort = terminatingSenderPort;

        String terminatingSenderIpStr = a_Dialog.terminatingSenderIpStr;
        a_Dialog.terminatingSenderIpStr = a_OtherDialog.terminatingSenderIpStr;
        a_OtherDialog.terminatingSenderIpStr = terminatingSenderIpStr;

        int terminatingSenderPortInt = a_Dialog.terminatingSenderPortInt;
        a_Dialog.terminatingSenderPortInt = a_OtherDialog.terminatingSenderPortInt;
        a_OtherDialog.terminatingSenderPortInt = terminatingSenderPortInt;

        ByteArray m_RoutesHeader = a_Dialog.m_RoutesHeader;
        a_Dialog.m_RoutesHeader = a_OtherDialog.m_RoutesHeader;
        a_OtherDialog.m_RoutesHeader = m_RoutesHeader;

        ByteArray m_terRequestURI = a_Dialog.m_terRequestURI;
        a_Dialog.m_terRequestURI = a_OtherDialog.m_terRequestURI;
        a_OtherDialog.m_terRequestURI = m_terRequestURI;


        // The call IDs have been exchanged, so each put overwrites the entry that held the other
        // dialog. This keeps the terminating table consistent with the swapped fields.
        QueueManager.m_TerTable.put(a_Dialog.m_TerCallID,a_Dialog);
        QueueManager.m_TerTable.put(a_OtherDialog.m_TerCallID,a_OtherDialog);
    }


    public void  endAllActiveCall(){
        try{
            // Keys are gathered first and BYEs are sent in a second pass, so that ending a call
            // does not change the map during this iteration.
            Set<ByteArray> set = QueueManager.m_ActiveCall.keySet();
            ArrayList<ByteArray> removableKey = new ArrayList<ByteArray>();
            Iterator<ByteArray> itr = set.iterator();
            while (itr.hasNext()) {

                ByteArray key = itr.next();

                Dialog dialog = QueueManager.m_ActiveCall.get(key);

                if (dialog != null) {
                    removableKey.add(key);
                } else {
                    // This branch only logs the call found in the originating table. It removes
                    // nothing and sends nothing.
                    dialog = QueueManager.m_OrgTable.get(key);

                    if (dialog != null && dialog.m_accountingStop != true) {
                        logger.debug("removing on progressing call from running calls for session id:"+dialog.acctSessionID);

                    }
                }
            }
            for(int i=0;i<removableKey.size();i++){
                // Each dialog is looked up again by key and ended with cause code 707.
                sendBYEtoBothEnd(QueueManager.m_ActiveCall.get(removableKey.get(i)),707,packet,mediaProxyMessageBuffer);
            }


        }
        catch(Exception e)
        {
            logger.fatal("Error while ending all Active Call",e);
        }
    }


    void clearOrgMap() {

        try {

            ConcurrentHashMap<ByteArray, Dialog> orgTable = QueueManager.m_OrgTable;
            Iterator<ByteArray> it = orgTable.keySet().iterator();
            long currentTime = System.currentTimeMillis();
            ArrayList<ByteArray> removableKey = new ArrayList<ByteArray>();
            while (it.hasNext()) {
                ByteArray key = it.next();

                Dialog dialog = orgTable.get(key);
                // A dialog is cleared only when its clearing deadline has passed and its state
                // still equals the state recorded with that deadline. A dialog that moved on since
                // the deadline was set is kept.
                if (currentTime > dialog.orgClearingTime && dialog.m_CurState.compareTo(dialog.orgClearingState)==0) {

                    // Dialogs for calls to registered users are also dropped from the per-number
                    // push list. The list entry itself is removed once it becomes empty, so no
                    // empty lists are kept.
                    if(dialog.m_callToRegisterdUser){
                        ArrayList<Dialog> list = QueueManager.pushNotificationCallListByUser.get(dialog.m_orgDialedNumber);
                        if(list!=null){
                            logger.debug("clearning from push call list for session id:"+dialog.acctSessionID);
                            list.remove(dialog);
                            if(list.size()==0){
                                QueueManager.pushNotificationCallListByUser.remove(dialog.m_orgDialedNumber);
                            }
                        }
                    }
                    // Calls at or past TRYING_RECEIVED but before INVITE_OK_RECEIVED, with
                    // accounting not yet stopped, get a BYE with code 710 and stay in the table.
                    // All other expired dialogs are queued for removal.
                    if(dialog.m_CurState.compareTo(Dialog.ProxyState.TRYING_RECEIVED)>=0 && dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED)<0 && !dialog.m_accountingStop ){
                        logger.debug("sending bye to both as no connect found for 60 sec for session id:"+dialog.acctSessionID);
                        sendBYEtoBothEnd(dialog,710,packet,mediaProxyMessageBuffer);
                    }else{
                        removableKey.add(key);
                    }
                } else if((currentTime-dialog.orgClearingTime>60000) && (dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_SENT)<0 || dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_RECEIVED)>0)){
                    logger.debug("session id:"+dialog.acctSessionID+" in state:"+dialog.m_CurState+" for  min:"+(currentTime-dialog.orgClearingTime)/60000);

                }
            }
            // Removal happens after the scan so that the key iterator is not disturbed by the
            // removals.
            for(int i=0;i<removableKey.size();i++){
                orgTable.remove(removableKey.get(i));
            }

        } catch (Exception ex) {
            logger.fatal("Exception in clearing orgMap", ex);
        }
    }

    void clearTerMap() {
        try {
            ConcurrentHashMap<ByteArray, Dialog> terTable = QueueManager.m_TerTable;
            Iterator<ByteArray> it = terTable.keySet().iterator();
            long currentTime = System.currentTimeMillis();
            ArrayList<ByteArray> removableKey = new ArrayList<ByteArray>();
            while (it.hasNext()) {

                ByteArray key = it.next();

                Dialog dialog = terTable.get(key);

                // A terminating entry is removed only when its state still matches the recorded
                // clearing state and the clearing time has passed.
                if (dialog.m_CurState.compareTo(dialog.terClearingState)==0 && currentTime > dialog.terClearingTime) {
                    removableKey.add(key);
                }else if((currentTime-dialog.orgClearingTime>60000) && (dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_SENT)<0 ||  dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_RECEIVED)>0)){
                    logger.debug("session id:"+dialog.acctSessionID+" in state:"+dialog.m_CurState+" for  min:"+(currentTime-dialog.orgClearingTime)/60000);

                }
            }

            for(int i=0;i<removableKey.size();i++){

                terTable.remove(removableKey.get(i));

            }
        } catch (Exception ex) {
            logger.fatal("Exception in clearing terMap", ex);
        }
    }

    void clearUnorderedMessageMap() {
        try {
            ArrayList<ByteArray> removableKey = new ArrayList<ByteArray>();
            Iterator<ByteArray> it = QueueManager.unorderedMessageKeys.keySet().iterator();
            long currentTime = System.currentTimeMillis();
            while (it.hasNext()) {

                ByteArray key = it.next();
                Long msgReceivedTime = QueueManager.unorderedMessageKeys.get(key);
                // Unordered-message keys are kept for under 50 ms. For example, a key received at
                // time 1000 is dropped by any sweep at time 1050 or later.
                if (currentTime - msgReceivedTime >= 50) {

                    removableKey.add(key);
                }
            }


            for(int i=0;i<removableKey.size();i++){

                QueueManager.unorderedMessageKeys.remove(removableKey.get(i));

            }

        } catch (Exception ex) {
            logger.fatal("Exception in clearing unordermessage key map", ex);
        }
    }

    @Override
    public void processMOVEDTEMPORARILY()
    {
        ByteArray keyCallID = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderCallId.m_StartIndex, m_SipDTO.m_HeaderCallId.m_Length);
        Dialog dialog = QueueManager.m_TerTable.get(keyCallID);		

        if(dialog !=null)
        {
            if(ConfigurationConstants.debug){
                logIncommingMessages(dialog,(short)1);
            }

            // The ACK is sent before the abort check, so the redirect response is acknowledged
            // even when the gateway leg was aborted.
            sendACKMessage(dialog);
            if(dialog.m_GateWayAborted)
            {
                return;
            }

            // The previous state is kept because the reroute decision below depends on it, not on
            // the transition state.
            Dialog.ProxyState oldState = dialog.m_CurState;
            dialog.m_CurState = Dialog.ProxyState.GATEWAY_TRANSITION_STATE;
            // The clearing times are refreshed after the state change, because the sweeps compare
            // the current state with the recorded clearing state.
            dialog.updateOrgClearingTimeState();
            dialog.updateTerClearingTimeState();
            // Rerouting happens only if the call had not reached CANCEL_RECEIVED or a later state.
            if(oldState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED)<0){
                logger.debug("Accounting Request from moved for "+dialog.m_TerCallID);	
                RouteInfoDTO routeInfo = getRouteFromContact(m_SipDTO);
                // The route built from the Contact header is inserted right after the current
                // route, so it is the next route tried. The 709 code is passed on for this
                // reroute.
                dialog.m_Routes.add(dialog.m_CurrentRoute + 1, routeInfo);
                processToNextRoute(dialog, packet, sdpBuffer, 709);
            }
        }
        else
        {
            sendDialogDoesnotExists();
        }
    }

    public synchronized void logIncommingMessages(Dialog p_Dialog,short direction){
        PacketLoggerDTO pdto = new PacketLoggerDTO();
        pdto.m_callId=p_Dialog.acctSessionID;
        // The whole received buffer is copied, so later reuse of the SIP data does not change the
        // logged content.
        pdto.m_content = MessageUtil.copy(m_SipDTO.m_data, 0, m_SipDTO.m_data.length);

        pdto.m_direction=direction;
        if(p_Dialog.m_SipDTO.messageReceiver!=null)
        {
            try
            {
                pdto.m_remoteIP = p_Dialog.m_SipDTO.messageReceiver.socket.getInetAddress().getHostAddress();
                pdto.m_remotePort = p_Dialog.m_SipDTO.messageReceiver.socket.getPort();
            }catch(Exception exception)
            {                }
        }else
        {
            pdto.m_remoteIP = m_SipDTO.m_IpAddress.getHostAddress();
            pdto.m_remotePort = m_SipDTO.m_PortNo;
        }
        pdto.m_timeStamp = System.currentTimeMillis();

        // Direction 0 logs the switch's originating bind address and port. Any other direction
        // logs the dialog's terminating sender address and port.
        if(direction==0)
        {
            pdto.m_switchPort=iTelSwitchApplication.orgPort;
            pdto.m_switchIP=ConfigurationConstants.orgBindIPStr;
        }else
        {
            pdto.m_switchPort=p_Dialog.terminatingSenderPortInt;
            pdto.m_switchIP=p_Dialog.terminatingSenderIpStr;
        }
        QueueManager.m_packetQueue.offer(pdto);

    }

}
