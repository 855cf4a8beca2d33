/*
 * Callbacks a provider uses to report asynchronous outcomes; DigitalKeyModule answers each by
 * invoking the JavaScript callback stored by the matching request.
 */
package com.solrebex.digitalkey;

import com.solrebex.digitalkey.Model.DigitalKeyEntity;

import java.util.ArrayList;

public interface DigitalKeyProviderOutputProtocol {

    void startupCompleted();
    void firstStepRegistrationCompleted();
    void registrationCompleted();
    void registrationFailed(String error);
    void reloadKeysCompleted(ArrayList<DigitalKeyEntity> digitalKeys);
    void reloadKeysFailed(String error);
    void doorAccessGranted();
    void doorAccessRejected(String error);

}
