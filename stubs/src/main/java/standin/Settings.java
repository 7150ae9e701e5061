/*
 * Stand-in: reads the one settings file of the stand-ins (standin.properties) and the SSO
 * certificate (standin-sso-cert.pem) from the class path. Not part of the maker's libraries.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

public final class Settings {

   private static final Properties properties = load();

   private static final X509Certificate ssoCertificate = readSsoCertificate();

   private Settings() {
   }

   /** The value of a key of standin.properties, or null when the key is missing. */
   public static String get(String key) {
      return properties.getProperty(key);
   }

   /** The SSO server's certificate: also the STS signing certificate and each endpoint's sslTrust. */
   public static X509Certificate ssoCertificate() {
      return ssoCertificate;
   }

   private static X509Certificate readSsoCertificate() {
      try (InputStream in = Settings.class.getResourceAsStream("/standin-sso-cert.pem")) {
         return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      } catch (IOException | CertificateException e) {
         throw new IllegalStateException("Cannot read the stand-in SSO certificate", e);
      }
   }

   private static Properties load() {
      try (InputStream in = Settings.class.getResourceAsStream("/standin.properties")) {
         Properties props = new Properties();
         props.load(in);
         return props;
      } catch (IOException e) {
         throw new IllegalStateException("Cannot read standin.properties", e);
      }
   }
}
