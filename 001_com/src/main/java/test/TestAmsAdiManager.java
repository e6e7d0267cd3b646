/*
 * Runs one package provisioning through AMSADIManager with a ProvisionProfile built from fixed
 * values plus the ams.server, ams.port and ftp.server system properties, which default to
 * localhost and 5000. The five package identity fields are passed as null, and an AmsAdiException
 * is reported on standard output instead of being rethrown.
 */
package test;

import com.sysavio.amsadi.AMSADIManager;
import com.sysavio.amsadi.AmsAdiException;
import com.sysavio.amsadi.ProvisionProfile;

public class TestAmsAdiManager {
	
	public static void main(String[] args){
		
		String uniqueProviderId = "provider.example";
		String packageAssetId = "FNLV6025200000000002";
		String adiVersion = "ISA1.4";
		String adiVODSpecVersion = "CableLabsVOD1.1";
		String amsServerIP = System.getProperty("ams.server", "localhost");
		String amsPort = System.getProperty("ams.port", "5000");
		String ftpServerIP = System.getProperty("ftp.server", "localhost");
		String ftpUsername = "anonymous";
		String ftpPassword = "anonymous";
		String packagedir = "\\moviePackage";
		ProvisionProfile profile = new ProvisionProfile(
											amsServerIP, 
											amsPort, 
											ftpServerIP, 
											ftpUsername, 
											ftpPassword, 
											packagedir, 
											adiVersion, 
											adiVODSpecVersion, 
											null, 
											null, 
											null, 
											null, 
											null);
		
		AMSADIManager manager = new AMSADIManager(profile);
		try {
			manager.provisionPackage();
			System.out.println("*****Package provisioning completed successfully*****");
		} catch (AmsAdiException e) {
			// An AmsAdiException built from a cause alone returns null here, so the printed line
			// would read "ERROR: null".
			sendAssetArrivalFailure(e.getMessage());
		}
		
		
	}

	private static void sendAssetArrivalFailure(String message) {
		System.out.println("ERROR: " + message );
		
	}

}
