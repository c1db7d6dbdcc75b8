package com.ralnoro.web.services;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class TransformerFactoryFactoryTest {

	private static final String STYLESHEET = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><out><xsl:value-of select=\"doc\"/></out></xsl:template></xsl:stylesheet>";

	@Test
	public void transformsPlainDocumentsButRefusesExternalEntities() throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactoryFactory.newFactory().newTransformer(new StreamSource(new StringReader(STYLESHEET)))
				.transform(new StreamSource(new StringReader("<doc>plain</doc>")), new StreamResult(out));
		assertTrue(out.toString().contains("<out>plain</out>"));

		File dtd = File.createTempFile("external", ".dtd");
		dtd.deleteOnExit();
		FileWriter w = new FileWriter(dtd);
		w.write("<!ENTITY secret \"from outside\">");
		w.close();
		String doc = "<!DOCTYPE doc SYSTEM \"" + dtd.toURI() + "\"><doc>&secret;</doc>";
		try {
			TransformerFactoryFactory.newFactory().newTransformer(new StreamSource(new StringReader(STYLESHEET)))
					.transform(new StreamSource(new StringReader(doc)), new StreamResult(new StringWriter()));
			fail("an external DTD was read");
		} catch (TransformerException expected) {
		}
	}
}
