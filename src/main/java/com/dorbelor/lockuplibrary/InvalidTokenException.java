package com.dorbelor.lockuplibrary;

/**
 * un token que no se puede descifrar o leer como permiso
 */
class InvalidTokenException extends Exception {

    /**
     * No cause is kept, so the reason a token failed does not travel with the exception.
     */
    InvalidTokenException() {
        super("token de acceso no valido");
    }
}
