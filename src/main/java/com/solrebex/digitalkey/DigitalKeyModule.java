/*
 * Exposes a pluggable digital key provider to Weex JavaScript. initializeWithStayData reads the
 * provider name from the configuration JSON. It reuses the current provider when the name matches
 * the previous one, and otherwise builds a new instance from the class the factory returns; either
 * way it then calls initData with this module as delegate. Every other JavaScript method forwards
 * to that provider, so initialization must succeed first. Asynchronous requests store their
 * JSCallback in a field that the matching output-protocol method later invokes, and a newer
 * request replaces a stored callback that has not fired yet. Results reach JavaScript as 1, 0, -1,
 * a string or a JSON array.
 */
package com.solrebex.digitalkey;

import android.util.Log;

import com.google.gson.Gson;
import com.solrebex.digitalkey.Model.DigitalKeyEntity;
import com.solrebex.digitalkey.Providers.DigitalKeyProviderFactory;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXModuleAnno;

import java.util.ArrayList;

import org.json.JSONObject;

/*
 Módulo para Weex de acceso a las llaves digitales
 */

public class DigitalKeyModule
        extends WXModule
        implements DigitalKeyProviderOutputProtocol {

    /**
     * Null until an initialization creates one; replaced only when the provider name changes or is
     * absent.
     */
    public DigitalKeyProviderInputProtocol provider;

    public JSCallback startupCompletedCallback;
    public JSCallback registrationStepCompletedCallback;
    public JSCallback doorAccessCompletedCallback;
    public JSCallback getKeysCompletedCallback;

    /**
     * Provider name from the last configuration that had one; empty until then.
     */
    public String providerKEY = "";

    
    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void initializeWithStayData(String stayData, String configurationDetails, JSCallback cb) throws IllegalAccessException, InstantiationException {

        // Stays true unless a previous name exists and equals the new one. A first call with
        // provider A creates, a second A reuses, then B creates again, and a configuration without
        // provider always creates.
        Boolean  forcerestart=true;
        // Set before initData so the provider receives this module as its delegate.
        digitalKeyProviderOutputProtocol = this;

        try {

            try {

                JSONObject jObj = new JSONObject(configurationDetails);

                if (jObj.has("provider")){
                    // the provider is only reused when the same key is requested again
                    if (providerKEY.length()>0) {
                        if (providerKEY.equals(jObj.getString("provider"))) {
                            forcerestart = false;
                        }
                    }

                    providerKEY = jObj.getString("provider");

                }

            }catch(Exception ex){
                // Unparseable configuration reports -1 and leaves the provider and its name
                // unchanged.
                cb.invoke(-1);
                Log.d("KEY", "error key provider");
                return;
            }


            if (provider != null && forcerestart == false) {

                Log.d("KEY", "provider esta ya inicializado");
             
                // A reused provider is re-initialized with the new stay data and configuration.
                provider.initData(mWXSDKInstance.getContext(),stayData, configurationDetails, digitalKeyProviderOutputProtocol);
                cb.invoke(1);
            } else {

                Log.d("KEY", "provider no esta inicializado");

                Class<?> dynClass = DigitalKeyProviderFactory.createKeyManagerWithStayData(mWXSDKInstance.getContext(), stayData, configurationDetails);

               
                if (dynClass != null) {

                    // The class must extend DigitalKeyProviderInputProtocol and have an accessible
                    // no-argument constructor, otherwise the outer catch reports -1. If initData
                    // then throws, provider stays assigned even though -1 is reported.
                    provider = dynClass.asSubclass(DigitalKeyProviderInputProtocol.class).newInstance();

                    provider.initData(mWXSDKInstance.getContext(),stayData, configurationDetails, digitalKeyProviderOutputProtocol);

                    cb.invoke(1);
                    Log.d("KEY", "lanzando provider");
                } else {
                    Log.d("KEY", "error lanzando provider");
                    cb.invoke(-1);
                }
            }


        } catch (Exception ex) {
            cb.invoke(-1);
        }
    }
   

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void isDeviceAbleToManageKeys(JSCallback cb) {
        // The overload below returns true unconditionally, so this always reports 1.
        cb.invoke(isDeviceAbleToManageKeys() ? 1:0);
    }

    public boolean isDeviceAbleToManageKeys(){
        return true;
    }

    public void bleNeedsPermissions() {

        isDeviceAbleToManageKeys();
    }


    @Override
    public void startupCompleted() {
        // Invokes the callback saved by startProcessWithCallback, so the provider may call this
        // only after that request.
        startupCompletedCallback.invoke(1);
    }

    @Override
    public void firstStepRegistrationCompleted() {
        // Both registration steps and the failure answer the callback saved by the latest
        // setPhoneNumber, setEmail or setSMSCode call, with 1 on success and 0 on failure.
        registrationStepCompletedCallback.invoke(1);
    }

    @Override
    public void registrationCompleted() {
        registrationStepCompletedCallback.invoke(1);
    }

    @Override
    public void registrationFailed(String err) {
        registrationStepCompletedCallback.invoke(0);
    }

    @Override
    public void reloadKeysCompleted(ArrayList<DigitalKeyEntity> keys) {
        Gson gson = new Gson();
        // Gson turns the key list into a JSON array string, so success arrives as a string while
        // the failure below sends the number 0.
        String json = gson.toJson(keys);

        getKeysCompletedCallback.invoke(json);
    }

    @Override
    public void reloadKeysFailed(String err) {
        getKeysCompletedCallback.invoke(0);
    }

    @Override
    public void doorAccessGranted() {
        doorAccessCompletedCallback.invoke(1);
    }

    @Override
    public void doorAccessRejected(String err) {
        // A grant sends 1 but a rejection sends the provider's error text, so JavaScript tells
        // them apart by value type.
        doorAccessCompletedCallback.invoke(err);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void setPhoneNumber(String phoneNumber, JSCallback cb) {

        // Shares one callback field with setEmail and setSMSCode, so overlapping registration
        // requests answer only the newest callback.
        this.registrationStepCompletedCallback = cb;
        provider.setPhoneNumber(phoneNumber);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void setEmail(String email, JSCallback cb) {

        this.registrationStepCompletedCallback = cb;
        provider.setEmail(email);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void setSMSCode(String smsCode, JSCallback cb) {

        this.registrationStepCompletedCallback = cb;
        provider.setSMSCode(smsCode);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void resendSMSCode() {

        provider.resendSMSCode();
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void startProcessWithCallback(JSCallback cb) {

        startupCompletedCallback = cb;
        provider.startProcess();
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void getKeysWithCallback(JSCallback cb) {

        getKeysCompletedCallback = cb;
        provider.reloadKeys();
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void activateKeyWithIndex(int index, JSCallback cb) {
        Log.d("key", "indexKey....." + index);
        doorAccessCompletedCallback = cb;
        // The label argument is always null from here; doorAccessGranted or doorAccessRejected
        // answer the callback stored above.
        provider.activateKeyWithIndex(index,null);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void deactivateKeyWithIndex(int index, JSCallback cb) {

        doorAccessCompletedCallback = cb;
        provider.deactivateKeyWithIndex(index,null);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void isUserRegistered(JSCallback cb) {

        // Boolean provider answers are sent as 1 or 0, and base-class defaults answer 0.
        cb.invoke(provider.isUserRegistered() ? 1:0);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void needsEmailRegistration(JSCallback cb) {

        cb.invoke(provider.needsEmailRegistration() ? 1:0);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void needsSMSConfirmation(JSCallback cb) {

        cb.invoke(provider.needsSMSConfirmation() ? 1:0);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void needsMobilePhoneRegistration(JSCallback cb) {

        cb.invoke(provider.needsMobilePhoneRegistration() ? 1:0);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void hasMobilePhoneStored(JSCallback cb) {

        cb.invoke(provider.hasMobilePhoneStored() ? 1:0);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void storedMobilePhoneWithCallback(JSCallback cb) {

        // Passes the provider's string through; the base-class default is null.
        cb.invoke(provider.storedMobilePhone());
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void needsBlockButtonDesactive(JSCallback cb) {

        cb.invoke(provider.needsBlockButtonDesactive()? 1:0);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void needsPermissionLocation(JSCallback cb) {

        cb.invoke(provider.needsPermissionLocation()? 1:0);
    }

    @JSMethod
    @WXModuleAnno(runOnUIThread = true, moduleMethod = true)
    public void isBluetoothEnabled(JSCallback cb) {

        cb.invoke(provider.isBluetoothEnabled() ? 1:0);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true, runOnUIThread = true)
    public void setbluetoothAtive(JSCallback cb) {

        cb.invoke(provider.setbluetoothAtive() ? 1:0);
    }

    /**
     * Delegate handed to initData; initializeWithStayData sets it to this module.
     */
    public DigitalKeyProviderOutputProtocol digitalKeyProviderOutputProtocol;
}
