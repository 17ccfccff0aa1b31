import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

// The sample card of stubs/card, put in the reader ($EID_CARD) by the tests, and what they check of its signatures.
class SampleCard
{
    static final Path READER = Path.of(System.getenv("EID_CARD"));

    // Takes the card out of the reader.
    static void remove() throws IOException
    {
        Files.createDirectories(READER);
        for (File file : READER.toFile().listFiles())
            Files.delete(file.toPath());
    }

    // Puts the sample card in the reader, less the files left out.
    static void insert(String... leftOut) throws IOException
    {
        remove();
        for (File file : new File("stubs/card").listFiles())
            if (!List.of(leftOut).contains(file.getName()))
                Files.copy(file.toPath(), READER.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
    }

    // The base64 DER of the sample card's certificate of a type.
    static String certificate(String type) throws IOException, CertificateException
    {
        try (InputStream pem = Files.newInputStream(Path.of("stubs/card", type + ".pem")))
        {
            return Base64.getEncoder().encodeToString(CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded());
        }
    }

    // The certificates of a base64 PKCS#7's signers, each signature checked.
    static Set<String> signers(String pkcs7) throws Exception
    {
        CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(pkcs7));
        List<String> signers = new ArrayList<>();
        for (SignerInformation signer : signed.getSignerInfos())
        {
            X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
            signers.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
        }
        return Set.copyOf(signers);
    }

    // The content of a base64 PKCS#7, read as ISO-8859-1.
    static String content(String pkcs7) throws Exception
    {
        byte[] content = (byte[]) new CMSSignedData(Base64.getDecoder().decode(pkcs7)).getSignedContent().getContent();
        return new String(content, StandardCharsets.ISO_8859_1);
    }
}
