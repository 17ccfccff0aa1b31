// Stand-in for the eID middleware's certificate check that eidlib's reads are given; the applet reads nothing from it.
package be.belgium.eid;

public class BEID_Certif_Check
{
}
