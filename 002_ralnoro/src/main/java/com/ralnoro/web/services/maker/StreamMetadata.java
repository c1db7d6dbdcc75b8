package com.ralnoro.web.services.maker;

/**
 * The metadata of one data source or data target stream of a stored process.
 */
public class StreamMetadata {

	private String name;
	private int type;
	private boolean isAttachment;
	private boolean required = true;
	private boolean schemaAvailable;
	private String schemaURI;
	private int schemaUsage;
	private int schemaReferenceType;
	private String schemaReferenceName;
	private String schemaReferenceNS;

	/**
	 * @param name the fileref of the stream
	 */
	public StreamMetadata(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return 0 for binary content sent as an attachment, 1 for XML content
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isAttachment() {
		return isAttachment;
	}

	public void setIsAttachment(boolean isAttachment) {
		this.isAttachment = isAttachment;
	}

	/**
	 * @return whether the stream must be given; true unless set otherwise
	 */
	public boolean isRequired() {
		return required;
	}

	public boolean isSchemaAvailable() {
		return schemaAvailable;
	}

	public void setSchemaAvailable(boolean schemaAvailable) {
		this.schemaAvailable = schemaAvailable;
	}

	public String getSchemaURI() {
		return schemaURI;
	}

	public void setSchemaURI(String schemaURI) {
		this.schemaURI = schemaURI;
	}

	/**
	 * @return 0 to embed the schema in the WSDL, 1 to import it by location
	 */
	public int getSchemaUsage() {
		return schemaUsage;
	}

	public void setSchemaUsage(int schemaUsage) {
		this.schemaUsage = schemaUsage;
	}

	/**
	 * @return 0 if the reference names an element, 1 if it names a type
	 */
	public int getSchemaReferenceType() {
		return schemaReferenceType;
	}

	public void setSchemaReferenceType(int schemaReferenceType) {
		this.schemaReferenceType = schemaReferenceType;
	}

	public String getSchemaReferenceName() {
		return schemaReferenceName;
	}

	public void setSchemaReferenceName(String schemaReferenceName) {
		this.schemaReferenceName = schemaReferenceName;
	}

	public String getSchemaReferenceNS() {
		return schemaReferenceNS;
	}

	public void setSchemaReferenceNS(String schemaReferenceNS) {
		this.schemaReferenceNS = schemaReferenceNS;
	}
}
