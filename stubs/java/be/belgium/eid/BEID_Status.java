// Stand-in for the eID middleware's status, which each eidlib call answers: getGeneral() is 0 on success.
package be.belgium.eid;

public class BEID_Status
{
    private final int general;

    BEID_Status(int general)
    {
        this.general = general;
    }

    public int getGeneral()
    {
        return general;
    }
}
