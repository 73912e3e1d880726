/*
 * Contract for sending a push message of a given type to a user's push URL, plus shared byte codes
 * for message types and platform name strings.
 */
package presence;

public abstract interface PushNotification
{
  public static final byte TYPE_CALL = 0;
  public static final byte TYPE_MESSAGE = 1;
  public static final byte TYPE_NOTIFICATION = 3;
  public static final byte TYPE_NOTIFICATION_OTP = 4;
  public static final byte TYPE_NOTIFICATION_VIDEO_CONF = 5;
  public static final byte TYPE_GROUP_EVENT_CHANGE = 6;
  public static final byte TYPE_MISSED_CALL_NOTIFICATION = 7;
  public static final byte EXIT_DIALER = 100;
  public static final String WINDOWS = "Windows";
  public static final String IOS = "IOS";
  public static final String ANDROID = "Android";
  public static final String HUEWAI = "Huewai";
  public static final String BLACKBERRY = "Black Berry";

  /**
   * The type is one of the byte codes above; the URL is the user's registered push endpoint.
   */
  public abstract boolean sendMessage(byte type, String userName, String pushURL, String title, String message);
}
