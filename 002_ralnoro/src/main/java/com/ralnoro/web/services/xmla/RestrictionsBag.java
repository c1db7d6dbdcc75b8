/*
 * Turns a RestrictionList element into a map from each restriction's element name to the list of
 * values given for it. parseRestrictions fills the map in one pass, and getMap returns the map
 * itself. A restriction with no usable value is left out, and a repeated restriction name replaces
 * the earlier list.
 */
package com.ralnoro.web.services.xmla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;

/**
 * This class is a simple data container to aid in parsing and processing the
 * Restrictions element.
 *
 */

public class RestrictionsBag
{
	/**
	 * Keys are local element names, so restrictions in different namespaces with the same local
	 * name collide.
	 */
	private Map<String, List<String>> _map = new HashMap<String, List<String>>();

	/**
	 * @return  the Map of restrictions
	 */
	public Map<String, List<String>> getMap()
	{
		return _map;
	}

	/**
	 * A null element or one not named RestrictionList leaves the map untouched.
	 */
	public void parseRestrictions(OMElement restrictionListElement)
	{
		if ( restrictionListElement != null )
		{
			QName qName = restrictionListElement.getQName();
			if ( qName.getLocalPart().equals(XMLAConstants.RESTRICTIONLIST_TAG) )
			{
				Iterator<OMElement> restrictionsIter = restrictionListElement.getChildElements();
				while ( restrictionsIter.hasNext() )
				{
					OMElement restrictionElement = restrictionsIter.next();
					String restrictionName = restrictionElement.getLocalName();

					List<String> list = new ArrayList<String>();
					Iterator<OMNode> childIter = restrictionElement.getChildren();
					while ( childIter.hasNext() )
					{
						OMNode node = childIter.next();
						// A Value child adds its text if non-empty, any other child element adds
						// its own name, and non-blank direct text is added untrimmed. For example,
						// a restriction with Value children a and b gives [a, b]. Other node types
						// such as comments are skipped.
						if ( node.getType() == XMLStreamReader.START_ELEMENT )
						{
							OMElement childElement = (OMElement)node;
							String elementName = childElement.getLocalName();
							if ( elementName.equals("Value") )
							{
								String value = childElement.getText();
								if ( value != null && value.length() > 0 )
									list.add(value);
							}
							else
								list.add(elementName);
						}
						else if ( node.getType() == XMLStreamReader.CHARACTERS )
						{
							OMText childElement = (OMText)node;
							String value = childElement.getText();
							if ( value != null && value.trim().length() > 0 )
								list.add(value);
						}
					}
					if ( ! list.isEmpty() )
						_map.put(restrictionName, list);
				}
			}
		}
	}
}
