/*
 * Reads identity, address and photo data from a Belgian eID card through the eidlib bindings and
 * shows them in a fixed-layout applet form in Dutch, French, English or German. It can also return
 * that data as XML, or as XML passed to Signer for a signature. init builds the components on the
 * event thread, searches the library path for the middleware DLL, loads the bindings when the DLL
 * is found and picks the label language from applet parameters. Each public Read method runs
 * InitBEID, then ReadCard, then ExitBEID, and the shared stat field carries the init result into
 * ReadCard. The text fields act as the data store that the getters, idXml and Sign read back, so
 * they return whatever the last read left there.
 */
package AlsaLin;

import ValriNix.LoadLibraryFromJar;
import ValriNix.Signer;

import be.belgium.eid.BEID_Address;
import be.belgium.eid.BEID_Bytes;
import be.belgium.eid.BEID_Certif_Check;
import be.belgium.eid.BEID_ID_Data;
import be.belgium.eid.BEID_Long;
import be.belgium.eid.BEID_Status;
import be.belgium.eid.BEID_VersionInfo;
import be.belgium.eid.eidlib;

import biz.source_code.base64Coder.Base64Coder;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The applet's public methods are the interface for a hosting page; the status combo box works as
 * a message log, with each new message inserted at index 0 and selected.
 */
public class AlsaLin_2 extends java.applet.Applet
{
    /**
     * Results of the most recent ReadCard call; they are recreated at the start of every read, so
     * they are only meaningful after one.
     */
    protected BEID_ID_Data iddata;
    protected BEID_Address idAddress;
    /**
     * Status of the last eidlib call, shared between InitBEID, ReadCard and ExitBEID; ReadCard
     * reads its general code to decide whether to touch the card at all, so it must have been set
     * by InitBEID first.
     */
    protected BEID_Status stat;
    protected BEID_Bytes PictureData;
    protected BEID_Long chandle;
    protected BEID_Certif_Check CC;
    protected BEID_VersionInfo VI;
    /**
     * The v-prefixed strings and B64Photo hold card values that have no text field, and the msg
     * strings hold the status texts of the current language; the Set methods fill the msg strings,
     * and InitBEID and ReadCard insert them into the status box.
     */
    protected String B64Photo, vChipNumber, vNobleCondition, vIssuingMunicipality,
            msgCleanupLib, msgInitLib, msgInitLibErr, msgReadId, msgReadIdDone,
            msgReadAddress, msgReadAddressDone, msgReadPhoto, msgReadPhotoDone, Language;
    /**
     * UseAuthCert is derived from the applet parameter in init.
     */
    protected Boolean UseAuthCert, CertImported;
    /**
     * Absolute path of the first eidlibj.dll found on java.library.path, or empty when none was
     * found; it decides whether the bindings are loaded and whether GetMWVersion asks Signer for a
     * version.
     */
    private String PathToMWdll;

    /**
     * Runs once when the class is loaded, before init, so the JNISign native library is available
     * to Signer calls.
     */
    static
    {
        try
        {
            // LoadLibraryFromJar receives the library name and the package folder, and
            // System.loadLibrary then resolves the same name through the library path.
            LoadLibraryFromJar.initLocalLibrary("JNISign", "AlsaLin/");
            System.loadLibrary("JNISign");
        }
        catch (Exception ex)
        {
            // A failure is only printed, so the applet still loads and the failure shows later,
            // when a native method is called.
            ex.printStackTrace();
        }
    }

    @Override
    public void init()
    {
        try
        {
            // invokeAndWait blocks until initComponents has run on the event thread, so the combo
            // boxes and fields exist before the language selection below touches them.
            EventQueue.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    initComponents();
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The returned "true"/"false" string is ignored here; only the PathToMWdll side effect is
        // used.
        CheckMiddleWare();

        try
        {
            // The eid bindings are loaded only when CheckMiddleWare found the DLL; when they are
            // not loaded, later eidlib calls have no native code behind them.
            if (!PathToMWdll.equals(""))
                System.loadLibrary("eidlibj");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String UAC = "";
        try
        {
            // getParameter returns null for a missing parameter, so toLowerCase throws and the
            // empty catch keeps UAC as "", which gives FALSE below.
            UAC = getParameter("UseAuthCert").toLowerCase();
        }
        catch (Exception ex)
        {
        }
        // Matching is by substring after lowercasing, so "Yes" and "yes please" both give TRUE,
        // while "no" or a missing parameter gives FALSE.
        if (UAC.contains("yes"))
            UseAuthCert = Boolean.TRUE;
        else
            UseAuthCert = Boolean.FALSE;

        try
        {
            // A missing UseLanguage parameter makes toLowerCase throw, and the catch falls back to
            // "nl".
            Language = getParameter("UseLanguage").toLowerCase();
        }
        catch (Exception ex)
        {
            // The checks above and below are separate ifs, not else-ifs, so with a value such as
            // "fr-en" the last match wins and index 2 is selected.
            Language = "nl";
        }

        // Set the labels.
        if (Language.contains("nl"))
        {
            // Index 0 is already selected after initComponents, so setting it fires no item event
            // and SetDutch is called directly; the other indexes change the selection and reach
            // SetFrench, SetEnglish or SetGerman through cmbLanguageSelectorItemStateChanged.
            cmbLanguageSelector.setSelectedIndex(0);
            SetDutch();
        }
        // A value that matches none of the four codes leaves the selector at index 0 without
        // calling any Set method.
        if (Language.contains("fr"))
            cmbLanguageSelector.setSelectedIndex(1);
        if (Language.contains("en"))
            cmbLanguageSelector.setSelectedIndex(2);
        if (Language.contains("de"))
            cmbLanguageSelector.setSelectedIndex(3);
    }

    /**
     * Each Read method does one complete cycle of opening the library, reading and closing;
     * ExitBEID runs even when InitBEID reported an error.
     */
    public void ReadAll()
    {
        InitBEID();
        ReadCard(true, true, true);
        ExitBEID();
    }

    /**
     * B64Photo keeps the empty value InitBEID gave it, so XML built afterwards has an empty
     * IdPhoto element.
     */
    public void ReadWithoutPhoto()
    {
        InitBEID();
        ReadCard(true, true, false);
        ExitBEID();
    }

    /**
     * The address and photo fields stay blank because InitBEID cleared them and this call does not
     * refill them.
     */
    public void ReadIDOnly()
    {
        InitBEID();
        ReadCard(true, false, false);
        ExitBEID();
    }

    /**
     * The initial label texts in initComponents are the same Dutch strings, and this method also
     * sets the msg strings that InitBEID and ReadCard need.
     */
    private void SetDutch()
    {
        lblName.setText("Naam");
        lblNN.setText("Rijksregister nummer");
        lblGebdatum.setText("Geboortedatum/-plaats");
        lblNationality.setText("Nationaliteit");
        lblGender.setText("Geslacht");
        lblCardInfo.setText("Kaart nr");
        lblValidity.setText("Geldigheidsduur");
        lblTo.setText("tot");
        lblIdTitle.setText("Identiteitsgegevens");
        lblAdres.setText("Adresgegevens");
        lblCardInfoTitle.setText("Info over de kaart");

        msgCleanupLib = "Connectie met de kaart verbreken";
        msgInitLib = "Connecteren naar de kaart";
        msgInitLibErr = "Fout bij connecteren naar de kaart";
        msgReadId = "Uitlezen identiteit...";
        msgReadIdDone = "Uitlezen identiteit... gedaan.";
        msgReadAddress = "Uitlezen adres...";
        msgReadAddressDone = "Uitlezen adres... gedaan.";
        msgReadPhoto = "Uitlezen foto...";
        msgReadPhotoDone = "Uitlezen foto... gedaan.";
    }


    /**
     * French, English and German set the same labels and msg fields as SetDutch, so a new label or
     * message must be added to all four methods.
     */
    private void SetFrench()
    {
        lblName.setText( "Nom" );
        lblNN.setText( "Numéro national" );
        lblGebdatum.setText( "Date et lieu de naissance" );
        lblNationality.setText( "Nationalité" );
        lblGender.setText( "Sexe" );
        lblCardInfo.setText("Numéro de carte");
        lblValidity.setText( "Valide du" );
        lblTo.setText( "au" );
        lblIdTitle.setText( "Identité" );
        lblAdres.setText( "Adresse" );
        lblCardInfoTitle.setText( "Carte" );

        msgCleanupLib = "Rompre la connection avec la carte";
        msgInitLib = "Connection a la carte";
        msgInitLibErr = "Erreur pendant la connection a la carte";
        msgReadId = "Lecture de l'identité";
        msgReadIdDone = "Lecture de l'identité... fini.";
        msgReadAddress = "Lecture de l'adresse";
        msgReadAddressDone = "Lecture de l'adresse... fini.";
        msgReadPhoto = "Lecture de la photo";
        msgReadPhotoDone = "Lecture de la photo... fini.";
    }
    private void SetEnglish()
    {
        lblName.setText( "Name" );
        lblNN.setText( "National number" );
        lblGebdatum.setText( "Place/Date of birth" );
        lblNationality.setText( "Nationality" );
        lblGender.setText( "Sex" );
        lblCardInfo.setText( "Card number" );
        lblValidity.setText( "Valid from" );
        lblTo.setText( "until" );
        lblIdTitle.setText( "Identity" );
        lblAdres.setText( "Address" );
        lblCardInfoTitle.setText( "Card Info" );

        msgCleanupLib = "Deconnection from the card";
        msgInitLib = "Connecting to the card";
        msgInitLibErr = "Error connecting to the card";
        msgReadId = "Reading identity";
        msgReadIdDone = "Reading identity... done.";
        msgReadAddress = "Reading address";
        msgReadAddressDone = "Reading address... done.";
        msgReadPhoto = "Reading photo";
        msgReadPhotoDone = "Reading photo... done.";
    }
    private void SetGerman()
    {
        lblName.setText("Name");
        lblNN.setText("Erkennungsnummer");
        lblGebdatum.setText("Geburtsort/Geburtsdatum");
        lblNationality.setText( "Nationalität" );
        lblGender.setText( "Geschlecht" );
        lblCardInfo.setText( "Kartennummer" );
        lblValidity.setText( "Gültig von" );
        lblTo.setText( "Bis" );
        lblIdTitle.setText( "Identität" );
        lblAdres.setText( "Addresse" );
        lblCardInfoTitle.setText( "Karte Info" );

        msgCleanupLib = "Unterbrechen des Anschlußes zur Karte";
        msgInitLib = "Anschluß zur Karte";
        msgInitLibErr = "Anschluß zur Karte... Störung";
        msgReadId = "Lesen identität";
        msgReadIdDone = "Lesen identität... Ende.";
        msgReadAddress = "Lesen addresse";
        msgReadAddressDone = "Lesen addresse... Ende.";
        msgReadPhoto = "Lesen Foto";
        msgReadPhotoDone = "Lesen Foto... Ende.";
    }

    /**
     * Stops at the first directory in the search order that holds a file accepted by the filter,
     * so an earlier path entry wins over a later one.
     */
    private String CheckMiddleWare()
    {
        try
        {
            ExactFilenameFilter Filter = new ExactFilenameFilter();
            Filter.SetFilename("eidlibj.dll");
            // Check the dlls installed to the java.library.path.
            String LibraryPath = System.getProperty("java.library.path");
            // java.library.path is split on the platform separator, ";" on Windows and ":"
            // elsewhere, and each token is treated as a directory.
            StringTokenizer st = new StringTokenizer(LibraryPath, File.pathSeparator);
            PathToMWdll = "";
            // The loop ends as soon as PathToMWdll is not empty, so at most one match is recorded.
            while (st.hasMoreTokens() && PathToMWdll.equals(""))
                {
                    String s = st.nextToken();
                    File f = new File(s);
                    if (f.exists())
                        {
                            // listFiles returns null when the entry is not a directory or cannot
                            // be read, and the null check skips such entries.
                            File[] FA = f.listFiles(Filter);
                            if (FA != null && FA.length > 0)
                                PathToMWdll = FA[0].getAbsolutePath();
                        }
                }
            // The result is "true" even when nothing was found; only an exception gives "false",
            // so callers must check PathToMWdll instead.
            return "true";
        }
        catch (Exception ex)
        {
            return "false";
        }
    }

    /**
     * Turns a card date in yyyymmdd form into dd-mm-yyyy by slicing fixed positions, so "19850317"
     * becomes "17-03-1985".
     */
    private String ConvertDate(String datum)
    {
        String retStr = "";
        try
        {
            // Input shorter than 8 characters throws StringIndexOutOfBoundsException and null
            // throws NullPointerException; both end in the catch and give "", while longer input
            // silently ignores the characters after position 8.
            retStr = datum.substring(6, 8) + '-' + datum.substring(4, 6) + '-' + datum.substring(0, 4);
        }
        catch (Exception e)
        {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Builds the same record as idXml, without the empty IdGivenName2 element, from the current
     * field texts and cached v-values, and places externedata just before the closing root tag.
     */
    private String CreateXmlToSign(String externedata)
    {
        String result = "<?xml version='1.0' encoding='ISO-8859-1' ?>";
        result += "<IdCardData>";
        result += "<IdChipNumber>" + vChipNumber + "</IdChipNumber>";
        result += "<IdNumber>" + idCardNumber.getText() + "</IdNumber>";
        result += "<IdNN>" + idNN.getText() + "</IdNN>";
        result += "<IdBirthDate>" + idBirthDate.getText() + "</IdBirthDate>";
        result += "<IdBirthPlace>" + idBirthPlace.getText() + "</IdBirthPlace>";
        result += "<IdNationality>" + idNationality.getText() + "</IdNationality>";
        result += "<IdName>" + idName.getText() + "</IdName>";
        result += "<IdSurname1>" + idFirstNames.getText() + "</IdSurname1>";
        result += "<IdSurname2>" + "</IdSurname2>";
        result += "<IdLastName>" + idName.getText() + "</IdLastName>";
        result += "<IdGivenName1>" + idFirstNames.getText() + "</IdGivenName1>";
        result += "<IdSex>" + idGender.getText() + "</IdSex>";
        result += "<IdNobleCondition>" + vNobleCondition + "</IdNobleCondition>";
        result += "<IdStreet>" + idStreet.getText() + "</IdStreet>";
        result += "<IdPostCode>" + idZipCode.getText() + "</IdPostCode>";
        result += "<IdMunicipality>" + idMunicipality.getText() + "</IdMunicipality>";
        result += "<IdSpecialStatus>" + "</IdSpecialStatus>";
        result += "<IdValidFrom>" + idValidFrom.getText() + "</IdValidFrom>";
        result += "<IdValidTo>" + idValidTo.getText() + "</IdValidTo>";
        result += "<IdIssuingMunicipality>" + vIssuingMunicipality + "</IdIssuingMunicipality>";
        result += "<IdPhoto>" + B64Photo + "</IdPhoto>";
        // externedata is appended unchanged, so it has to be well-formed XML to keep the result
        // parseable; field values above are also inserted without escaping.
        result += externedata;
        result += "</IdCardData>";

        return result;
    }

    /**
     * Clears every displayed and cached value before opening the library, so a failed read never
     * shows data from an earlier card.
     */
    public void InitBEID()
    {
        // Blank all the fields.
        idBirthDate.setText("");
        idBirthPlace.setText("");
        idCardNumber.setText("");
        idName.setText("");
        idNN.setText("");
        idFirstNames.setText("");
        idValidFrom.setText("");
        idValidTo.setText("");
        idStreet.setText("");
        idZipCode.setText("");
        idMunicipality.setText("");
        idGender.setText("");
        idNationality.setText("");
        Photo.setIcon( null );
        // B64Photo and the v-values are reset to "" rather than null, so XML built after a failed
        // read contains empty elements instead of the text "null".
        B64Photo = vChipNumber = vNobleCondition = vIssuingMunicipality = "";
        // paintImmediately repaints at once, so the message is visible before the following native
        // call blocks.
        StatusBar.paintImmediately(StatusBar.getBounds());
        // Inserting at index 0 and selecting it shows the newest message while the older ones stay
        // in the dropdown as history.
        StatusBar.insertItemAt(msgInitLib, 0);
        StatusBar.setSelectedIndex(0);
        StatusBar.paintImmediately(StatusBar.getBounds());
        chandle = new BEID_Long();
        // The returned status is kept in stat; ReadCard only talks to the card when its general
        // code is 0.
        stat = eidlib.BEID_Init("",0,0, chandle);
        // On a non-zero code only a message is added; stat keeps the error code, so the ReadCard
        // call that follows skips all reads.
        if (stat.getGeneral() != 0)
        {
            StatusBar.insertItemAt(msgInitLibErr, 0);
            StatusBar.setSelectedIndex(0);
            StatusBar.paintImmediately(StatusBar.getBounds());
        }

    }
    /**
     * Writes the clean-up message and overwrites stat with the exit status, so stat shows the exit
     * result after every Read method.
     */
    public void ExitBEID()
    {
        StatusBar.insertItemAt(msgCleanupLib, 0);
        StatusBar.setSelectedIndex(0);
        StatusBar.paintImmediately(StatusBar.getBounds());
        // BEID_Exit is called even when BEID_Init failed, because the Read methods call ExitBEID
        // in every case.
        stat = eidlib.BEID_Exit();
    }
    /**
     * Needs InitBEID to have set stat; called without it, stat may still be null and the first
     * status check throws.
     */
    public void ReadCard(boolean ReadID, boolean ReadAddress, boolean ReadPhoto)
    {
        iddata = new BEID_ID_Data();
        idAddress = new BEID_Address();
        PictureData = new BEID_Bytes();
        CC = new BEID_Certif_Check();
        BEID_Bytes SIG = new BEID_Bytes();

        VI = new BEID_VersionInfo();
        // Everything below depends on a successful init; after a failed init the method only
        // recreates the holder objects.
        if (stat.getGeneral() == 0)
        {
            StatusBar.insertItemAt(msgReadId, 0);
            StatusBar.setSelectedIndex(0);
            StatusBar.paintImmediately(StatusBar.getBounds());

            // The version call replaces stat, and its outcome only changes the status box
            // selection, not whether the reads below run.
            stat = eidlib.BEID_GetVersionInfo(VI, 0, SIG);
            if (stat.getGeneral() == 0)
            {
                StatusBar.setSelectedItem("geen fout bij getversion");
                StatusBar.paintImmediately(StatusBar.getBounds());
            }
            else
            {
                StatusBar.setSelectedItem("fout bij getversion");
                StatusBar.paintImmediately(StatusBar.getBounds());
            }
            // The identity block is read whenever init succeeded; the ReadAddress and ReadPhoto
            // flags control the two later blocks.
            stat = eidlib.BEID_GetID(iddata, CC);

            if (stat.getGeneral() == 0)
            {
                StatusBar.insertItemAt(msgReadIdDone, 0);
                StatusBar.setSelectedIndex(0);
                StatusBar.paintImmediately(StatusBar.getBounds());
                idBirthDate.setText(ConvertDate(iddata.getBirthDate()));
                idBirthPlace.setText(iddata.getBirthLocation());
                idCardNumber.setText(iddata.getCardNumber());
                idName.setText(iddata.getName());
                idNN.setText(iddata.getNationalNumber());
                // First names are joined with one space, so a card with only a first name still
                // gives a trailing space, for example "A" and "" give "A ".
                idFirstNames.setText(iddata.getFirstName1()+' '+iddata.getFirstName2());
                idValidFrom.setText(ConvertDate(iddata.getValidityDateBegin()));
                idValidTo.setText(ConvertDate(iddata.getValidityDateEnd()));
                idGender.setText(iddata.getSex());
                // Chip number, noble condition and issuing municipality have no field on screen
                // and are only kept for the XML output.
                vChipNumber = iddata.getChipNumber();
                idNationality.setText(iddata.getNationality());
                vNobleCondition = iddata.getNobleCondition();
                vIssuingMunicipality = iddata.getMunicipality();
            }
            else
            {
                // On failure the numeric general status code is shown in place of a message.
                StatusBar.insertItemAt( Integer.toString(stat.getGeneral()), 0 );
                StatusBar.setSelectedIndex(0);
                StatusBar.paintImmediately(StatusBar.getBounds());
            }
            // The address read runs even if the identity read failed, because stat has been
            // replaced by GetID and only the flag is checked here.
            if (ReadAddress)
            {
                StatusBar.insertItemAt(msgReadAddress, 0);
                StatusBar.setSelectedIndex(0);
                StatusBar.paintImmediately(StatusBar.getBounds());
                stat = eidlib.BEID_GetAddress(idAddress, CC);
                if (stat.getGeneral() ==  0)
                {
                    StatusBar.insertItemAt(msgReadAddressDone, 0);
                    StatusBar.setSelectedIndex(0);
                    StatusBar.paintImmediately(StatusBar.getBounds());
                    // Street and house number share one field with a single space between them; a
                    // failed address read leaves the fields blank and adds no error message.
                    idStreet.setText(idAddress.getStreet() + ' ' + idAddress.getStreetNumber());
                    idZipCode.setText(idAddress.getZip());
                    idMunicipality.setText(idAddress.getMunicipality());
                }
            }
            if (ReadPhoto)
            {
                StatusBar.insertItemAt(msgReadPhoto, 0);
                StatusBar.setSelectedIndex(0);
                StatusBar.paintImmediately(StatusBar.getBounds());
                stat = eidlib.BEID_GetPicture(PictureData, CC);
                if (0 == stat.getGeneral())
                {
                    try
                    {
                        StatusBar.insertItemAt(msgReadPhotoDone, 0);
                        StatusBar.setSelectedIndex(0);
                        StatusBar.paintImmediately(StatusBar.getBounds());
                        Toolkit toolkit = Toolkit.getDefaultToolkit();
                        // createImage decodes the raw picture bytes; the decoded image is scaled
                        // to the label's current size, 90 by 130 as set in initComponents.
                        Image tempImage =  toolkit.createImage(PictureData.getData());
                        Photo.setIcon(new ImageIcon(tempImage.getScaledInstance(Photo.getWidth(), Photo.getHeight(), Image.SCALE_SMOOTH)));
                        // The same raw bytes, not the scaled image, are Base64 encoded, so the XML
                        // carries the photo exactly as read from the card.
                        B64Photo = new String(Base64Coder.encode(PictureData.getData()));

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Takes the high and low four bits of the byte as indexes into the digit table; for the byte
     * 0xAB, (value & 0xF0) >> 4 is 10 and value & 0x0F is 11, which gives "AB".
     */
    protected static String toHex(byte value)
    {
        char[] digits = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // Masking after the int promotion removes the sign extension of negative bytes, so the
        // index always stays between 0 and 15.
        char char1 = digits[(value & 0xF0) >> 4];
        char char0 = digits[value & 0x0F];

        StringBuffer hex = new StringBuffer(2);
        hex.append(char1);
        hex.append(char0);

        return hex.toString();
    }

    /**
     * Every byte is written as two hex digits followed by a space, so {0x01, 0xFF} gives "01 FF "
     * with a trailing space and an empty array gives "".
     */
    protected static String toHex( byte[] bytes )
    {
        StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (int index = 0; index < bytes.length; ++index)
        {
            buffer.append(toHex(bytes[index]) + " ");
        }

        return buffer.toString();
    }

    /**
     * Builds the card XML with the caller's extra data, has Signer.Sign2 sign it, and wraps the
     * result in an envelope document unless the signer's output contains "ERROR".
     */
    public String Sign(String string2Sign)
    {
        byte[] bsig = null;
        String retString;

        String stringToSign = CreateXmlToSign(string2Sign);
        // The XML is built from the displayed fields, so a Read method has to run first, or the
        // signed record holds empty values.
        bsig = Signer.Sign2(0, stringToSign,"NR");
        
        // The bytes are decoded with the platform default charset, and the marker check and
        // envelope below work on that text.
        String ssig = new String(bsig);
        // Detection is a substring search, so any output containing "ERROR" is returned unwrapped
        // for the caller to inspect.
        if (ssig.indexOf("ERROR") == -1)
        {
            retString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            retString += "<CEVI-ENV xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
            retString += "  <SignedData FileName=\"AanvraagRekening.xml\" FileType=\".xml\"/>";
            retString += "  <SignatureValue Protocol=\"PKCS #7\" ComponentVersion=\"1.5\" Generator=\"CeviEikApplet\">";
            retString += ssig;
            retString += "</SignatureValue>";
            retString += "</CEVI-ENV>";
        }
        else
            retString = ssig;

        return retString;
    }

    /**
     * Returns the cached chip number, which has no field on screen; it is "" after InitBEID until
     * a successful identity read.
     */
    public String idChipNumber()
    {
        return vChipNumber;
    }

    public String idNN()
    {
        return this.idNN.getText();
    }

    public String idName()
    {
        return this.idName.getText();
    }

    /**
     * idSurname1 and idGivenName1 both return the combined first-names field, and idName and
     * idLastName both return the name field, as in the XML, where the same values fill both tag
     * pairs.
     */
    public String idSurname1()
    {
        return this.idFirstNames.getText();
    }

    public String idLastName()
    {
        return this.idName.getText();
    }

    public String idGivenName1()
    {
        return this.idFirstNames.getText();
    }

    public String idStreet()
    {
        return idStreet.getText();
    }

    public String idPostCode()
    {
        return idZipCode.getText();
    }

    public String idMunicipality()
    {
        return idMunicipality.getText();
    }

    public String idBirthDate()
    {
        return idBirthDate.getText();
    }

    public String idBirthPlace()
    {
        return idBirthPlace.getText();
    }

    public String idNumber()
    {
        return idCardNumber.getText();
    }

    public String idValidFrom()
    {
        return idValidFrom.getText();
    }

    public String idValidTo()
    {
        return idValidTo.getText();
    }
    /**
     * Profession, civil state and the partner values are not read from the card, so these four
     * getters always return "".
     */
    public String idProfession()
    {
        return "";
    }

    public String idCivilState()
    {
        return "";
    }

    public String idNNPartner()
    {
        return "";
    }

    public String idNamePartner()
    {
        return "";
    }
    public String idNationality()
    {
        return idNationality.getText();
    }
    public String idGender()
    {
        return idGender.getText();
    }
    /**
     * Returns the current card data as XML without signing and without caller data; values come
     * from the fields and cached strings as they stand, so the output is empty values after
     * InitBEID until a read fills them.
     */
    public String idXml()
    {
        String result = "<?xml version='1.0' encoding='ISO-8859-1' ?>";
        result += "<IdCardData>";
        result += "<IdChipNumber>" + vChipNumber + "</IdChipNumber>";
        result += "<IdNumber>" + idCardNumber.getText() + "</IdNumber>";
        result += "<IdNN>" + idNN.getText() + "</IdNN>";
        result += "<IdBirthDate>" + idBirthDate.getText() + "</IdBirthDate>";
        result += "<IdBirthPlace>" + idBirthPlace.getText() + "</IdBirthPlace>";
        result += "<IdNationality>" + idNationality.getText() + "</IdNationality>";
        result += "<IdName>" + idName.getText() + "</IdName>";
        result += "<IdSurname1>" + idFirstNames.getText() + "</IdSurname1>";
        result += "<IdSurname2>" + "</IdSurname2>";
        result += "<IdLastName>" + idName.getText() + "</IdLastName>";
        result += "<IdGivenName1>" + idFirstNames.getText() + "</IdGivenName1>";
        // Unlike CreateXmlToSign, this record includes an empty IdGivenName2 element.
        result += "<IdGivenName2>" + "</IdGivenName2>";
        result += "<IdSex>" + idGender.getText() + "</IdSex>";
        result += "<IdNobleCondition>" + vNobleCondition + "</IdNobleCondition>";
        result += "<IdStreet>" + idStreet.getText() + "</IdStreet>";
        result += "<IdPostCode>" + idZipCode.getText() + "</IdPostCode>";
        result += "<IdMunicipality>" + idMunicipality.getText() + "</IdMunicipality>";
        result += "<IdSpecialStatus>" + "</IdSpecialStatus>";
        result += "<IdValidFrom>" + idValidFrom.getText() + "</IdValidFrom>";
        result += "<IdValidTo>" + idValidTo.getText() + "</IdValidTo>";
        result += "<IdIssuingMunicipality>" + vIssuingMunicipality + "</IdIssuingMunicipality>";
        result += "<IdPhoto>" + B64Photo + "</IdPhoto>";
        result += "</IdCardData>";
        return result;
    }

    /**
     * Returns "" without calling the native code when CheckMiddleWare found no DLL; otherwise
     * Signer receives the DLL's full path.
     */
    public String GetMWVersion()
    {
        if (PathToMWdll.equals(""))
            return "";
        return Signer.GetMWVersion(PathToMWdll);
    }

    /**
     * Swing components are created in initComponents; the AWT text fields below are set read-only
     * there and act as both display and data store.
     */
    private javax.swing.JComboBox<String> StatusBar;
    private javax.swing.JComboBox<String> cmbLanguageSelector;
    private javax.swing.JLabel Photo;

    private javax.swing.JPanel pnlIdentity;
    private javax.swing.JPanel pnlAddress;
    private javax.swing.JPanel pnlCardInfo;

    private java.awt.TextField idBirthDate, idBirthPlace, idCardNumber, idName, idNN, idFirstNames,
            idMunicipality, idValidFrom, idValidTo, idZipCode, idStreet, idGender, idNationality;

    private java.awt.Label lblAdres, lblCardInfo, lblCardInfoTitle, lblGebdatum,
                    lblIdTitle, lblName, lblNN, lblTo, lblValidity,
                    lblGender, lblNationality, lblVersion;


    /**
     * Uses a null layout with absolute bounds for every component, so moving or resizing one means
     * adjusting the coordinates of its neighbours; it must run on the event thread, which init
     * ensures.
     */
    private void initComponents()
    {
        StatusBar = new JComboBox<String>();
        pnlIdentity = new JPanel();
        idName = new TextField();
        Photo = new JLabel();

        idBirthPlace = new TextField();
        idNN = new TextField();
        lblNN = new java.awt.Label();
        lblName = new java.awt.Label();
        idFirstNames = new TextField();
        idBirthDate = new TextField();
        lblGebdatum = new java.awt.Label();
        lblIdTitle = new java.awt.Label();
        idGender = new TextField();
        lblGender = new java.awt.Label();
        idNationality = new TextField();
        lblNationality = new java.awt.Label();

        pnlAddress = new JPanel();
        lblAdres = new java.awt.Label();
        idStreet = new TextField();
        idZipCode = new TextField();
        idMunicipality = new TextField();

        pnlCardInfo = new JPanel();
        lblCardInfo = new java.awt.Label();
        idCardNumber = new TextField();
        lblValidity = new java.awt.Label();
        idValidFrom = new TextField();
        lblTo = new java.awt.Label();
        idValidTo = new TextField();
        lblCardInfoTitle = new java.awt.Label();
        lblVersion = new java.awt.Label();

        cmbLanguageSelector = new JComboBox<String>();

        // With a null layout, components only appear where setBounds places them, so every add
        // below is paired with a setBounds call.
        setLayout(null);

        setBackground(java.awt.Color.lightGray);
        addComponentListener(new java.awt.event.ComponentAdapter()
        {

            public void componentShown(ComponentEvent evt)
            {
                formComponentShown(evt);
            }
        });

        // These action listeners forward to handler methods whose bodies are empty, so editing the
        // read-only fields or choosing a status entry has no effect.
        StatusBar.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                StatusBarActionPerformed(evt);
            }
        });

        add(StatusBar);
        StatusBar.setBounds(130, 300, 430, 20);

        pnlIdentity.setLayout(null);
        pnlIdentity.setBorder(BorderFactory.createEtchedBorder());

        idName.setEditable(false);
        idName.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                idNameActionPerformed(evt);
            }
        });

        pnlIdentity.add(idName);
        idName.setBounds(160, 30, 170, 20);
        pnlIdentity.add(Photo);
        Photo.setBounds(465, 5, 90, 130);
        idBirthPlace.setEditable(false);
        idBirthPlace.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                idBirthPlaceActionPerformed(evt);
            }
        });

        pnlIdentity.add(idBirthPlace);
        idBirthPlace.setBounds(250, 55, 210, 20);
        idNN.setEditable(false);
        idNN.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                idNNActionPerformed(evt);
            }
        });

        pnlIdentity.add(idNN);
        idNN.setBounds(160, 80, 110, 20);
        lblNN.setText("Rijksregister nummer");
        pnlIdentity.add(lblNN);
        lblNN.setBounds(10, 80, 124, 20);
        lblName.setText("Naam");
        pnlIdentity.add(lblName);
        lblName.setBounds(10, 30, 70, 20);

        idFirstNames.setEditable(false);
        idFirstNames.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                idFirstNamesActionPerformed(evt);
            }
        });

        pnlIdentity.add(idFirstNames);
        idFirstNames.setBounds(340, 30, 120, 20);
        idBirthDate.setEditable(false);
        pnlIdentity.add(idBirthDate);
        idBirthDate.setBounds(160, 55, 80, 20);
        lblGebdatum.setText("Geboortedatum/-plaats");
        pnlIdentity.add(lblGebdatum);
        lblGebdatum.setBounds(10, 55, 150, 20);

        lblIdTitle.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        lblIdTitle.setForeground(java.awt.Color.black);
        lblIdTitle.setText("Identiteitsgegevens");
        pnlIdentity.add(lblIdTitle);
        lblIdTitle.setBounds(5, 5, 115, 20);
        idGender.setEditable(false);
        idGender.setName("idGender");
        pnlIdentity.add(idGender);
        idGender.setBounds(160, 105, 20, 20);
        lblGender.setText("Geslacht");
        pnlIdentity.add(lblGender);
        lblGender.setBounds(10, 105, 130, 20);
        idNationality.setEditable(false);
        pnlIdentity.add(idNationality);
        idNationality.setBounds(380, 80, 80, 20);
        lblNationality.setText("Nationaliteit");
        pnlIdentity.add(lblNationality);
        lblNationality.setBounds(290, 80, 70, 20);

        add(pnlIdentity);
        pnlIdentity.setBounds(5, 5, 560, 140);
        pnlAddress.setLayout(null);

        pnlAddress.setBorder(BorderFactory.createEtchedBorder());
        lblAdres.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        lblAdres.setText("Adresgegevens");
        pnlAddress.add(lblAdres);
        lblAdres.setBounds(5, 5, 120, 20);
        idStreet.setEditable(false);
        pnlAddress.add(idStreet);
        idStreet.setBounds(150, 10, 300, 20);
        idZipCode.setEditable(false);
        pnlAddress.add(idZipCode);
        idZipCode.setBounds(150, 35, 80, 20);
        idMunicipality.setEditable(false);
        pnlAddress.add(idMunicipality);
        idMunicipality.setBounds(240, 35, 210, 20);

        add(pnlAddress);
        pnlAddress.setBounds(5, 150, 560, 65);
        pnlCardInfo.setLayout(null);

        pnlCardInfo.setBorder(BorderFactory.createEtchedBorder());
        lblCardInfo.setText("Kaart nr");
        pnlCardInfo.add(lblCardInfo);
        lblCardInfo.setBounds(10, 30, 120, 20);
        idCardNumber.setEditable(false);
        pnlCardInfo.add(idCardNumber);
        idCardNumber.setBounds(150, 30, 105, 20);
        lblValidity.setText("Geldigheidsduur");
        pnlCardInfo.add(lblValidity);
        lblValidity.setBounds(260, 30, 95, 20);
        idValidFrom.setEditable(false);
        pnlCardInfo.add(idValidFrom);
        idValidFrom.setBounds(360, 30, 80, 20);
        lblTo.setName("Photo");
        lblTo.setText("tot");
        pnlCardInfo.add(lblTo);
        lblTo.setBounds(445, 30, 30, 20);
        idValidTo.setEditable(false);
        pnlCardInfo.add(idValidTo);
        idValidTo.setBounds(475, 30, 80, 20);
        lblCardInfoTitle.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        lblCardInfoTitle.setText("Info over de kaart");
        pnlCardInfo.add(lblCardInfoTitle);
        lblCardInfoTitle.setBounds(5, 5, 120, 20);
        lblVersion.setAlignment(java.awt.Label.RIGHT);
        lblVersion.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
        lblVersion.setText("Version 2.4.0.12, Powered by :  http://www.vendor.example");
        pnlCardInfo.add(lblVersion);
        lblVersion.setBounds(295, 53, 260, 18);
        add(pnlCardInfo);
        pnlCardInfo.setBounds(5, 220, 560, 75);

        // The order of these entries is the index mapping used in
        // cmbLanguageSelectorItemStateChanged and in init: 0 Dutch, 1 French, 2 English, 3 German.
        cmbLanguageSelector.setModel(new DefaultComboBoxModel<String>(new String[] {"Nederlands", "Français", "English", "Deutsch"}));
        cmbLanguageSelector.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                cmbLanguageSelectorItemStateChanged(evt);
            }
        });
        add(cmbLanguageSelector);
        cmbLanguageSelector.setBounds(10, 300, 110, 20);

    }

    /**
     * Registered as the componentShown callback in initComponents; its body is empty.
     */
    private void formComponentShown(ComponentEvent evt)
    {
    }


    /**
     * Runs for both the deselect and the select event of one change, but it reads the selected
     * index instead of the event item, so both calls apply the same language.
     */
    private void cmbLanguageSelectorItemStateChanged(ItemEvent evt)
    {
        // Updating Language keeps it in step with the selector; an index outside 0 to 3 changes
        // nothing.
        switch (cmbLanguageSelector.getSelectedIndex() )
        {
            case 0:         // Dutch.
                Language = "nl";
                SetDutch();
                break;
            case 1:         // French
                Language = "fr";
                SetFrench();
                break;
            case 2:         // English
                Language = "en";
                SetEnglish();
                break;
            case 3:         // German
                Language = "de";
                SetGerman();
                break;
            default:
                break;
        }
    }

    /**
     * The status box's action listener, the text fields' action listeners and their handlers here
     * have empty bodies, so selecting an entry or pressing Enter in a field does nothing.
     */
    private void StatusBarActionPerformed(ActionEvent evt)
    {
    }

    private void idBirthPlaceActionPerformed(ActionEvent evt)
    {
    }

    private void idNNActionPerformed(ActionEvent evt)
    {
    }

    private void idNameActionPerformed(ActionEvent evt)
    {
    }

    private void idFirstNamesActionPerformed(ActionEvent evt)
    {
    }
}
