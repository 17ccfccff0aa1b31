// Stand-in for the eID middleware's identity record, filled by eidlib.BEID_GetID from the card's id.* fields.
package be.belgium.eid;

/**
 * Each getter returns the id.* card field of that name that eidlib.BEID_GetID copied, or an empty
 * string.
 */
public class BEID_ID_Data extends CardRecord
{
    public String getCardNumber() { return field("CardNumber"); }
    public String getChipNumber() { return field("ChipNumber"); }
    public String getValidityDateBegin() { return field("ValidityDateBegin"); }
    public String getValidityDateEnd() { return field("ValidityDateEnd"); }
    public String getMunicipality() { return field("Municipality"); }
    public String getNationalNumber() { return field("NationalNumber"); }
    public String getName() { return field("Name"); }
    public String getFirstName1() { return field("FirstName1"); }
    public String getFirstName2() { return field("FirstName2"); }
    public String getNationality() { return field("Nationality"); }
    public String getBirthLocation() { return field("BirthLocation"); }
    public String getBirthDate() { return field("BirthDate"); }
    public String getSex() { return field("Sex"); }
    public String getNobleCondition() { return field("NobleCondition"); }
}
