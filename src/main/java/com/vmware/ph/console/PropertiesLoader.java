package com.vmware.ph.console;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Loads a properties file from the class path
 */
class PropertiesLoader {

   /**
    * This method loads the properties file {@code fileName}, which is expected to be on the classpath
    *
    * @param fileName name of the resource, relative to the class path root
    * @return Properties loaded from {@code fileName}
    */
   public Properties load(String fileName) throws URISyntaxException {
      // The leading slash resolves the name from the class path root. The stream is closed on
      // every exit.
      try (InputStream stream = this.getClass().getResourceAsStream("/" + fileName)) {
         Properties props = new Properties();
         props.load(stream);
         return props;
      } catch (IOException e) {
         // I/O failures are rethrown unchecked, with the file name in the message.
         throw new RuntimeException("Cannot load properties file: " + fileName, e);
      }
   }
}
