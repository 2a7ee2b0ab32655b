/*
 * Stand-in for be.belgium.eid.objects.IDAddress of the Belgian eID library, which no registry serves:
 * the address file (3F00 DF01 4033) of the card, with the getters that the balie-app calls.
 */
package be.belgium.eid.objects;

import java.util.Map;

public class IDAddress {

    private final Map<Integer, String> fields;

    public IDAddress(Map<Integer, String> fields) {
        this.fields = fields;
    }

    public String getStreet() {
        return fields.get(0x01);
    }

    public String getZipCode() {
        return fields.get(0x02);
    }

    public String getMunicipality() {
        return fields.get(0x03);
    }
}
