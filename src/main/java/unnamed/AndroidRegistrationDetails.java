package unnamed;

/**
 * The registration details that AndroidPlatform hands out. It adds no behaviour; every entry goes
 * straight to RegistrationDetails.
 */
public final class AndroidRegistrationDetails extends RegistrationDetails {
    @Override // unnamed.RegistrationDetails
    public final void setDetails(String phoneCode, Integer minorVersion, String hardwareKey, String deviceId, String email, String purchaseRef, String deviceClass, String programMode, String version) {
        super.setDetails(phoneCode, minorVersion, hardwareKey, deviceId, email, purchaseRef, deviceClass, programMode, version);
    }
}
