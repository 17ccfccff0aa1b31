// Stand-in for the eID middleware's Java wrapper (eidlibj): the card reader and the card are a device. The card in
// the reader is the folder named by the environment variable EID_CARD: its fields in card.properties (id.* for
// BEID_ID_Data, address.* for BEID_Address, a key for each getter), its photo in photo.jpg.
package be.belgium.eid;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class eidlib
{
    private static final int OK = 0, NO_CARD = 1, NOT_ON_CARD = 2;
    // The card read by BEID_Init, until BEID_Exit.
    private static File card;
    private static Properties fields;

    public static BEID_Status BEID_Init(String readerName, int ocsp, int crl, BEID_Long cardHandle)
    {
        String folder = System.getenv("EID_CARD");
        if (folder == null)
            return new BEID_Status(NO_CARD);
        Properties read = new Properties();
        try (Reader in = Files.newBufferedReader(new File(folder, "card.properties").toPath(), StandardCharsets.UTF_8))
        {
            read.load(in);
        }
        catch (IOException ex)
        {
            return new BEID_Status(NO_CARD);
        }
        card = new File(folder);
        fields = read;
        return new BEID_Status(OK);
    }

    public static BEID_Status BEID_Exit()
    {
        card = null;
        fields = null;
        return new BEID_Status(OK);
    }

    public static BEID_Status BEID_GetVersionInfo(BEID_VersionInfo versionInfo, int signature, BEID_Bytes signatureData)
    {
        return new BEID_Status(card == null ? NO_CARD : OK);
    }

    public static BEID_Status BEID_GetID(BEID_ID_Data idData, BEID_Certif_Check certifCheck)
    {
        return read("id.", idData);
    }

    public static BEID_Status BEID_GetAddress(BEID_Address address, BEID_Certif_Check certifCheck)
    {
        return read("address.", address);
    }

    public static BEID_Status BEID_GetPicture(BEID_Bytes picture, BEID_Certif_Check certifCheck)
    {
        if (card == null)
            return new BEID_Status(NO_CARD);
        try
        {
            picture.data = Files.readAllBytes(new File(card, "photo.jpg").toPath());
            return new BEID_Status(OK);
        }
        catch (IOException ex)
        {
            return new BEID_Status(NOT_ON_CARD);
        }
    }

    // Copies the card's fields under prefix into the record.
    private static BEID_Status read(String prefix, CardRecord record)
    {
        if (fields == null)
            return new BEID_Status(NO_CARD);
        for (String key : fields.stringPropertyNames())
            if (key.startsWith(prefix))
                record.fields.setProperty(key.substring(prefix.length()), fields.getProperty(key));
        return new BEID_Status(record.fields.isEmpty() ? NOT_ON_CARD : OK);
    }
}
