/*
 * Defines seventeen int codes, 5001 through 5017, one per voicemail function such as counting or
 * reading unread and saved messages, checking or changing a PIN, deleting a voicemail and
 * controlling auto-delete.
 */
package voicemail;

public class VoicemailConstants {

    /**
     * Codes run consecutively from 5001 with no gaps or repeats, so each value identifies exactly
     * one function.
     */
    public static final int Function_GetUnreadMsgCount = 5001;
    public static final int Function_GetSavedMsgCount = 5002;
    public static final int Function_GetSavedMsg = 5003;
    public static final int Function_GetUnreadMsg = 5004;
    public static final int Function_GetNewlyTypedPIN = 5005;
    public static final int Function_CheckAccountStatus = 5006;
    public static final int Function_CheckPIN = 5007;
    public static final int Function_ChangePIN = 5008;
    public static final int Function_GetNextUnreadMsg = 5009;
    public static final int Function_GetPrevUnreadMsg = 5010;
    public static final int Function_DeleteVoicemail = 5011;
    public static final int Function_GetNextSavedMsg = 5012;
    public static final int Function_GetPrevSavedMsg = 5013;
    public static final int Function_DeactivateAccount = 5014;
    public static final int Function_AutoDeleteMsg = 5015;
    public static final int Function_CancelAutoDelete = 5016;
    public static final int Function_ResetCurrentVoicemailID = 5017;

}
