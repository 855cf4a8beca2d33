/*
 * Base class for key providers, with do-nothing defaults: a subclass overrides only what it
 * supports, and every query it leaves alone answers false or null. DigitalKeyModule creates
 * subclasses by reflection through a no-argument constructor.
 */
package com.solrebex.digitalkey;

import android.content.Context;

public abstract class DigitalKeyProviderInputProtocol {
   
    /**
     * Receives the module's stay data string as digitalKeyResID, the configuration JSON, and the
     * delegate for later results.
     */
    public void initData(Context ctx,String digitalKeyResID, String json, DigitalKeyProviderOutputProtocol delegate) {}
    public boolean needsEmailRegistration() { return false; }
    public boolean needsPermissionLocation(){ return false; }
    public boolean needsSMSConfirmation() { return false; }
    public boolean needsMobilePhoneRegistration() { return false; }
    public boolean hasMobilePhoneStored() { return false; }
    public boolean needsBlockButtonDesactive() { return false; }
    public String storedMobilePhone() { return null; }
    public boolean isUserRegistered() { return false; }
    public boolean isBluetoothEnabled() { return false; }
    public boolean setbluetoothAtive() { return false; }

    public void setEmail(String email) {}
    public void setPhoneNumber(String phone) {}
    public void setSMSCode(String code) {}
    public void resendSMSCode() {}

    public void startProcess() {}
    public void reloadKeys() {}
    public void activateKeyWithIndex(int index, String label) {}
    public void deactivateKeyWithIndex(int index, String label) {}

}
