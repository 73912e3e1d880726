/*
 * Timing values in milliseconds, gateway ranking bounds and retransmission direction codes shared
 * by the timer threads.
 */
package timers;

public class TimerConstants {
	public static final int INVITE_TIMEOUT = 20000;
	public static final int MIN_GATEWAY_RANKING = 1;
	/**
	 * Rankings run from 1 to 5; Timer never lowers a ranking below 3 on invite-route timeouts.
	 */
	public static final int MAX_GATEWAY_RANKING = 5;
    public static final int WAIT_FOR_ROUTE=500;
    public static final int CLEARING_TIMEOUT=60000;
    /**
     * Doubling retransmission starts here and stops after LAST_TIMER_VALUE.
     */
    public static final int FIRST_TIMER_VALUE=500;
    public static final int LAST_TIMER_VALUE=4000;
    public static final int MEDIA_PORT_TIME_OUT_VALUE = 400;
    public static final int CALL_AUTHORIZATION_INTERVAL = 500;
    /**
     * Not final, so other code can change it at runtime.
     */
    public static int DTMF_TIME_OUT = 3000;
    public static int CALL_BACK_CALL_DELAYED_INVITE = 8000;
    public static final int MINUS_ONE = -1;
    public static final short RETRANSMIT_TO_ORG =2;
    public static final short RETRANSMIT_TO_TER =3; 
   public static final int IM_AND_PRESENCE_TIMEOUT=400;
   public static int RINGING_TIMEOUT = 20000; 
}
