// Stand-in for the eID middleware's card handle that eidlib.BEID_Init is given; the applet reads nothing from it.
package be.belgium.eid;

public class BEID_Long
{
}
