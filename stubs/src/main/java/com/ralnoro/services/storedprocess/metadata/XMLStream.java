// Stand-in for the maker's XML stream data source or target, optionally with the schema of its document.
package com.ralnoro.services.storedprocess.metadata;

public class XMLStream extends GenericStream {
	private final String schemaURI, referenceName, referenceNameSpace;

	/** schemaURI null: no schema is known. */
	public XMLStream(String fileref, String description, boolean source, String schemaURI, String referenceName, String referenceNameSpace) {
		super(fileref, description, source);
		this.schemaURI = schemaURI;
		this.referenceName = referenceName;
		this.referenceNameSpace = referenceNameSpace;
	}

	public boolean isSchemaAvailable() {
		return schemaURI != null;
	}

	public String getSchemaURI() {
		return schemaURI;
	}

	/** The schema is referenced by its URI, not copied into the WSDL. */
	public boolean isSchemaToBeEmbeddedInWSDL() {
		return false;
	}

	/** The reference names a schema element (not a type). */
	public boolean isReferenceTypeForSchemaElement() {
		return true;
	}

	public String getReferenceName() {
		return referenceName;
	}

	public String getReferenceNameSpace() {
		return referenceNameSpace;
	}
}
