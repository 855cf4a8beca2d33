package es.obnotix.stayWeex.appframework.sr.config;

import android.annotation.TargetApi;

/**
 * Clase global de configuración del framework
 */
@TargetApi(17)
public class Clase_Configuracion {
	
	/**
	 * Indica si se puede usar un UUID aleatorio al crear el DeviceUUIDApp interno
	 */
	public static boolean isAleatorioDeviceUUidApp;


}
