package unnamed;

/**
 * Adds no behaviour; every entry goes straight to RegistrationDetails.
 */
public final class DefaultFormHandler extends RegistrationDetails {
    @Override // unnamed.RegistrationDetails
    public final void setDetails(String phoneCode, Integer minorVersion, String hardwareKey, String deviceId, String email, String purchaseRef, String deviceClass, String programMode, String version) {
        super.setDetails(phoneCode, minorVersion, hardwareKey, deviceId, email, purchaseRef, deviceClass, programMode, version);
    }
}
