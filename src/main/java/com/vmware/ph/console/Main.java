/*
 * Command-line entry that either prints the stored CEIP status or sets it. It reads the arguments,
 * where "--devMode" counts only as the first argument and selects user/password authentication
 * instead of the machine account. It loads ph.properties from the class path and fills the domain
 * DN placeholder in the machine account base DN. Then it builds the matching
 * LdapConnectionProvider and hands it, with the domain DN, to the factory that creates the
 * CeipInstallerAssistant doing the work.
 */
package com.vmware.ph.console;

import com.vmware.ph.ldap.LdapConnectionProvider;
import com.vmware.ph.ldap.impl.LdapConnectionProviderUserDnPasswordImpl;
import com.vmware.ph.ldap.impl.LdapConnectionProviderVmAfClientImpl;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BiFunction;

public class Main {

	private static final String DEV_MODE = "--devMode";

	private static final String SET_CEIP_ENABLED_CMD = "CEIP_ENABLED";

	private static final String GET_CEIP_ENABLED_CMD = "GET_CEIP_ENABLED";

	static final String INVALID_COMMAND_EXECUTION = "Unexpected set of arguments was found. Either " +
            SET_CEIP_ENABLED_CMD + " <True|False> or " + GET_CEIP_ENABLED_CMD + "are expected, but not both of them.";

	static final String INVALID_CEIP_ENABLED_PARAM = "Unexpected value of parameter " + SET_CEIP_ENABLED_CMD +". It must be specified"
      + " and it's value must be either 'True' or 'False'. As a result, post-installer configuration of CEIP will not be executed.";

	private static final String PROPERTIES_FILE = "ph.properties";
	private static final String DOMAIN_DN_KEY = "vmdir.ph.domainDn";
	private static final String MACHINE_ACCOUNT_BASE_DN_KEY = "vmdir.ph.machineAccount.baseDn";

	private final PropertiesLoader propertiesLoader;
	private final CeipInstallerAssistantFactory ciafactory;

	public Main() {
		this(new PropertiesLoader(), new CeipInstallerAssistantFactory());
	}

	/**
	 * Package-private so the properties loading and the assistant creation can be replaced within
	 * this package.
	 */
	Main(PropertiesLoader propertiesLoader, CeipInstallerAssistantFactory ciafactory) {
		this.propertiesLoader = propertiesLoader;
		this.ciafactory = ciafactory;
	}

	public static void main(String[] args) throws Exception {
		new Main().execute(args);
	}

		void execute(String[] args) throws Exception {
         // The get command is found at any position in the arguments.
         boolean getCeipStatusCommandFound = Arrays.asList(args).contains(GET_CEIP_ENABLED_CMD);
			// Null when CEIP_ENABLED is absent or is the last argument.
			String ceipEnabled = getOptionValue(SET_CEIP_ENABLED_CMD, args);

			boolean devMode = (args.length > 0 && DEV_MODE.equals(args[0]));

			// Asking for both get and set at once is rejected before any properties are loaded.
			if (getCeipStatusCommandFound && ceipEnabled != null) {
            System.err.println(INVALID_COMMAND_EXECUTION);
            throw new IllegalArgumentException(INVALID_COMMAND_EXECUTION);
         }

			if (getCeipStatusCommandFound) {
            CeipInstallerAssistant ceipInstallerAssistant = getCeipInstallerAssistant(devMode);

            boolean ceipStatus = ceipInstallerAssistant.getCeipStatus();

            System.out.println("CEIP STATUS: " + ceipStatus);
         } else {
            // This also rejects a missing value, because equalsIgnoreCase(null) is false. "TRUE"
            // or "False" are accepted.
            if (!("true".equalsIgnoreCase(ceipEnabled) || "false".equalsIgnoreCase(ceipEnabled))) {
               System.err.println(INVALID_CEIP_ENABLED_PARAM);
               throw new Exception(INVALID_CEIP_ENABLED_PARAM);
            }

            CeipInstallerAssistant ceipInstallerAssistant = getCeipInstallerAssistant(devMode);

            // parseBoolean ignores case, which matches the check above.
            ceipInstallerAssistant.updateCeipStatus(Boolean.parseBoolean(ceipEnabled));
         }

   }

	private CeipInstallerAssistant getCeipInstallerAssistant(boolean devMode) throws URISyntaxException {
		// The factory's two-argument method fits the BiFunction of the provider and the domain DN.
		return withDirectory(devMode, ciafactory::getCeipInstallerAssistant);
	}

	/**
	 * Loads ph.properties and hands the LDAP provider of the mode and the domain DN to the factory.
	 * The shared config server starts through it too.
	 */
	public <T> T withDirectory(boolean devMode, BiFunction<LdapConnectionProvider, String, T> factory) throws URISyntaxException {
		Properties props = loadProperties(PROPERTIES_FILE);
		// getConfigProperty throws a RuntimeException if the key is missing.
		String domainDn = getConfigProperty(props, DOMAIN_DN_KEY);

		LdapConnectionProvider ldapProvider = getProvider(devMode, props);
		return factory.apply(ldapProvider, domainDn);
   }

	private Properties loadProperties(String propertiesFileName) throws URISyntaxException {
		Properties props = propertiesLoader.load(propertiesFileName);

		// due to property machineAccount.baseDn defined as ${vmdir.ph.domainDn},
		// we need to get the baseDn from the props and resolve it
		if (props.containsKey(MACHINE_ACCOUNT_BASE_DN_KEY)) {
			String machineAccountBaseDn = getConfigProperty(props, MACHINE_ACCOUNT_BASE_DN_KEY);
			String domainDn = getConfigProperty(props, DOMAIN_DN_KEY);
			// For example, "ou=x,${vmdir.ph.domainDn}" with domain DN "dc=y" becomes "ou=x,dc=y".
			// Other placeholders are left as they are.
			machineAccountBaseDn = machineAccountBaseDn.replace("${" + DOMAIN_DN_KEY + "}", domainDn);

			props.setProperty(MACHINE_ACCOUNT_BASE_DN_KEY, machineAccountBaseDn);
		}

      return props;
   }

	private LdapConnectionProvider getProvider(boolean devMode, Properties props) {
      String scheme = getConfigProperty(props, "vmdir.ph.scheme");
      String host = getConfigProperty(props, "vmdir.ph.host");
      // A port value that is not numeric throws a NumberFormatException.
      int port = Integer.parseInt(getConfigProperty(props, "vmdir.ph.port"));

      LdapConnectionProvider provider = null;

      if (!devMode) {
         // Production mode - authenticate with the machine account
         String machineAccountBaseDn = getConfigProperty(props, MACHINE_ACCOUNT_BASE_DN_KEY);

         // The user name and password keys are needed only in dev mode, and the machine account
         // base DN is needed only here.
         provider = new LdapConnectionProviderVmAfClientImpl(scheme, host, port, machineAccountBaseDn);
      } else {
         // Development mode - authenticate with user name and password
         String userName = getConfigProperty(props, "vmdir.ph.userName");
         String password = getConfigProperty(props, "vmdir.ph.password");

         provider = new LdapConnectionProviderUserDnPasswordImpl(scheme, host, port, userName, password);
      }
      return provider;
   }

	private String getOptionValue(String option, String[] args) {
		String value = null;
		// The loop stops one element before the end, so an option given as the last argument has
		// no value and yields null. For example, ["CEIP_ENABLED"] gives null.
		for (int i = 0; i < args.length - 1; i++) {
			if (option.equals(args[i])) {
				value = args[i + 1];
				break;
			}
		}

		return value;
	}

	/**
	 * Package-private, and returns the value trimmed, so "389 " from the file parses as a port.
	 */
	String getConfigProperty(Properties properties, String key) {
		String value = properties.getProperty(key);
		if (value == null) {
			// only the property names are reported, values may hold credentials
			String msg = String.format("Required configuration property `%s' not found in properties: %s", key,
					properties.stringPropertyNames().toString());
			throw new RuntimeException(msg);
		} else {
			return value.trim();
		}
	}

	/**
	 * Kept as a separate class so the assistant construction can be replaced through the
	 * package-private constructor.
	 */
	static class CeipInstallerAssistantFactory {
		public CeipInstallerAssistant getCeipInstallerAssistant(LdapConnectionProvider provider, String domainDn) {
			return new CeipInstallerAssistant(provider, domainDn);
		}
	}
}
