/*
 * Holds the XMLA request properties read from a PropertyList element: credentials, the data source
 * string with the provider name picked out of it, and the requested content type. parseProperties
 * fills the fields and overwrites earlier values; unknown properties and elements not named
 * PropertyList are ignored. getContentTypeAsString maps the numeric content type back to its name,
 * which Execute passes on as the schema macro.
 */
package com.ralnoro.web.services.xmla;

import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * This class is a simple data container to aid in parsing and processing the
 * Properties element.
 *
 */

public class PropertiesBag
{
	protected String                  _userName;
	protected String                  _password;
	protected String                  _domain;
	protected String                  _dataSourceInfo;
	protected String                  _providerName;
	/**
	 * The string fields stay null until their property appears.
	 */
	protected int                     _contentType = XMLAConstants.CONTENT_TYPE_SCHEMADATA;  // string valued properties defaulted to null, contentType defaults to SchemaData

	/**
	 * Property names are compared exactly, including case, unlike the Content value, which is
	 * matched without case.
	 */
	private static final String DATASOURCEINFO_TAG = "DataSourceInfo";
	private static final String CONTENT_TAG = "Content";
	private static final String USERNAME_TAG = "UserName";
	private static final String PASSWORD_TAG = "Password";
	private static final String DOMAIN_TAG = "Domain";

	/**
	 * @return  the userName
	 */
	public String getUserName()
	{
		return _userName;
	}

	/**
	 * @return  the password
	 */
	public String getPassword()
	{
		return _password;
	}

	/**
	 * @return  the domain
	 */
	public String getDomain()
	{
		return _domain;
	}

	/**
	 * @return  the dataSourceInfo
	 */
	public String getDataSourceInfo()
	{
		return _dataSourceInfo;
	}

	/**
	 * @return  the providerName
	 */
	public String getProviderName()
	{
		return _providerName;
	}

	/**
	 * @return  the contentType
	 */
	public int getContentType()
	{
		return _contentType;
	}

	/**
	 * @return  the contentType as a string
	 */
	public String getContentTypeAsString()
	{
		// Any code outside the four constants falls to SchemaData, the same as the default; for
		// example, 2 gives "Data" and 7 gives "SchemaData".
		String contentType;
		if ( _contentType == XMLAConstants.CONTENT_TYPE_NONE )
			contentType = XMLAConstants.CONTENT_TYPE_NONE_STRING;
		else if ( _contentType == XMLAConstants.CONTENT_TYPE_SCHEMA )
			contentType = XMLAConstants.CONTENT_TYPE_SCHEMA_STRING;
		else if ( _contentType == XMLAConstants.CONTENT_TYPE_DATA )
			contentType = XMLAConstants.CONTENT_TYPE_DATA_STRING;
		else
			contentType = XMLAConstants.CONTENT_TYPE_SCHEMADATA_STRING;
		return contentType;
	}

	/**
	 * Does nothing for a null element or a local name other than PropertyList, and the namespace
	 * is not checked. When a property repeats, the later value wins.
	 */
	public void parseProperties(OMElement propertyListElement) throws XMLAException
	{
		if ( propertyListElement != null )
		{
			QName qName = propertyListElement.getQName();
			if ( qName.getLocalPart().equals(XMLAConstants.PROPERTYLIST_TAG) )
			{
				Iterator<OMElement> propertyIter = propertyListElement.getChildElements();
				while ( propertyIter.hasNext() )
				{
					OMElement propertyElement = propertyIter.next();
					String propertyName = propertyElement.getLocalName();
					// The text is not trimmed, so a Content value with surrounding whitespace
					// matches none of the names and fails.
					String propertyValue = propertyElement.getText();
					if ( DATASOURCEINFO_TAG.equals(propertyName) )
					{
						_dataSourceInfo = propertyValue;
						// pick the Provider out of the semicolon separated name=value pairs
						String token, tokenName, tokenValue;
						// StringTokenizer skips empty tokens. Each token is split at its first
						// '=', and a token without '=' gives an empty value. For example,
						// "Provider=X;Data Source=Y" yields name Provider and value X on the first
						// token, and the loop stops there. The name is not trimmed, so " Provider"
						// does not match, and without a Provider token the earlier provider name
						// is kept.
						StringTokenizer tokenizer = new StringTokenizer(propertyValue, ";");
						while ( tokenizer.hasMoreTokens() )
						{
							token = tokenizer.nextToken();
							int index = token.indexOf("=");
							if ( index == -1 )
							{
								tokenName = token;
								tokenValue = "";
							}
							else
							{
								tokenName = token.substring(0, index);
								tokenValue = token.substring(index+1);
							}
							if ( "Provider".equalsIgnoreCase(tokenName) )
							{
								_providerName = tokenValue;
								break;
							}
						}
					}
					else if ( CONTENT_TAG.equals(propertyName) )
					{
						// Any other value, including empty text, is a client fault with code 2000
						// and a fixed English message.
						if ( XMLAConstants.CONTENT_TYPE_NONE_STRING.equalsIgnoreCase(propertyValue) )
							_contentType = XMLAConstants.CONTENT_TYPE_NONE;
						else if ( XMLAConstants.CONTENT_TYPE_SCHEMA_STRING.equalsIgnoreCase(propertyValue) )
							_contentType = XMLAConstants.CONTENT_TYPE_SCHEMA;
						else if ( XMLAConstants.CONTENT_TYPE_DATA_STRING.equalsIgnoreCase(propertyValue) )
							_contentType = XMLAConstants.CONTENT_TYPE_DATA;
						else if ( XMLAConstants.CONTENT_TYPE_SCHEMADATA_STRING.equalsIgnoreCase(propertyValue) )
							_contentType = XMLAConstants.CONTENT_TYPE_SCHEMADATA;
						else
						{
							XMLAException e = new XMLAException("Invalid content type.");
							e.setErrorCode(2000);
							e.setClientFault(true);
							throw e;
						}
					}
					else if ( USERNAME_TAG.equals(propertyName) )
						_userName = propertyValue;
					else if ( PASSWORD_TAG.equals(propertyName) )
						_password = propertyValue;
					else if ( DOMAIN_TAG.equals(propertyName) )
						_domain = propertyValue;
					// unknown properties are ignored
				}
			}
		}
	}
}
