package es.obnotix.stayWeex.appframework.sr.push;

/**
 * Listener for push notifications that Gestion_Push keeps (setListenerPush).
 */
public interface Interface_Push {
}
