/*
 * Collects the stored process name, its named parameter values and its named output streams from a
 * StoredProcess command element so that Execute can check and run them. parseCommand fills the
 * three fields in place, and the getters return the fields themselves rather than copies, so
 * Execute reads and changes the same maps. Calling parseCommand again adds to or overwrites
 * earlier entries, because the maps are never cleared.
 */
package com.ralnoro.web.services.xmla;

import com.ralnoro.web.services.OutputStreamer;
import com.ralnoro.web.services.OutputStreamerInterface;
import com.ralnoro.web.services.RBHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * This class is a simple data container to aid in parsing and processing the
 * Execute Command element.
 *
 */

public class CommandBag
{
	/**
	 * Supplies the localized messages for the missing-name faults.
	 */
	private static ResourceBundle rb = RBHelper.getBundle(CommandBag.class);

	protected String                             _storedProcessName;
	/**
	 * Values are the trimmed element text as strings after parsing; Execute later replaces
	 * file-selection values with file location objects in this same map, which is why the value
	 * type is Object.
	 */
	protected Map<String, Object>                _parameters    = new HashMap<String, Object>();    // map of (String) names to values
	/**
	 * Keyed by the stream's name attribute; each value wraps the Stream element it was read from.
	 */
	protected Map<String, OutputStreamerInterface>   _streams       = new HashMap<String, OutputStreamerInterface>(); // map of (String) names to OutputStreamer objects

	/**
	 * @return  the stored process name
	 */
	public String getStoredProcessName()
	{
		return _storedProcessName;
	}

	/**
	 * @return  the parameters
	 */
	public Map<String, Object> getParameters()
	{
		return _parameters;
	}

	/**
	 * @return  the streams
	 */
	public Map<String, OutputStreamerInterface> getStreams()
	{
		return _streams;
	}

	/**
	 * Acts only when the element's local name is StoredProcess, and its namespace is not checked;
	 * any other element leaves the bag unchanged. A StoredProcess element without a name attribute
	 * leaves the name null, and Execute rejects that later.
	 */
	public void parseCommand(OMElement anyElement) throws XMLAException
	{
		OMAttribute attr;
		if ( XMLAConstants.STOREDPROCESS_TAG.equals(anyElement.getLocalName()) )
		{
			// An empty namespace URI means only an unqualified name attribute matches, for the
			// command element and for every child.
			QName nameAttr = new QName("",XMLAConstants.NAME_ATTRIBUTE);
			attr = anyElement.getAttribute(nameAttr);
			if ( attr != null )
				_storedProcessName = attr.getAttributeValue();
			Iterator<OMElement> parameterIter = anyElement.getChildElements();
			while ( parameterIter.hasNext() )
			{
				OMElement childElement = parameterIter.next();
				// Child elements that are neither Parameter nor Stream are skipped without error.
				if ( XMLAConstants.PARAMETER_TAG.equals(childElement.getLocalName()) )
				{
					String parameterName = null;
					attr = childElement.getAttribute(nameAttr);
					if ( attr != null )
						parameterName = attr.getAttributeValue();
					// A missing or empty name is a client fault with code 2000; parsing stops
					// there and entries already added stay in the maps.
					if ( parameterName == null || parameterName.length() == 0 )
					{
						XMLAException e = new XMLAException(rb.getString("CommandBag.missing.parameter.name.ex.txt"));
						e.setErrorCode(2000);
						e.setClientFault(true);
						throw e;
					}
					// A repeated parameter name keeps the last value; for example, a Parameter
					// named year with text " 2004 " is stored as "2004".
					_parameters.put(parameterName, childElement.getText().trim());
				}
				else if ( XMLAConstants.STREAM_TAG.equals(childElement.getLocalName()) )
				{
					String streamName = null;
					attr = childElement.getAttribute(nameAttr);
					if ( attr != null )
						streamName = attr.getAttributeValue();
					if ( streamName == null || streamName.length() == 0 )
					{
						XMLAException e = new XMLAException(rb.getString("CommandBag.missing.stream.name.ex.txt"));
						e.setErrorCode(2000);
						e.setClientFault(true);
						throw e;
					}
					OutputStreamerInterface outputStreamer = new OutputStreamer(streamName, childElement);
					_streams.put(streamName, outputStreamer);
				}
			}
		}
	}
}
