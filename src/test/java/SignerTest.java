/*
 * Tests the native Signer calls against the sample card: signing by certificate or by type,
 * co-signing, fetching certificates, and importing, listing and removing certificates in a store.
 * JNISign is extracted from the class path and loaded once for the class, and each test gets a
 * fresh copy of the card. Each answer is base64 PKCS#7 text, which SampleCard decodes to check the
 * content and the signer certificates.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ValriNix.LoadLibraryFromJar;
import ValriNix.Signer;

class SignerTest
{
    @BeforeAll
    static void loadJNISign() throws IOException
    {
        // Must come before loadLibrary: it puts the library file on java.library.path, where
        // loadLibrary looks.
        LoadLibraryFromJar.initLocalLibrary("JNISign", "AlsaLin/");
        System.loadLibrary("JNISign");
    }

    @BeforeEach
    void insertCard() throws IOException
    {
        SampleCard.insert();
    }

    @Test
    void signAndSign2SignTheMessageWithTheCardKeyOfTheCertificate() throws Exception
    {
        // The content is read back as ISO-8859-1, so the é passes only if it was signed as a
        // single ISO-8859-1 byte.
        String byCertificate = new String(Signer.Sign(0, "Bericht é", Signer.GetCertificate("AUTH")));
        String byType = new String(Signer.Sign2(0, "Bericht é", "AUTH"));
        for (String pkcs7 : List.of(byCertificate, byType))
        {
            assertEquals("Bericht é", SampleCard.content(pkcs7));
            assertEquals(Set.of(SampleCard.certificate("AUTH")), SampleCard.signers(pkcs7));
        }
    }

    @Test
    void signingWithoutTheCardKeyAnswersAnError()
    {
        // Bytes that are not a certificate, a type missing from the card, and input that is not
        // PKCS#7 each give error text rather than an exception.
        assertTrue(new String(Signer.Sign(0, "Bericht", new byte[] {1, 2})).contains("ERROR"));
        assertTrue(new String(Signer.Sign2(0, "Bericht", "CA")).contains("ERROR"));
        assertTrue(new String(Signer.CoSign(0, "no PKCS#7", Signer.GetCertificate("AUTH"))).contains("ERROR"));
    }

    @Test
    void coSignAddsASecondValidSignatureOverTheSameContent() throws Exception
    {
        String first = new String(Signer.Sign2(0, "Bericht", "NR"));
        // The co-signed result keeps the first signer's content and adds the AUTH signer next to
        // NR.
        String both = new String(Signer.CoSign(0, first, Signer.GetCertificate("AUTH")));
        assertEquals("Bericht", SampleCard.content(both));
        assertEquals(Set.of(SampleCard.certificate("NR"), SampleCard.certificate("AUTH")), SampleCard.signers(both));
    }

    @Test
    void getCertificateAnswersTheCardCertificateOfThatType() throws Exception
    {
        assertEquals(SampleCard.certificate("NR"), Base64.getEncoder().encodeToString(Signer.GetCertificate("NR")));
        // The card has no CA certificate, so the answer is null.
        assertNull(Signer.GetCertificate("CA"));
    }

    @Test
    void importedCardCertificatesAreListedInTheStoreUntilRemoved() throws Exception
    {
        byte[] serial = {0x53, 0x4C, 0x49};
        byte[] certificate = Signer.GetCertificate("AUTH");
        // Import and remove answer 0 on success; removing the same certificate again answers
        // nonzero because it is gone.
        assertEquals(0, Signer.ImportEidCertsFromCard("My", serial, certificate));
        assertTrue(list("My").contains(SampleCard.certificate("AUTH")));
        assertEquals(0, Signer.RemoveImportedEidCerts("My", serial, certificate));
        assertFalse(list("My").contains(SampleCard.certificate("AUTH")));
        assertNotEquals(0, Signer.RemoveImportedEidCerts("My", serial, certificate));
    }

    @Test
    void getLastErrorTellsWhyAnOpenFailed()
    {
        // Opening an unknown store answers handle 0, and GetLastError(0) names the store.
        assertEquals(0, Signer.OpenCertificateStore("Absent"));
        assertTrue(Signer.GetLastError(0).contains("Absent"));
    }

    // The certificates of a store, in base64.
    private static List<String> list(String store)
    {
        int handle = Signer.OpenCertificateStore(store);
        // A handle above 0 means the store opened; otherwise the last error becomes the failure
        // message.
        assertTrue(handle > 0, Signer.GetLastError(0));
        List<String> certificates = new ArrayList<>();
        // GetNextCertificate answers null once the store has no more certificates.
        for (byte[] next = Signer.GetNextCertificate(handle); next != null; next = Signer.GetNextCertificate(handle))
            certificates.add(Base64.getEncoder().encodeToString(next));
        assertEquals(0, Signer.CloseCertificateStore(handle));
        // Closing the same handle a second time fails, so a handle is not valid after it is
        // closed.
        assertNotEquals(0, Signer.CloseCertificateStore(handle));
        return certificates;
    }
}
