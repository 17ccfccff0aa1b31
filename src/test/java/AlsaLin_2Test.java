/*
 * Drives the AlsaLin_2 applet through AppletHost against the sample card, which SampleCard copies
 * into the reader folder before each test. It checks the applet's labels, status bar, getters, XML
 * and signed envelope. Each test starts its own applet window and keeps it in the shared field,
 * which the after-each step disposes. Tests that start a second applet close the first window
 * themselves before replacing the field. The helpers reach into the applet's components by
 * position, so a change to the layout's order breaks them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Label;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import AlsaLin.AlsaLin_2;

class AlsaLin_2Test
{
    /**
     * Each test must set this before it ends, because closeWindow finds the window to dispose
     * through it.
     */
    private AlsaLin_2 applet;

    @BeforeEach
    void insertCard() throws IOException
    {
        // Every test starts from the full sample card; a test that needs a file missing or a
        // different card re-inserts over it.
        SampleCard.insert();
    }

    @AfterEach
    void closeWindow()
    {
        // Disposes only the window of the applet held in the field, so a test that starts a second
        // applet must call this first.
        SwingUtilities.getWindowAncestor(applet).dispose();
    }

    @Test
    void startLabelsThePanelInTheLanguageOfUseLanguageAndInDutchWithout()
    {
        applet = AppletHost.start(Map.of("UseLanguage", "fr"));
        assertTrue(labels(applet).containsAll(List.of("Identité", "Nom", "Numéro national", "Adresse", "Valide du")));
        // The French window is closed here because the after-each step only disposes the applet
        // the field holds at the end.
        closeWindow();
        // Without UseLanguage the labels come out in Dutch.
        applet = AppletHost.start(Map.of());
        assertTrue(labels(applet).containsAll(List.of("Identiteitsgegevens", "Naam", "Rijksregister nummer")));
    }

    @Test
    void languageSelectorRelabelsThePanelAndTheStatusMessages() throws Exception
    {
        applet = AppletHost.start(Map.of("UseLanguage", "fr"));
        // The selection is made on the event dispatch thread and waited for, so the relabelling is
        // done before the labels are read.
        SwingUtilities.invokeAndWait(() -> languageSelector().setSelectedItem("English"));
        assertTrue(labels(applet).containsAll(List.of("Identity", "National number", "Card Info")));
        applet.ReadIDOnly();
        // Newest first, so the read's order is reversed: connect, read, done, disconnect, now in
        // English after the switch.
        assertEquals(List.of("Deconnection from the card", "Reading identity... done.", "Reading identity",
                "Connecting to the card"), statusBar());
        SwingUtilities.invokeAndWait(() -> languageSelector().setSelectedItem("Deutsch"));
        assertTrue(labels(applet).containsAll(List.of("Identität", "Geschlecht")));
    }

    @Test
    void readAllFillsThePanelFromTheCardAndTellsItsProgress()
    {
        applet = AppletHost.start(Map.of());
        applet.ReadAll();
        // Three reads, each with a start and a done message, between connect and disconnect give
        // these eight entries.
        assertEquals(List.of("Connectie met de kaart verbreken", "Uitlezen foto... gedaan.", "Uitlezen foto...",
                "Uitlezen adres... gedaan.", "Uitlezen adres...", "Uitlezen identiteit... gedaan.",
                "Uitlezen identiteit...", "Connecteren naar de kaart"), statusBar());
        assertEquals("Peeters", applet.idName());
        assertEquals("Kerkstraat 12", applet.idStreet());
        assertNotNull(photo().getIcon());
    }

    @Test
    void readWithoutPhotoAndReadIDOnlyLeaveOutWhatTheyDoNotRead()
    {
        applet = AppletHost.start(Map.of());
        applet.ReadAll();
        // Each read clears what it does not read: this one drops the photo but keeps the address,
        // and ReadIDOnly then empties the street too.
        applet.ReadWithoutPhoto();
        assertEquals("Kerkstraat 12", applet.idStreet());
        assertNull(photo().getIcon());
        applet.ReadIDOnly();
        assertEquals("Peeters", applet.idName());
        assertEquals("", applet.idStreet());
    }

    @Test
    void withoutACardTheStatusBarShowsTheConnectionErrorAndTheFieldsStayEmpty() throws IOException
    {
        applet = AppletHost.start(Map.of());
        applet.ReadAll();
        // Taking the card out after a good read shows that a failed read also clears the fields of
        // the read before.
        SampleCard.remove();
        applet.ReadAll();
        // Index 1 is the second-newest message.
        assertEquals("Fout bij connecteren naar de kaart", statusBar().get(1));
        assertEquals("", applet.idName());
        assertEquals("", applet.idStreet());
        assertNull(photo().getIcon());
    }

    @Test
    void theGettersAnswerTheCardDataForThePage() throws Exception
    {
        applet = AppletHost.start(Map.of());
        // Goes through AppletHost.call as the page's script would, so a getter answers "name:
        // value".
        AppletHost.call(applet, "ReadAll");
        assertEquals("idName: Peeters", AppletHost.call(applet, "idName"));
        // idName and idLastName both give the family name, and idSurname1 and idGivenName1 both
        // give the given names.
        assertEquals(List.of("534C494E336600296CFF2491AA090425", "85071512397", "Peeters", "Jan Karel", "Peeters",
                "Jan Karel", "Kerkstraat 12", "9000", "Gent", "15-07-1985", "Liège", "591234567890", "01-03-2021",
                "01-03-2031", "Belg", "M"), List.of(applet.idChipNumber(), applet.idNN(), applet.idName(),
                applet.idSurname1(), applet.idLastName(), applet.idGivenName1(), applet.idStreet(),
                applet.idPostCode(), applet.idMunicipality(), applet.idBirthDate(), applet.idBirthPlace(),
                applet.idNumber(), applet.idValidFrom(), applet.idValidTo(), applet.idNationality(),
                applet.idGender()));
    }

    @Test
    void idXmlHoldsTheCardDataAndThePhotoInBase64() throws IOException
    {
        applet = AppletHost.start(Map.of());
        applet.ReadAll();
        // The expected photo is the base64 of the same photo.jpg that insert copied into the
        // reader.
        String photo = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/card/photo.jpg")));
        String xml = applet.idXml();
        assertTrue(xml.startsWith("<?xml version='1.0' encoding='ISO-8859-1' ?><IdCardData><IdChipNumber>534C494E336600296CFF2491AA090425</IdChipNumber>"));
        // "Liège" checks that a non-ASCII character survives in the ISO-8859-1 XML.
        assertTrue(xml.contains("<IdBirthPlace>Liège</IdBirthPlace>"));
        assertTrue(xml.endsWith("<IdPhoto>" + photo + "</IdPhoto></IdCardData>"));
    }

    @Test
    void signAnswersTheCardDataWithExtraSignedByTheNRCertificateInItsEnvelope() throws Exception
    {
        applet = AppletHost.start(Map.of());
        applet.ReadAll();
        String envelope = applet.Sign("<Extra>42</Extra>");
        // The envelope's fixed text before the base64 PKCS#7, compared literally, double spaces
        // included.
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CEVI-ENV xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "  <SignedData FileName=\"AanvraagRekening.xml\" FileType=\".xml\"/>"
                + "  <SignatureValue Protocol=\"PKCS #7\" ComponentVersion=\"1.5\" Generator=\"CeviEikApplet\">";
        String tail = "</SignatureValue></CEVI-ENV>";
        assertTrue(envelope.startsWith(head) && envelope.endsWith(tail), envelope);
        String pkcs7 = envelope.substring(head.length(), envelope.length() - tail.length());
        // The signed content is idXml without its empty IdGivenName2 element, with the Sign
        // argument added just before the closing tag.
        String signed = applet.idXml().replace("<IdGivenName2></IdGivenName2>", "")
                .replace("</IdCardData>", "<Extra>42</Extra></IdCardData>");
        assertEquals(signed, SampleCard.content(pkcs7));
        // Exactly one signer, the card's NR certificate.
        assertEquals(Set.of(SampleCard.certificate("NR")), SampleCard.signers(pkcs7));
    }

    @Test
    void signAfterAReadOfAnotherCardSignsNothingOfTheCardReadBefore() throws Exception
    {
        applet = AppletHost.start(Map.of());
        applet.ReadAll();
        // The new card has no photo and only an address street, so its identity fields read as
        // empty.
        SampleCard.insert("photo.jpg");
        Files.writeString(SampleCard.READER.resolve("card.properties"), "address.Street=Dorpstraat");
        applet.ReadWithoutPhoto();
        String envelope = applet.Sign("");
        // The regex strips the envelope's head and tail, leaving only the base64 PKCS#7.
        String signed = SampleCard.content(envelope.replaceAll(".*CeviEikApplet\">|</SignatureValue>.*", ""));
        // The signed data holds only the second card's values, with nothing left over from the
        // first read.
        assertTrue(signed.contains("<IdChipNumber></IdChipNumber>") && signed.contains("<IdStreet>Dorpstraat </IdStreet>")
                && signed.contains("<IdIssuingMunicipality></IdIssuingMunicipality><IdPhoto></IdPhoto>"), signed);
    }

    @Test
    void signOnACardWithoutNRAnswersTheSignersError() throws IOException
    {
        // Without NR.pem, Sign answers a string starting with ERROR instead of throwing.
        SampleCard.insert("NR.pem");
        applet = AppletHost.start(Map.of());
        applet.ReadAll();
        assertTrue(applet.Sign("<Extra>42</Extra>").startsWith("ERROR"));
    }

    @Test
    void getMWVersionAnswersTheVersionOfTheMiddlewareOnTheLibraryPath()
    {
        applet = AppletHost.start(Map.of());
        assertEquals("2.6.0", applet.GetMWVersion());
        closeWindow();
        String libraryPath = System.getProperty("java.library.path");
        // With java.library.path pointing at stubs/card, GetMWVersion answers "". The finally
        // block restores the path so that later tests load from the original one.
        System.setProperty("java.library.path", "stubs/card");
        try
        {
            applet = AppletHost.start(Map.of());
            assertEquals("", applet.GetMWVersion());
        }
        finally
        {
            System.setProperty("java.library.path", libraryPath);
        }
    }

    /**
     * Collects AWT Label texts in component order, recursing into containers.
     */
    private static List<String> labels(Container container)
    {
        List<String> labels = new ArrayList<>();
        for (java.awt.Component component : container.getComponents())
            if (component instanceof Label)
                labels.add(((Label) component).getText());
            else if (component instanceof Container)
                labels.addAll(labels((Container) component));
        return labels;
    }

    // The status bar's messages, the newest first; the status bar is the first component of the applet.
    private List<Object> statusBar()
    {
        // The cast fails if another component moves to index 0.
        JComboBox<?> statusBar = (JComboBox<?>) applet.getComponent(0);
        List<Object> messages = new ArrayList<>();
        for (int i = 0; i < statusBar.getItemCount(); i++)
            messages.add(statusBar.getItemAt(i));
        return messages;
    }

    // The language selector is the last component of the applet.
    private JComboBox<?> languageSelector()
    {
        // Index 4 means the applet has five components.
        return (JComboBox<?>) applet.getComponent(4);
    }

    // The photo is the second component of the identity panel, the applet's second.
    private JLabel photo()
    {
        // The photo is index 1 inside the component at the applet's index 1.
        return (JLabel) ((Container) applet.getComponent(1)).getComponent(1);
    }
}
