package com.dorbelor.lockuplibrary;

import java.util.Date;

/**
 * permiso de apertura de una cerradura, leido de un token: vale entre sus dos fechas
 */
final class AccessKey {
    private final int idPermission;
    private final String serialNumber;
    private final Date startDate;
    private final Date endDate;

    AccessKey(int idPermission, String serialNumber, Date startDate, Date endDate) {
        this.idPermission = idPermission;
        this.serialNumber = serialNumber;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The Date passed to the constructor is returned as is, so a caller that changes it changes
     * this key's validity window.
     */
    Date getStartDate() {
        return startDate;
    }

    Date getEndDate() {
        return endDate;
    }
}
