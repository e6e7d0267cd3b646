/*
 * Checks ADI11Parser against one sample ADI document. The sample is a package holding a title
 * asset, and the title holds a movie and a poster. The document is read from a file, and each
 * failure case is expected to raise a RuntimeException. The ADI constant is public so that
 * AMSADIManagerTest uploads the same document.
 */
package com.sysavio.workflow.util.adi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ADI11ParserTest {

	/**
	 * At the top is the package AMS element (Provider, Provider_ID, Asset_ID, Description). Next
	 * comes a title Asset carrying Title_Brief and Run_Time App_Data, with two nested Assets.
	 * readsPackageTitleAndAssets expects extractAssets to return only the movie and the poster, in
	 * document order.
	 */
	public static final String ADI = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE ADI SYSTEM \"ADI.DTD\">\n"
			+ "<ADI><Metadata><AMS Provider=\"Example Studios\" Provider_ID=\"provider.example\" Asset_ID=\"PKG1\""
			+ " Asset_Class=\"package\" Description=\"Sample package\"/></Metadata>"
			+ "<Asset><Metadata><AMS Provider_ID=\"provider.example\" Asset_ID=\"TTL1\" Asset_Class=\"title\"/>"
			+ "<App_Data App=\"MOD\" Name=\"Title_Brief\" Value=\"Sample Movie\"/>"
			+ "<App_Data App=\"MOD\" Name=\"Run_Time\" Value=\"01:32:00\"/></Metadata>"
			+ "<Asset><Metadata><AMS Asset_ID=\"MOV1\" Asset_Class=\"movie\"/></Metadata><Content Value=\"movie.mpg\"/></Asset>"
			+ "<Asset><Metadata><AMS Asset_ID=\"PST1\" Asset_Class=\"poster\"/></Metadata><Content Value=\"poster.bmp\"/></Asset>"
			+ "</Asset></ADI>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsPackageTitleAndAssets() throws Exception {
		File file = folder.newFile("ADI.XML");
		Files.write(file.toPath(), ADI.getBytes(StandardCharsets.UTF_8));
		ADI11Parser parser = ADI11Parser.newInstance();
		// load here takes a file path; the other tests pass an InputStream.
		parser.load(file.getPath());

		assertEquals("Example Studios", parser.getProvider());
		assertEquals("provider.example", parser.getProviderID());
		assertEquals("PKG1", parser.getPackageAssetID());
		assertEquals("Sample package", parser.getPackageDescription());
		assertEquals("Sample Movie", parser.getBriefTitle());
		assertEquals("01:32:00", parser.getRunTime());
		List<Asset> assets = parser.extractAssets();
		assertEquals(2, assets.size());
		assertEquals("movie", assets.get(0).getContentType());
		assertEquals("MOV1", assets.get(0).getAssetId());
		assertEquals("poster", assets.get(1).getContentType());
		assertEquals("PST1", assets.get(1).getAssetId());
	}

	@Test(expected = RuntimeException.class)
	public void refusesAnAssetWithoutId() {
		ADI11Parser parser = ADI11Parser.newInstance();
		// Removing the text together with its trailing space leaves the poster's AMS element
		// without an Asset_ID. The test only requires that a RuntimeException is thrown by the
		// time extractAssets has run.
		parser.load(new ByteArrayInputStream(ADI.replace("Asset_ID=\"PST1\" ", "").getBytes(StandardCharsets.UTF_8)));
		parser.extractAssets();
	}

	@Test(expected = RuntimeException.class)
	public void refusesADocumentThatIsNotXml() {
		// Both elements are left unclosed, so the input is not well-formed XML.
		ADI11Parser.newInstance().load(new ByteArrayInputStream("<ADI><Metadata>".getBytes(StandardCharsets.UTF_8)));
	}

	@Test(expected = RuntimeException.class)
	public void refusesADocumentThatBreaksTheSchema() {
		// Removing Value from the Run_Time App_Data keeps the XML well-formed. The expected
		// exception must therefore come from checking the document against its declared ADI.DTD.
		ADI11Parser.newInstance().load(new ByteArrayInputStream(ADI.replace(" Value=\"01:32:00\"", "").getBytes(StandardCharsets.UTF_8)));
	}
}
