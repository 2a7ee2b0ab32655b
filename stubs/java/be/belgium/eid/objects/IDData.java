/*
 * Stand-in for be.belgium.eid.objects.IDData of the Belgian eID library, which no registry serves:
 * the identity file (3F00 DF01 4031) of the card, with the getters that the balie-app calls.
 */
package be.belgium.eid.objects;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class IDData {

    /** Month abbreviations as the card writes them, in Dutch, French and German. */
    private static final List<List<String>> MONTHS = Arrays.asList(
            List.of("JAN"), List.of("FEB", "FEV", "FÉV"), List.of("MAAR", "MARS", "MÄR", "MAR"), List.of("APR", "AVR"),
            List.of("MEI", "MAI"), List.of("JUN", "JUIN"), List.of("JUL", "JUIL"), List.of("AUG", "AOUT", "AOÛT"),
            List.of("SEP", "SEPT"), List.of("OKT", "OCT"), List.of("NOV"), List.of("DEC", "DÉC", "DEZ"));

    private final Map<Integer, String> fields;

    public IDData(Map<Integer, String> fields) {
        this.fields = fields;
    }

    public String getNationalNumber() {
        return fields.get(0x06);
    }

    public String getName() {
        return fields.get(0x07);
    }

    public String get1stFirstname() {
        String firstNames = fields.get(0x08);
        return firstNames == null ? null : firstNames.trim().split("\\s+")[0];
    }

    public String getNationality() {
        return fields.get(0x0A);
    }

    public String getBirthPlace() {
        return fields.get(0x0B);
    }

    /** The birth date as the card writes it: "01 JAN 1970", "15 MEI 1985", "15.MAI.1985". */
    public Date getBirthDate() {
        String[] parts = fields.get(0x0C).trim().toUpperCase().split("[ .]+");
        for (int month = 0; month < MONTHS.size(); month++) {
            if (MONTHS.get(month).contains(parts[1])) {
                return new GregorianCalendar(Integer.parseInt(parts[2]), month, Integer.parseInt(parts[0])).getTime();
            }
        }
        throw new IllegalArgumentException("Unknown birth date " + fields.get(0x0C));
    }

    public String getSex() {
        return fields.get(0x0D);
    }
}
