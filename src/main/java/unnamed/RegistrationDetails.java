package unnamed;

/**
 * The registration details sent to the server; LicenceManager.register reads the six fields.
 */
public class RegistrationDetails {
    public Object phoneCode;
    public Object minorVersion;
    public Object hardwareKey;
    public Object deviceId;
    public Object email;
    public Object purchaseRef;

    /**
     * Stores phone code, minor version, hardware key, device id, email and purchase reference.
     * Device class, program mode and version are sent elsewhere in the message.
     */
    public void setDetails(String phoneCode, Integer minorVersion, String hardwareKey, String deviceId, String email, String purchaseRef, String deviceClass, String programMode, String version) {
        this.phoneCode = phoneCode;
        this.minorVersion = minorVersion;
        this.hardwareKey = hardwareKey;
        this.deviceId = deviceId;
        this.email = email;
        this.purchaseRef = purchaseRef;
    }
}
