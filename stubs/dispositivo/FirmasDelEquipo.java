/*
 * Stand-in for the phone's APK signature check where Robolectric has no native jar reader: it
 * verifies v1 (JAR) signatures with the JDK's JarFile, every entry signed by the same signers, and
 * hands back their certificates; DelPaquete lets a package's SigningInfo carry them, which
 * Robolectric's own SigningInfo shadow drops. It is not Android's verifier; robolectric.properties
 * installs both for the tests and the start.
 */
package dispositivo;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
public class FirmasDelEquipo {

    @Implements(SigningInfo.class)
    public static class DelPaquete extends ShadowSigningInfo {
        @Implementation
        protected void __constructor__(SigningDetails detalles) {
            setSignatures(detalles.getSignatures());
            setPastSigningCertificates(detalles.getPastSigningCertificates());
        }
    }

    @Implementation
    protected static ParseResult<SigningDetails> verify(ParseInput input, String apk, int esquemaMinimo) {
        int sinFirma = PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES;
        // Any minimum scheme above v1 fails here, unlike Android's verifier, which also accepts v2
        // and v3 signatures.
        if (esquemaMinimo > SigningDetails.SignatureSchemeVersion.JAR) {
            return input.error(sinFirma, "solo hay firma v1 (JAR): " + apk);
        }
        try (JarFile jar = new JarFile(apk, true)) {
            Set<Certificate> firmantes = null;
            byte[] buf = new byte[8192];
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entrada = e.nextElement();
                if (entrada.isDirectory() || entrada.getName().startsWith("META-INF/")) continue;
                // El JarFile verifica la entrada al leerla entera.
                try (InputStream in = jar.getInputStream(entrada)) {
                    while (in.read(buf) >= 0) { }
                }
                CodeSigner[] signers = entrada.getCodeSigners();
                if (signers == null) return input.error(sinFirma, "entrada sin firma: " + entrada.getName());
                Set<Certificate> estos = new LinkedHashSet<>();
                for (CodeSigner s : signers) estos.add(s.getSignerCertPath().getCertificates().get(0));
                if (firmantes == null) firmantes = estos;
                else if (!firmantes.equals(estos)) return input.error(sinFirma, "firmas distintas en " + entrada.getName());
            }
            if (firmantes == null) return input.error(sinFirma, "APK sin entradas firmadas: " + apk);
            List<Signature> firmas = new ArrayList<>();
            for (Certificate c : firmantes) firmas.add(new Signature(c.getEncoded()));
            return input.success(new SigningDetails(firmas.toArray(new Signature[0]), SigningDetails.SignatureSchemeVersion.JAR));
        } catch (Exception e) {
            return input.error(sinFirma, "no se pudo verificar " + apk + ": " + e);
        }
    }
}
