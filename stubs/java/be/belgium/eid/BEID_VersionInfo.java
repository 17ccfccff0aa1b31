// Stand-in for the eID middleware's version record of the card, which eidlib.BEID_GetVersionInfo is given; the applet reads nothing from it.
package be.belgium.eid;

public class BEID_VersionInfo
{
}
