// Stand-in for the eID middleware's byte buffer, filled by eidlib (the photo by BEID_GetPicture).
package be.belgium.eid;

public class BEID_Bytes
{
    byte[] data = new byte[0];

    public byte[] getData()
    {
        return data;
    }
}
