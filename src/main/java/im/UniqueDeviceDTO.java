/*
 * Per-device record that pairs an imei and channel with a publish expiry, key material, and
 * account and device ids.
 */
package im;

import io.netty.channel.ChannelHandlerContext;

public class UniqueDeviceDTO {
    public String imei;
    public ChannelHandlerContext ctx;
    public long publishExpirationTime;
    public String identityKey;
    
    public String signatureKey;
    public String signedPreKey;
    public long accountID;
    public long deviceID;
}
