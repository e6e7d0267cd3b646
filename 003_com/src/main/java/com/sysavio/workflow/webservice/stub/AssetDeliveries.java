/*
 * Turns one ADI package file into asset delivery notifications. call() loads the file with
 * ADI11Parser, waits a fixed pause, then builds one SOAP envelope per extracted asset and posts it
 * to the endpoint in connectionString. generatePayload builds the payload from the material list
 * of generateTargets and the mapped type of generateContentType. Both of those branch on the
 * asset's content type, so they must keep the same set of recognised types. Every material id
 * comes fresh from generateMaterialId, and errors are logged rather than thrown, so the Void
 * result is always null.
 */
package com.sysavio.workflow.webservice.stub;

import com.sysavio.workflow.util.adi.ADI11Parser;
import com.sysavio.workflow.util.adi.Asset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class AssetDeliveries implements Callable<Void> {
	private static final Logger logger = Logger
			.getLogger(AssetDeliveries.class);

	/**
	 * Path handed to the parser's load call. StubWebService passes the attachment's name here,
	 * which is an empty string when the request carried no attachment.
	 */
	String fileName;
	/**
	 * Endpoint URL that SOAPConnection.call posts every message of this task to.
	 */
	String connectionString;
	/**
	 * Upper bound for random material ids. Math.random() lies in [0,1), so ids fall between 0 and
	 * 999999; for example 0.4273 gives 427300. Ids are not zero-padded, so their digit count
	 * varies.
	 */
	private static final long MULTIPLIER = 1000000;
	/**
	 * Pause taken once per task, after parsing and before the first message is sent.
	 */
	private static final int sleepTimeInSeconds = 5;

	private static final String SOAP_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";
	private static final String SOAP_FOOTER = "</soapenv:Body></soapenv:Envelope>";
	private static final String ASSET_DELIVERY_HEADER = "<bbv:asset-delivery-data xmlns:bbv=\"http://cms.directv.com/xml/bbv/wfs-message\">";
	private static final String ASSET_DELIVERY_FOOTER = "</bbv:asset-delivery-data>";

	public AssetDeliveries(String fileName, String connectionString) {
		this.fileName = fileName;
		this.connectionString = connectionString;
	}

	/**
	 * Exceptions from loading, extracting or the pause end the task after logging. Failures while
	 * sending one asset are caught inside generateAssetDeliveryData, so the loop goes on with the
	 * next asset.
	 */
	@Override
	public Void call() {
		try {
			logger.debug("running the parser for " + fileName);
			ADI11Parser parser = ADI11Parser.newInstance();
			parser.load(fileName);
			List<Asset> assets = new ArrayList<Asset>();
			assets = parser.extractAssets();

			logger.debug("ProviderId: " + parser.getProviderID()
					+ ", PackageId: " + parser.getPackageAssetID());
			logger.debug("There are " + assets.size() + " assets:");
			logger.debug("Sleeping for "+sleepTimeInSeconds+" seconds before notifying WatchPoint");			
			// Multiplying 5 seconds by 1000 gives the 5000 ms that Thread.sleep expects. An
			// interrupt lands in the catch below, and then no message is sent at all.
			Thread.sleep(sleepTimeInSeconds*1000); 
			
			// One blocking SOAP call per asset, in list order; each call carries the package-level
			// provider and package ids read once from the parser.
			for (Asset asset : assets) {
				logger.debug(asset);
				// pass the asset, providerAssetId, packageId

				generateAssetDeliveryData(asset,
						parser.getProviderID(), parser.getPackageAssetID());
			}
		} catch (Exception e) {
			logger.error("Error while executing callable ", e);
		}

		return null;
	}

	/**
	 * Parse up the supplied String and returns a DOM Document representing it.
	 * 
	 * @param xmlString
	 *            String to turn into XML DOM Document.
	 * @return The DOM Document representing the supplied XML String.
	 */
	protected Document getDOMDocumentFromString(String xmlString) {
		Document doc = null;
		try {
			// External general and parameter entities and entity-reference expansion are turned
			// off before the builder is created, so entity references in the input are neither
			// fetched nor inlined.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// getBytes() encodes with the platform default charset before the parser reads the
			// bytes back.
			doc = db.parse(new ByteArrayInputStream(xmlString.getBytes()));
			return doc;

		} catch (SAXException ex) {
			// TODO: output the xmlString that is causing the error.
			// TODO: better error handling
			throw new RuntimeException("Could not parse DOM document.", ex);
		} catch (IOException ex) {
			// Each checked parser exception is wrapped in a RuntimeException, so callers need no
			// throws clause.
			throw new RuntimeException("Could not read from template file.", ex);
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException("Error in parser configuration.", ex);
		}
	}

	/**
	 * Builds the asset delivery SOAP message for the asset and sends it to the connection string.
	 * 
	 * @param asset
	 * @param providerId
	 * @param packageId
	 */
	private void generateAssetDeliveryData(Asset asset, String providerId,
			String packageId) {

		try {
			// The envelope is assembled as plain text. The SOAP header and the asset-delivery
			// wrapper open, the payload follows, and the two footers close in reverse order, so
			// the nesting stays balanced.
			StringBuilder stringBuilder = new StringBuilder();

			// create the complete SOAP body
			stringBuilder.append(SOAP_HEADER);
			stringBuilder.append(ASSET_DELIVERY_HEADER);
			stringBuilder.append(generatePayload(asset, providerId, packageId));
			stringBuilder.append(ASSET_DELIVERY_FOOTER);
			stringBuilder.append(SOAP_FOOTER);
			logger.debug("message to be sent: \n" + stringBuilder.toString());

			SOAPMessage message = MessageFactory.newInstance().createMessage();
			MimeHeaders headers = message.getMimeHeaders();
			// SOAP 1.1 over HTTP carries a SOAPAction header; an empty value is sent here.
			headers.addHeader("SOAPAction", "");

			// setContent below replaces the whole SOAP part with the hand-built envelope, so the
			// factory's default empty envelope is not used.
			SOAPPart soapPart = message.getSOAPPart();
			// add the body
			soapPart.setContent(new StreamSource(new StringReader(stringBuilder
					.toString())));

			// send the message
			SOAPConnection connection = SOAPConnectionFactory.newInstance()
					.createConnection();
			try {
				SOAPMessage reply = connection.call(message, connectionString);
				SOAPBody body = reply.getSOAPBody();
				// A fault in the reply is rethrown as SOAPException, so it reaches the outer catch
				// and is logged like a transport error.
				if (body.getFault() != null) {
					SOAPFault fault = body.getFault();
					throw new SOAPException("Got a soap fault in the response: "
							+ fault.getFaultString());
				}
			} finally {
				// Closing in finally releases the connection even when the call fails or returns a
				// fault.
				connection.close();
			}

		} catch (Exception ex) {
			// Failures are only logged, so call() moves on to the next asset.
			logger.error("Could not send SOAP message.", ex);
		}
	}

	/**
	 * Private helper method for generating materialIds.
	 * @return
	 */
	private String generateMaterialId() {
		String result = null;
		// The cast truncates toward zero, so the result is a whole number below MULTIPLIER.
		long randomNumber = (long) (MULTIPLIER * Math.random());
		result = String.valueOf(randomNumber);
		return result;
	}

	/**
	 * Private helper method for generating the targets.
	 * @param asset
	 * @return
	 */
	private String generateTargets(Asset asset) {
		// Stays empty for an unrecognised content type, which leaves an empty materials element. A
		// null content type throws NullPointerException, which is caught and logged in
		// generateAssetDeliveryData.
		String result = "";
		// based on the contentType
		if (asset.getContentType().equals("movie")) {
			String mpeg2MateId = generateMaterialId();
			String mpeg4MateId = generateMaterialId();
			String vc1MateId = generateMaterialId();

			result = new StringBuilder()
					.append("<material> <house-material-id>h")
					.append(mpeg2MateId).append("</house-material-id>")
					.append("<target>MPEG2</target>")
					.append("<broadcast-material-id>b").append(mpeg2MateId)
					.append("</broadcast-material-id> </material>")
					.append("<material> <house-material-id>h")
					.append(mpeg4MateId).append("</house-material-id>")
					.append("<target>MPEG4</target>")
					.append("<broadcast-material-id>b").append(mpeg4MateId)
					.append("</broadcast-material-id> </material>")
					.append("<material> <house-material-id>h")
					.append(vc1MateId).append("</house-material-id>")
					.append("<target>VC1</target>")
					.append("<broadcast-material-id>b").append(vc1MateId)
					.append("</broadcast-material-id> </material>").toString();

		} else if (asset.getContentType().equals("preview")) {
			// Previews get the same three materials plus FlashNB and FlashBB. Those two reuse the
			// MPEG4 id for their broadcast id and have no house id.
			String mpeg2MateId = generateMaterialId();
			String mpeg4MateId = generateMaterialId();
			String vc1MateId = generateMaterialId();

			result = new StringBuilder()
					.append("<material> <house-material-id>h")
					.append(mpeg2MateId).append("</house-material-id>")
					.append("<target>MPEG2</target>")
					.append("<broadcast-material-id>b").append(mpeg2MateId)
					.append("</broadcast-material-id> </material>")
					.append("<material> <house-material-id>h")
					.append(mpeg4MateId).append("</house-material-id>")
					.append("<target>MPEG4</target>")
					.append("<broadcast-material-id>b").append(mpeg4MateId)
					.append("</broadcast-material-id> </material>")
					.append("<material> <house-material-id>h")
					.append(vc1MateId).append("</house-material-id>")
					.append("<target>VC1</target>")
					.append("<broadcast-material-id>b").append(vc1MateId)
					.append("</broadcast-material-id> </material>")
					.append("<material>").append("<target>FlashNB</target>")
					.append("<broadcast-material-id>b").append(mpeg4MateId)
					.append("</broadcast-material-id> </material>")
					.append("<material>").append("<target>FlashBB</target>")
					.append("<broadcast-material-id>b").append(mpeg4MateId)
					.append("</broadcast-material-id> </material>").toString();

		} else if (asset.getContentType().equals("poster")) {
			// Posters, like the two single-material branches below, get one id for one target: BMP
			// here, IFRAME for complete or background, PNG for closed or open.
			String materialId = generateMaterialId();
			result = new StringBuilder()
					.append("<material> <house-material-id>h")
					.append(materialId).append("</house-material-id>")
					.append("<target>BMP</target>")
					.append("<broadcast-material-id>b").append(materialId)
					.append("</broadcast-material-id></material>").toString();
		} else if (asset.getContentType().equals("complete")
				|| asset.getContentType().equals("background")) {
			String materialId = generateMaterialId();
			result = new StringBuilder()
					.append("<material> <house-material-id>h")
					.append(materialId).append("</house-material-id>")
					.append("<target>IFRAME</target>")
					.append("<broadcast-material-id>b").append(materialId)
					.append("</broadcast-material-id></material>").toString();
		} else if (asset.getContentType().equals("closed")
				|| asset.getContentType().equals("open")) {
			String materialId = generateMaterialId();
			result = new StringBuilder()
					.append("<material> <house-material-id>h")
					.append(materialId).append("</house-material-id>")
					.append("<target>PNG</target>")
					.append("<broadcast-material-id>b").append(materialId)
					.append("</broadcast-material-id></material>").toString();
		}
		return result;
	}

	/**
	 * Private helper method for generating payload.
	 * @param asset
	 * @param providerId
	 * @param packageId
	 * @return
	 */
	private String generatePayload(Asset asset, String providerId,
			String packageId) {
		// Elements are written in this order: materials, content-type, provider-id, asset-id,
		// package-asset-id. Ids are appended as given.
		String result = "";
		result = new StringBuilder()
				.append("<materials>")
				.append(generateTargets(asset))
				.append("</materials>")
				.append("<content-type>")
				.append(generateContentType(asset))
				.append("</content-type>")
				.append("<provider-id>")
				.append(providerId)
				.append("</provider-id>")
				.append("<asset-id>")
				.append(asset.getAssetId())
				.append("</asset-id>")
				.append("<package-asset-id>")
				.append(packageId)
				.append("</package-asset-id>").toString();
		return result;
	}

	/**
	 * Private helper method for generating content-type.
	 * @param asset
	 * @return
	 */
	private String generateContentType(Asset asset) {
		// movie, preview and poster pass through unchanged, complete and background become
		// homepage, and closed and open become rowad. Any other type leaves null, which
		// StringBuilder.append writes as the text null.
		String result = null;
		if (asset.getContentType().equals("movie")
				|| asset.getContentType().equals("preview")
				|| asset.getContentType().equals("poster")) {
			result = asset.getContentType();
		} else if (asset.getContentType().equals("complete")
				|| asset.getContentType().equals("background")) {
			result = "homepage";
		} else if (asset.getContentType().equals("closed")
				|| asset.getContentType().equals("open")) {
			result = "rowad";
		}
		return result;
	}
}
