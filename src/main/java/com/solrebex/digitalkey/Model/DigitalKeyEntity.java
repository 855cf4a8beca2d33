package com.solrebex.digitalkey.Model;

/**
 * One key of the stay: the lock it opens and the establishment it belongs to. Gson turns the
 * list of keys into the JSON that the page gets.
 */
public class DigitalKeyEntity {

    /**
     * The field names become the JSON keys the page reads, so renaming a field changes the page's
     * data.
     */
    public String serialNumber;
    public String selectedEstablishment;

    public DigitalKeyEntity(String serialNumber, String selectedEstablishment) {
        this.serialNumber = serialNumber;
        this.selectedEstablishment = selectedEstablishment;
    }
}
