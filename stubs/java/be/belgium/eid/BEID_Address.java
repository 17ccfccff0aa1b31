// Stand-in for the eID middleware's address record, filled by eidlib.BEID_GetAddress from the card's address.* fields.
package be.belgium.eid;

public class BEID_Address extends CardRecord
{
    public String getStreet() { return field("Street"); }
    public String getStreetNumber() { return field("StreetNumber"); }
    public String getZip() { return field("Zip"); }
    public String getMunicipality() { return field("Municipality"); }
}
