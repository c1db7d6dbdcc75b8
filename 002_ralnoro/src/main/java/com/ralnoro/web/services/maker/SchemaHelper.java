/*
 * Builds the XML Schema model that describes stored-process operations as web-service requests and
 * responses, using Apache XmlSchema objects. createSchema walks each stored-process metadata
 * entry. For each one it adds a request element and named types for parameters, source tables,
 * target tables and input streams, then a response element built by createResponse. Parameter
 * elements come from getInputParmsType, which sends each prompt definition to a matching getElFor
 * method. That method types the element, records an internal type on the ParameterMetadata, and
 * may append named helper types to a shared list that is added to the schema after every parameter
 * is handled. Table pieces and the package import are created lazily and reused by looking them up
 * first.
 */
package com.ralnoro.web.services.maker;

import com.ralnoro.framework.annotation.services.ServerEnvironment;
import com.ralnoro.prompts.definitions.DataSourceColumnDefinitionInterface;
import com.ralnoro.prompts.definitions.DataSourceDefinitionInterface;
import com.ralnoro.prompts.definitions.DateDefinitionInterface;
import com.ralnoro.prompts.definitions.DateRangeDefinitionInterface;
import com.ralnoro.prompts.definitions.DoubleDefinitionInterface;
import com.ralnoro.prompts.definitions.DoubleRangeDefinitionInterface;
import com.ralnoro.prompts.definitions.FileSelectionInterface;
import com.ralnoro.prompts.definitions.IntegerDefinitionInterface;
import com.ralnoro.prompts.definitions.IntegerRangeDefinitionInterface;
import com.ralnoro.prompts.definitions.OLAPMemberNameDefinitionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.SASLibraryDefinitionInterface;
import com.ralnoro.prompts.definitions.StringRangeDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.PhysicalTableInterface;
import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.ValueItem;
import com.ralnoro.web.services.RBHelper;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexContent;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaContentProcessing;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaImport;
import org.apache.ws.commons.schema.XmlSchemaMaxInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaMinInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaPatternFacet;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.constants.Constants;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.apache.ws.commons.schema.utils.NamespacePrefixList;
import org.springframework.stereotype.Service;
import org.springframework.xml.xsd.XsdSchema;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class for schema generation.
 */
@ServerEnvironment
@Service
public class SchemaHelper {

	/**
	 * Source of the package schema that importPackageSchema reads on every call. It must be set
	 * through setPackageSchema before a response is built for a package-capable stored process.
	 */
	private XsdSchema packageSchemaSource;
	/**
	 * Localized bundle used here only for the text of WSGenerationException messages, when a
	 * stream schema or the attachment schema resource cannot be loaded.
	 */
	private ResourceBundle rb = RBHelper.getBundle(SchemaHelper.class);

	private static final Logger LOGGER = Logger.getLogger(SchemaHelper.class);
	/**
	 * Read once at class load from the system property sas.biws.schema.formattedenums. When true,
	 * enumeration facets use each value's toString(); when false, a ValueItem contributes its raw
	 * value string instead.
	 */
	private static final boolean FORMAT_ENUMS = Boolean.getBoolean("sas.biws.schema.formattedenums");
	
	/**
	 * Tells createMissingForType how to extend its base: Simple for a simple base such as xsd:int
	 * or a named enumeration, Complex for a named helper complex type that holds an Item sequence.
	 */
	public enum ContentType {
		Simple, Complex
	}

	/**
	 * Injection point for the package schema used by importPackageSchema.
	 */
	public void setPackageSchema(XsdSchema packageSchema){
		packageSchemaSource = packageSchema;
	}
	
	/**
	 * A null name leaves the type anonymous so it can be set directly on one element. Callers that
	 * give a name also add the type to the schema's items themselves, as getInputParmsType does
	 * with helper types.
	 */
	public static XmlSchemaSimpleType createSimpleType(XmlSchema targetSchema, String name) {
		XmlSchemaSimpleType type = new XmlSchemaSimpleType(targetSchema);
		if (name != null) {
			type.setName(name);
		}
		return type;
	}

	/**
	 * Only the name is set; type and occurrence bounds are left to the caller, so the library
	 * defaults apply until changed.
	 */
	public static XmlSchemaElement createElementWithName(String name) {
		XmlSchemaElement el = new XmlSchemaElement();
		el.setName(name);
		return el;
	}

	/**
	 * Anonymous variant, meant to be set straight onto an element rather than referenced by QName.
	 */
	public static XmlSchemaComplexType createComplexType(XmlSchema targetSchema) {
		return createComplexType(targetSchema, null);
	}

	public static XmlSchemaComplexType createComplexType(XmlSchema targetSchema, String typeName) {
		XmlSchemaComplexType ret = new XmlSchemaComplexType(targetSchema);
		if (typeName != null) {
			ret.setName(typeName);
		}
		return ret;
	}
	
	/**
	 * Wraps a base type in an anonymous complex type that adds an optional "missing" attribute, so
	 * a request can mark a value as missing instead of supplying one. The result has no name and
	 * is set directly as the prompt element's type. The base is given by QName: either a built-in
	 * type or a named helper type in the target namespace, which the caller must queue so the
	 * reference resolves.
	 */
	public static XmlSchemaComplexType createMissingForType(XmlSchema targetSchema, QName type, ContentType contentType){
		XmlSchemaComplexType ret = new XmlSchemaComplexType(targetSchema);
		
		XmlSchemaContentModel contentModel = null;
		XmlSchemaContent content = null;
		
		XmlSchemaAttribute missingAttr = new XmlSchemaAttribute();
		missingAttr.setName("missing");
				
		XmlSchemaSimpleType missingType = new XmlSchemaSimpleType(targetSchema);
		missingAttr.setSchemaType(missingType);
		
		XmlSchemaSimpleTypeRestriction missingRestriction = new XmlSchemaSimpleTypeRestriction();
		missingRestriction.setBaseTypeName(Constants.XSD_STRING);
		// XSD patterns match the whole value, so the attribute takes exactly one character that is
		// an underscore, a dot or an uppercase letter. For example missing="A" and missing="." are
		// valid, while "AB" and "a" are not.
		missingRestriction.getFacets().add(new XmlSchemaPatternFacet("[_.A-Z]", false));
		missingType.setContent(missingRestriction);
		
		// XML Schema only lets attributes be added to a simple base through a simple-content
		// extension. A complex base, such as a helper holding an Item sequence, needs a
		// complex-content extension. So the caller must pick the ContentType that matches what the
		// QName names.
		switch (contentType){
			case Complex: {
				contentModel = new XmlSchemaComplexContent();
				XmlSchemaComplexContentExtension complexExtension = new XmlSchemaComplexContentExtension();
				contentModel.setContent(complexExtension);
				complexExtension.setBaseTypeName(type);
				complexExtension.getAttributes().add(missingAttr);
				content = complexExtension;
				break;
			}
			case Simple: {
				contentModel = new XmlSchemaSimpleContent();
				XmlSchemaSimpleContentExtension simpleExtension = new XmlSchemaSimpleContentExtension();
				contentModel.setContent(simpleExtension);
				simpleExtension.setBaseTypeName(type);
				simpleExtension.getAttributes().add(missingAttr);
				content = simpleExtension;
				break;
			}
			default:
				break;
		}
				
		contentModel.setContent(content);
		// The resulting type is anonymous, so the caller sets it as an element's type instead of
		// adding it to the schema's items.
		ret.setContentModel(contentModel);
		
		return ret;
	}

	/**
	 * Uses xsd:string as the restriction base for the enumeration.
	 */
	public static XmlSchemaSimpleType createEnumerationSimpleType(XmlSchema targetSchema, Iterator<?> it) {
		return createEnumerationSimpleType(targetSchema, it, Constants.XSD_STRING);
	}

	/**
	 * Consumes the iterator fully, and each item becomes one enumeration facet in iteration order,
	 * duplicates included. The base QName sets the lexical space the values must also satisfy,
	 * e.g. xsd:int for integer lists. Each value is XML-escaped first, so a value A&B is stored as
	 * A&amp;B.
	 */
	public static XmlSchemaSimpleType createEnumerationSimpleType(XmlSchema targetSchema, Iterator<?> it, QName base) {
		XmlSchemaSimpleType ret = createSimpleType(targetSchema, null);
		XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
		ret.setContent(restriction);
		restriction.setBaseTypeName(base);
		while (it.hasNext()) {
			Object obj = it.next();
			String enumValue = null;
			if (!FORMAT_ENUMS && obj instanceof ValueItem){
				enumValue = ((ValueItem)obj).getValueAsString();
			} else {
				enumValue = obj.toString();
			}
			restriction.getFacets().add(new XmlSchemaEnumerationFacet(StringEscapeUtils.escapeXml(enumValue), false));
		}
		return ret;
	}

	/**
	 * Types an integer prompt's element and records INT or INTARRAY on parameterMetadata. A static
	 * value list with user values disallowed becomes an enumeration. Otherwise single selection
	 * gets xsd:int or a bounded restriction, and multi-selection gets a wrapper type with a
	 * repeated Item child. When missing values are supported, the element instead gets an
	 * anonymous extension of a named helper type. That helper goes into helperTypes, and the
	 * caller must add the list to the schema.
	 */
	public void getElForIntDef(final ParameterMetadata parameterMetadata, XmlSchemaElement el, IntegerDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) throws WSGenerationException {

		// Kept because el is reassigned to the inner Item element in the array branches, while
		// some type assignments must still reach the prompt's own element.
		XmlSchemaElement rootPromptItemElement = el;
		
		SupportedSpecialValues specialValues = def.getSupportedSpecialValues();
		// Nillable, together with the missing attribute added later, lets a request leave the
		// value empty explicitly. The support is also recorded on parameterMetadata.
		if (specialValues.isMissingValuesSupported()){
			parameterMetadata.setIsMissingValuesSupported(true);
			el.setNillable(true);
		}

		//Set the default value, if applicable
		if (def.isDefaultValueSet()) {
			// The default is applied only when the stored object is an Integer; any other object
			// is ignored. isFixed decides whether it becomes the element's fixed value or its
			// default, which XSD does not allow together.
			if (def.getDefaultValue() != null) {
				Object o = def.getDefaultValue();
				String value = StringEscapeUtils.escapeXml(o.toString());
				if (o instanceof Integer) {
					if (def.isFixed()) {
						el.setFixedValue(value);
					} else {
						el.setDefaultValue(value);
					}
				}
			}
		}
		//A static value provider without user values restricts the element to the provided values
		ValueProviderInterface provider = def.getValueProvider();
		// Only StaticValueProvider values are expanded, read with the JVM default locale. A result
		// that is not a List leaves valuesList null, which the branches below treat like an empty
		// list.
		if (provider != null && !def.isAllowUserValues() && provider instanceof StaticValueProvider) {
			List valuesList = null;
			Object o = null;
			try {
				o = provider.getValues(Locale.getDefault());
				if (o instanceof List) {
					valuesList = (List) o;
				}
			} catch (ValueProviderException e) {
				// A provider failure aborts the whole call, and getInputParmsType does not catch
				// it, so no parameters type is produced.
				throw new WSGenerationException(e);
			}
			if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION) {
				parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_INT);
				// With a null or empty list, no type is assigned in this branch and the method
				// ends there.
				if (valuesList != null && valuesList.size() > 0) {
					// Example with helper name X: the prompt element gets an anonymous type
					// extending {target namespace}X with the missing attribute, and a simpleType
					// named X restricting xsd:int to the listed values is queued in helperTypes.
					if (specialValues.isMissingValuesSupported()){
						String helperTypeName = Util.getHelperTypeName(def.getPromptName());
						QName helperType = new QName(targetSchema.getTargetNamespace(), helperTypeName);
						el.setType(createMissingForType(targetSchema, helperType, ContentType.Simple));
						XmlSchemaSimpleType simpleHelperType = createEnumerationSimpleType(targetSchema, valuesList.iterator(), Constants.XSD_INT);
						simpleHelperType.setName(helperTypeName);
						helperTypes.add(simpleHelperType);
					} else {
						el.setType(createEnumerationSimpleType(targetSchema, valuesList.iterator(), Constants.XSD_INT));
					}
					return;
				}
			} else {
				parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_INTARRAY);
				//Here we have to decide if we need to set minOccurs and/or maxOccurs on the array's element
				Long minOccurs = null;
				// Counts of zero or below mean no minimum. For example, a minimum count of -1
				// gives minOccurs 0, and 2 gives minOccurs 2.
				if (def.getMinimumValueCount() <= ZERO_LONG){
					minOccurs = ZERO_LONG;
				} else {
					minOccurs = Long.valueOf(def.getMinimumValueCount());
				}
				Long maxOccurs = null;
				// A negative maximum, or exactly Integer.MAX_VALUE, means no upper limit and
				// becomes Long.MAX_VALUE, which the XmlSchema library writes as unbounded. A
				// maximum of 5 gives maxOccurs 5.
				if (def.getMaximumValueCount() < ZERO_LONG || def.getMaximumValueCount() == Integer.MAX_VALUE) {
					maxOccurs = Long.MAX_VALUE;
				} else {
					maxOccurs = Long.valueOf(def.getMaximumValueCount());
				}
				// The prompt element extends the named complex helper. The missing attribute
				// therefore sits on the outer element, while the cardinality sits on the Item
				// child inside the helper's sequence.
				if (specialValues.isMissingValuesSupported()){
					String helperTypeName = Util.getHelperTypeName(def.getPromptName());
					el.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Complex));
					XmlSchemaComplexType helper = createComplexType(targetSchema, helperTypeName);
					helperTypes.add(helper);
					XmlSchemaSequence sequence = new XmlSchemaSequence();
					helper.setParticle(sequence);
					el = createElementWithName("Item");
					sequence.getItems().add(el);
					el.setMinOccurs(minOccurs);
					el.setMaxOccurs(maxOccurs);
					// Items are restricted to the provided values only when the list has entries;
					// otherwise Item is left without a type.
					if (valuesList != null && valuesList.size() > 0) {
						XmlSchemaSimpleType simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator(), Constants.XSD_INT);
						el.setType(simpleType);
					}
				} else {
					// No missing values: an anonymous wrapper with one Item child.
					// rootPromptItemElement receives it because el already points at the new Item.
					XmlSchemaComplexType elType = new XmlSchemaComplexType(targetSchema);
					XmlSchemaSequence sequence=new XmlSchemaSequence();
					el = createElementWithName("Item");
					sequence.getItems().add(el);
					elType.setParticle(sequence);
					rootPromptItemElement.setType(elType);
					el.setMinOccurs(minOccurs);
					el.setMaxOccurs(maxOccurs);
					if (valuesList != null && valuesList.size() > 0) {
						XmlSchemaSimpleType simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator(), Constants.XSD_INT);
						el.setType(simpleType);
					}
				}
			}
		} else if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION) {
			parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_INT);
			int minVal = def.getMinimum();
			int maxVal = def.getMaximum();
			// Only the full int range counts as unrestricted. For example, min Integer.MIN_VALUE
			// with max Integer.MAX_VALUE gives plain xsd:int, while any narrower limit on either
			// side builds a restriction.
			if (minVal <= Integer.MIN_VALUE && maxVal >= Integer.MAX_VALUE) {
				if (specialValues.isMissingValuesSupported()){
					el.setType(createMissingForType(targetSchema, Constants.XSD_INT, ContentType.Simple));
				} else {
					el.setSchemaTypeName(Constants.XSD_INT);
				}
			} else {
				XmlSchemaSimpleType simpleType = createSimpleType(targetSchema, null);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				simpleType.setContent(restriction);
				restriction.setBaseTypeName(Constants.XSD_INT);
				// Bounds become facets only when positive. Min 0 with max 100 yields a restriction
				// with maxInclusive 100 alone, and min -10 adds no minInclusive facet.
				if (minVal > 0) {
					restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(minVal, false));
				}
				if (maxVal > 0) {
					restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(maxVal, false));
				}
				// The restriction is named and queued so the missing-attribute extension can
				// reference it by QName, since an extension base cannot be an anonymous type.
				if (specialValues.isMissingValuesSupported()){
					String helperTypeName = Util.getHelperTypeName(def.getPromptName());
					simpleType.setName(helperTypeName);
					helperTypes.add(simpleType);
					rootPromptItemElement.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Simple));
				} else {
					rootPromptItemElement.setType(simpleType);
				}
			}
		} else {
			parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_INTARRAY);
			//Here we have to decide if we need to set minOccurs and/or maxOccurs on the array's element
			Long minOccurs = null;
			// Same cardinality mapping as in the static-list branch above.
			if (def.getMinimumValueCount() <= ZERO_LONG){
				minOccurs = ZERO_LONG;
			} else {
				minOccurs = Long.valueOf(def.getMinimumValueCount());
			}
			Long maxOccurs = null;
			if (def.getMaximumValueCount() < ZERO_LONG || def.getMaximumValueCount() == Integer.MAX_VALUE){
				maxOccurs = Long.MAX_VALUE;
			} else {
				maxOccurs = Long.valueOf(def.getMaximumValueCount());
			}
			int minVal = def.getMinimum();
			int maxVal = def.getMaximum();
			XmlSchemaComplexType elType = null;
			// The outer complex type is either the named helper, referenced through a
			// missing-attribute extension, or an anonymous type set directly on the prompt
			// element. Either way it receives the Item sequence below.
			if (specialValues.isMissingValuesSupported()){
				String helperTypeName = Util.getHelperTypeName(def.getPromptName());
				el.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Complex));
				elType = createComplexType(targetSchema, helperTypeName);
				helperTypes.add(elType);
			} else {
				elType = createComplexType(targetSchema);
				el.setType(elType);
			}
			XmlSchemaSequence sequence=new XmlSchemaSequence();
			el = createElementWithName("Item");
			sequence.getItems().add(el);	
			elType.setParticle(sequence);
			el.setMinOccurs(minOccurs);
			el.setMaxOccurs(maxOccurs);
			// Each Item gets the same range rules as single selection, but inline: no named helper
			// is made for the Item's own type, even with missing values.
			if (minVal <= Integer.MIN_VALUE && maxVal >= Integer.MAX_VALUE) {
				el.setSchemaTypeName(Constants.XSD_INT);
			} else {
				XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(targetSchema);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				simpleType.setContent(restriction);
				restriction.setBaseTypeName(Constants.XSD_INT);
				if (minVal > 0) {
					restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(minVal, false));
				}
				if (maxVal > 0) {
					restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(maxVal, false));
				}
				el.setType(simpleType);
			}
		}		
	}
		
	/**
	 * Types a text prompt with the same layout as the integer variant, using STRING or STRINGARRAY
	 * internal types and length facets instead of value bounds. It adds one case: a static
	 * single-selection list of exactly two values that read true and false becomes xsd:boolean,
	 * with internal type BOOLEAN.
	 */
	public void getElForTextDef(final ParameterMetadata parameterMetadata, XmlSchemaElement el, TextDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) throws WSGenerationException {

		XmlSchemaElement rootPromptItemElement = el;
		
		SupportedSpecialValues specialValues = def.getSupportedSpecialValues();
		if (specialValues.isMissingValuesSupported()){
			parameterMetadata.setIsMissingValuesSupported(true);
			el.setNillable(true);
		}

		//Set the default value, if applicable
		if (def.isDefaultValueSet()) {
			if (def.getDefaultValue() != null) {
				Object o = def.getDefaultValue();
				String value = StringEscapeUtils.escapeXml(o.toString());
				// Only String defaults are written; other default objects are ignored.
				if (o instanceof String) {
					if (def.isFixed()) {
						el.setFixedValue(value);
					} else {
						el.setDefaultValue(value);
					}
				}
			}
		}	
		//A static value provider without user values restricts the element to the provided values
		ValueProviderInterface provider = def.getValueProvider();
		if (provider != null && !def.isAllowUserValues() && provider instanceof StaticValueProvider) {
			List valuesList = null;
			Object o = null;
			try {
				o = provider.getValues(Locale.getDefault());
				if (o instanceof List) {
					valuesList = (List) o;
				}
			} catch (ValueProviderException e) {
				throw new WSGenerationException(e);
			}
			if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION) {
				parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRING);
				//Here we are going to check if the two are (relatively) boolean values. If they are, make that a boolean
				if (valuesList != null && valuesList.size() == 2){
					ValueItem vi1 = null, vi2 = null;
					o = valuesList.get(0);
					if (o instanceof ValueItem){
						vi1 = (ValueItem)o;
					}
					o = valuesList.get(1);
					if (o instanceof ValueItem){
						vi2 = (ValueItem)o;
					}
					if (vi1 != null && vi2 != null){
						Object v1 = vi1.getValue();
						Object v2 = vi2.getValue();
						if (((v1.toString().equals("true") && v2.toString().equals("false")) || (v1.toString().equals("false") && v2.toString().equals("true")))){
							parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_BOOLEAN);
							if (specialValues.isMissingValuesSupported()){
								// The boolean case uses the built-in type directly, so no helper
								// type is queued even when missing values are supported.
								rootPromptItemElement.setType(createMissingForType(targetSchema, Constants.XSD_BOOLEAN, ContentType.Simple));
							} else {
								rootPromptItemElement.setSchemaTypeName(Constants.XSD_BOOLEAN);
							}
							return;
						}
					}
				}				
				// Any non-empty list, including a two-entry list that is not a boolean pair,
				// becomes an xsd:string enumeration.
				if (valuesList != null && valuesList.size() > 0) {					
					XmlSchemaSimpleType simpleType = null;
					if (specialValues.isMissingValuesSupported()){
						String helperTypeName = Util.getHelperTypeName(def.getPromptName());
						rootPromptItemElement.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Simple));
						simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator());
						simpleType.setName(helperTypeName);						
						helperTypes.add(simpleType);
					} else {
						simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator());
						rootPromptItemElement.setType(simpleType);
					}
					return;
				}
			} else {
				parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGARRAY);
				//Here we have to decide if we need to set minOccurs and/or maxOccurs on the array's element
				Long minOccurs = null;
				if (def.getMinimumValueCount() <= ZERO_LONG){
					minOccurs = ZERO_LONG;
				} else {
					minOccurs = Long.valueOf(def.getMinimumValueCount());
				}
				Long maxOccurs = null;
				if (def.getMaximumValueCount() < ZERO_LONG || def.getMaximumValueCount() == Integer.MAX_VALUE){
					maxOccurs = Long.MAX_VALUE;
				} else {
					maxOccurs = Long.valueOf(def.getMaximumValueCount());
				}
				// When missing values are supported, the outer extension references the named
				// helper, and the helper carries the Item sequence with the list's enumeration.
				if (specialValues.isMissingValuesSupported()){
					String helperTypeName = Util.getHelperTypeName(def.getPromptName());
					XmlSchemaType elType = createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Complex);
					el.setType(elType);					
					XmlSchemaComplexType helperType = createComplexType(targetSchema, helperTypeName);
					helperTypes.add(helperType);
					//The array is an Item element whose minOccurs and maxOccurs carry the cardinality
					XmlSchemaSequence sequence=new XmlSchemaSequence();
					helperType.setParticle(sequence);
					el = createElementWithName("Item");
					sequence.getItems().add(el);
					el.setMinOccurs(minOccurs);
					el.setMaxOccurs(maxOccurs);
					if (valuesList != null && valuesList.size() > 0) {
						XmlSchemaSimpleType simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator());
						el.setType(simpleType);
					}
				} else {
					XmlSchemaComplexType elType = createComplexType(targetSchema);
					el.setType(elType);
					XmlSchemaSequence sequence=new XmlSchemaSequence();
					elType.setParticle(sequence);
					el = createElementWithName("Item");
					sequence.getItems().add(el);
					el.setMinOccurs(minOccurs);
					el.setMaxOccurs(maxOccurs);
					if (valuesList != null && valuesList.size() > 0) {
						XmlSchemaSimpleType simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator());
						el.setType(simpleType);
					}
				}
			}
		} else if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION) {
			parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRING);
			int minLength = def.getMinimumLength();
			int maxLength = def.getMaximumLength();
			// Lengths of zero or less mean no limit. Min 0 with max 0 gives plain xsd:string,
			// while min 0 with max 8 gives a restriction holding only maxLength 8.
			if (minLength <= 0 && maxLength <= 0) {
				if (specialValues.isMissingValuesSupported()){
					el.setType(createMissingForType(targetSchema, Constants.XSD_STRING, ContentType.Simple));
				} else {
					el.setSchemaTypeName(Constants.XSD_STRING);
				}
			} else {
				XmlSchemaSimpleType simpleType = createSimpleType(targetSchema, null);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				simpleType.setContent(restriction);
				restriction.setBaseTypeName(Constants.XSD_STRING);
				if (minLength > 0) {
					restriction.getFacets().add(new XmlSchemaMinLengthFacet(minLength, false));
				}
				if (maxLength > 0) {
					restriction.getFacets().add(new XmlSchemaMaxLengthFacet(maxLength, false));
				}
				// The length restriction is named and queued so the missing-attribute extension
				// can extend it by QName.
				if (specialValues.isMissingValuesSupported()){
					String helperTypeName = Util.getHelperTypeName(def.getPromptName());
					simpleType.setName(helperTypeName);
					helperTypes.add(simpleType);
					XmlSchemaComplexType helperType = createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Simple);						
					rootPromptItemElement.setType(helperType);
				} else {
					rootPromptItemElement.setType(simpleType);
				}
			}
		} else {
			parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGARRAY);
			//Here we have to decide if we need to set minOccurs and/or maxOccurs on the array's element			
			Long minOccurs = null;
			// Same cardinality mapping as the other array branches: counts of zero or below give
			// minOccurs 0, and a negative or Integer.MAX_VALUE maximum gives unbounded.
			if (def.getMinimumValueCount() <= ZERO_LONG){
				minOccurs = ZERO_LONG;
			} else {
				minOccurs = Long.valueOf(def.getMinimumValueCount());
			}
			Long maxOccurs = null;
			if (def.getMaximumValueCount() < ZERO_LONG || def.getMaximumValueCount() == Integer.MAX_VALUE){
				maxOccurs = Long.MAX_VALUE;
			} else {
				maxOccurs = Long.valueOf(def.getMaximumValueCount());
			}
			int minLength = def.getMinimumLength();
			int maxLength = def.getMaximumLength();
			XmlSchemaComplexType type = null;
			if (specialValues.isMissingValuesSupported()){
				String helperTypeName = Util.getHelperTypeName(def.getPromptName());
				el.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Complex));
				type = createComplexType(targetSchema, helperTypeName);
				helperTypes.add(type);
			} else {
				type = createComplexType(targetSchema);
				el.setType(type);
			}
			//The array is an Item element whose minOccurs and maxOccurs carry the cardinality
			XmlSchemaSequence sequence=new XmlSchemaSequence();
			type.setParticle(sequence);
			el = createElementWithName("Item");
			sequence.getItems().add(el);				
			el.setMinOccurs(minOccurs);
			el.setMaxOccurs(maxOccurs);
			// Length limits apply to each Item separately, so every array entry must satisfy them
			// on its own.
			if (minLength <= 0 && maxLength <= 0) {
				el.setSchemaTypeName(Constants.XSD_STRING);
			} else {
				XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(targetSchema);
				el.setType(simpleType);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				simpleType.setContent(restriction);
				restriction.setBaseTypeName(Constants.XSD_STRING);
				if (minLength > 0) {
					restriction.getFacets().add(new XmlSchemaMinLengthFacet(minLength, false));
				}
				if (maxLength > 0) {
					restriction.getFacets().add(new XmlSchemaMaxLengthFacet(maxLength, false));
				}
			}
		}		
	}
	
	/**
	 * Types a double prompt with the same layout as the integer variant, using DOUBLE or
	 * DOUBLEARRAY internal types and xsd:double as the base for enumerations, bounds and helpers.
	 */
	public void getElForDoubleDef(final ParameterMetadata parameterMetadata, XmlSchemaElement el, DoubleDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) throws WSGenerationException {

		XmlSchemaElement rootPromptItemElement = el;
		
		SupportedSpecialValues specialValues = def.getSupportedSpecialValues();
		if (specialValues.isMissingValuesSupported()){
			parameterMetadata.setIsMissingValuesSupported(true);
			el.setNillable(true);
		}

		//Set the default value, if applicable
		if (def.isDefaultValueSet()) {
			if (def.getDefaultValue() != null) {
				Object o = def.getDefaultValue();
				String value = StringEscapeUtils.escapeXml(o.toString());
				// Only a Double default is written; a default stored as any other class is
				// ignored.
				if (o instanceof Double) {
					if (def.isFixed()) {
						el.setFixedValue(value);
					} else {
						el.setDefaultValue(value);
					}
				}
			}
		}
		//A static value provider without user values restricts the element to the provided values
		ValueProviderInterface provider = def.getValueProvider();
		if (provider != null && !def.isAllowUserValues() && provider instanceof StaticValueProvider) {
			List valuesList = null;
			Object o = null;
			try {
				o = provider.getValues(Locale.getDefault());
				if (o instanceof List) {
					valuesList = (List) o;
				}
			} catch (ValueProviderException e) {
				throw new WSGenerationException(e);
			}
			if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION) {
				parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLE);
				if (valuesList != null && valuesList.size() > 0) {					
					XmlSchemaSimpleType simpleType = null;
					if (specialValues.isMissingValuesSupported()){
						String helperTypeName = Util.getHelperTypeName(def.getPromptName());
						rootPromptItemElement.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Simple));
						simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator(), Constants.XSD_DOUBLE);
						simpleType.setName(helperTypeName);						
						helperTypes.add(simpleType);
					} else {
						simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator(), Constants.XSD_DOUBLE);
						rootPromptItemElement.setType(simpleType);
					}
					return;
				}
			} else {
				parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLEARRAY);
				//Here we have to decide if we need to set minOccurs and/or maxOccurs on the array's element
				Long minOccurs = null;
				if (def.getMinimumValueCount() <= ZERO_LONG){
					minOccurs = ZERO_LONG;
				} else {
					minOccurs = Long.valueOf(def.getMinimumValueCount());
				}
				Long maxOccurs = null;
				if (def.getMaximumValueCount() < ZERO_LONG || def.getMaximumValueCount() == Integer.MAX_VALUE){
					maxOccurs = Long.MAX_VALUE;
				} else {
					maxOccurs = Long.valueOf(def.getMaximumValueCount());
				}
				// The wrapper that receives the Item sequence is the named helper when missing
				// values are supported, and otherwise an anonymous type set on the prompt element.
				XmlSchemaComplexType helper = null;
				if (specialValues.isMissingValuesSupported()){
					String helperTypeName = Util.getHelperTypeName(def.getPromptName());
					el.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Complex));
					helper = createComplexType(targetSchema, Util.getHelperTypeName(def.getPromptName()));
					helperTypes.add(helper);
				} else {
					helper = createComplexType(targetSchema);
					el.setType(helper);
				}
				el = createElementWithName("Item");
				XmlSchemaSequence sequence=new XmlSchemaSequence();
				helper.setParticle(sequence);
				sequence.getItems().add(el);				
				el.setMinOccurs(minOccurs);
				el.setMaxOccurs(maxOccurs);
				if (valuesList != null && valuesList.size() > 0) {
					XmlSchemaSimpleType simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator(), Constants.XSD_DOUBLE);
					el.setType(simpleType);
				}				
			}
		} else if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION) {
			parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLE);
			double minVal = def.getMinimum();
			double maxVal = def.getMaximum();
			// Double.MIN_VALUE is the smallest positive double, so the plain type is used only
			// when the minimum is zero, negative or NaN and the maximum is at least
			// Double.MAX_VALUE. For example, min 0.0 with max Double.MAX_VALUE gives xsd:double.
			if (!(minVal > Double.MIN_VALUE) && !(maxVal < Double.MAX_VALUE)) {
				if (specialValues.isMissingValuesSupported()){
					el.setType(createMissingForType(targetSchema, Constants.XSD_DOUBLE, ContentType.Simple));
				} else {
					el.setSchemaTypeName(Constants.XSD_DOUBLE);
				}
			} else {
				XmlSchemaSimpleType simpleType = createSimpleType(targetSchema, null);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				simpleType.setContent(restriction);
				restriction.setBaseTypeName(Constants.XSD_DOUBLE);
				// Only positive bounds become facets. Min 1.5 with max 10 gives minInclusive 1.5
				// and maxInclusive 10, while min -5 with max 10 gives maxInclusive 10 alone.
				if (minVal > 0.0) {
					restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(minVal, false));
				}
				if (maxVal > 0.0) {
					restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(maxVal, false));
				}
				if (specialValues.isMissingValuesSupported()){
					String helperTypeName = Util.getHelperTypeName(def.getPromptName());
					simpleType.setName(helperTypeName);
					helperTypes.add(simpleType);
					rootPromptItemElement.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Simple));						
				} else {
					rootPromptItemElement.setType(simpleType);
				}
			}
		} else {
			parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLEARRAY);
			//Here we have to decide if we need to set minOccurs and/or maxOccurs on the array's element			
			Long minOccurs = null;
			if (def.getMinimumValueCount() <= ZERO_LONG){
				minOccurs = ZERO_LONG;
			} else {
				minOccurs = Long.valueOf(def.getMinimumValueCount());
			}
			Long maxOccurs = null;
			if (def.getMaximumValueCount() < ZERO_LONG || def.getMaximumValueCount() == Integer.MAX_VALUE){
				maxOccurs = Long.MAX_VALUE;
			} else {
				maxOccurs = Long.valueOf(def.getMaximumValueCount());
			}
			double minVal = def.getMinimum();
			double maxVal = def.getMaximum();
			XmlSchemaComplexType helper = null;
			if (specialValues.isMissingValuesSupported()){
				String helperTypeName = Util.getHelperTypeName(def.getPromptName());
				el.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Complex));
				helper = createComplexType(targetSchema, helperTypeName);
				helperTypes.add(helper);
			} else {
				helper = createComplexType(targetSchema);
				el.setType(helper);
			}
			XmlSchemaSequence sequence=new XmlSchemaSequence();
			helper.setParticle(sequence);
			el = createElementWithName("Item");								
			sequence.getItems().add(el);
			el.setMinOccurs(minOccurs);
			el.setMaxOccurs(maxOccurs);
			// The same unrestricted test and positive-only facets apply to each Item, inline
			// without a named helper.
			if (!(minVal > Double.MIN_VALUE) && !(maxVal < Double.MAX_VALUE)) {
				el.setSchemaTypeName(Constants.XSD_DOUBLE);
			} else {
				XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(targetSchema);
				el.setType(simpleType);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				simpleType.setContent(restriction);
				restriction.setBaseTypeName(Constants.XSD_DOUBLE);
				if (minVal > 0.0) {
					restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(minVal, false));
				}
				if (maxVal > 0.0) {
					restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(maxVal, false));
				}
			}
		}		
	}	
	
	/**
	 * Types a date prompt. TIMESTAMP dates become xsd:dateTime with internal type TIME, and every
	 * other date type becomes xsd:string with internal type STRING. Static value lists become
	 * enumerations over that base, multi-selection adds the Item wrapper, and the missing-value
	 * layout matches the other scalar prompts.
	 */
	public void getElForDateDef(final ParameterMetadata parameterMetadata, XmlSchemaElement el, DateDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) throws WSGenerationException {

		QName type = Constants.XSD_STRING;

		DateTypes dateType = def.getDateType();
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRING);
		// The internal type is set to STRING first and replaced only for TIMESTAMP, so every other
		// date type keeps STRING.
		if (dateType.equals(DateTypes.TIMESTAMP)) {
			type = Constants.XSD_DATETIME;
			parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_TIME);
		}
		
		XmlSchemaElement rootPromptItemElement = el;
		
		SupportedSpecialValues specialValues = def.getSupportedSpecialValues();
		if (specialValues.isMissingValuesSupported()){
			parameterMetadata.setIsMissingValuesSupported(true);
			el.setNillable(true);
		}

		//Set the default value, if applicable
		if (def.isDefaultValueSet()) {
			if (def.getDefaultValue() != null) {
				Object o = def.getDefaultValue();
				// Date and String defaults are accepted. Unless the element type is xsd:time, the
				// written value is the XML-escaped toString(), so a Date default appears in
				// Date.toString() form.
				if (o instanceof Date || o instanceof String) {
					String value = null;
					if (type.equals(Constants.XSD_TIME)){
						value = Util.TIME_FORMATTER.format(o);
					} else {
						value = StringEscapeUtils.escapeXml(o.toString());
					}
					if (def.isFixed()) {
						el.setFixedValue(value);
					} else {
						el.setDefaultValue(value);
					}
				}
			}
		}
		//A static value provider without user values restricts the element to the provided values
		ValueProviderInterface provider = def.getValueProvider();
		if (provider != null && !def.isAllowUserValues() && provider instanceof StaticValueProvider) {
			List valuesList = null;
			Object o = null;
			try {
				o = provider.getValues(Locale.getDefault());
				if (o instanceof List) {
					valuesList = (List) o;
				}
			} catch (ValueProviderException e) {
				throw new WSGenerationException(e);
			}
			if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION) {
				// Enumeration values use the chosen base, so with xsd:dateTime each listed value
				// must also be a valid dateTime lexical form.
				if (valuesList != null && valuesList.size() > 0) {
					if (specialValues.isMissingValuesSupported()){
						String helperTypeName = Util.getHelperTypeName(def.getPromptName());
						rootPromptItemElement.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Simple));
						XmlSchemaSimpleType simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator(), type);
						simpleType.setName(helperTypeName);
						helperTypes.add(simpleType);
					} else {
						rootPromptItemElement.setType(createEnumerationSimpleType(targetSchema, valuesList.iterator(), type));
					}
					return;
				}
			} else {
				// An identity comparison is enough because type holds either the XSD_STRING
				// constant itself or XSD_DATETIME.
				if (type == Constants.XSD_STRING){
					parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGARRAY);
				} else {
					parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_TIMEARRAY);
				}
				//Here we have to decide if we need to set minOccurs and/or maxOccurs on the array's element
				Long minOccurs = null;
				if (def.getMinimumValueCount() <= ZERO_LONG){
					minOccurs = ZERO_LONG;
				} else {
					minOccurs = Long.valueOf(def.getMinimumValueCount());
				}
				Long maxOccurs = null;
				if (def.getMaximumValueCount() < ZERO_LONG || def.getMaximumValueCount() == Integer.MAX_VALUE){
					maxOccurs = Long.MAX_VALUE;
				} else {
					maxOccurs = Long.valueOf(def.getMaximumValueCount());
				}
				if (specialValues.isMissingValuesSupported()){
					String helperTypeName = Util.getHelperTypeName(def.getPromptName());
					el.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Complex));					
					XmlSchemaComplexType helper = createComplexType(targetSchema, Util.getHelperTypeName(def.getPromptName()));
					helperTypes.add(helper);
					el = createElementWithName("Item");					
					XmlSchemaSequence sequence=new XmlSchemaSequence();
					helper.setParticle(sequence);
					sequence.getItems().add(el);					
					el.setMinOccurs(minOccurs);
					el.setMaxOccurs(maxOccurs);
					if (valuesList != null && valuesList.size() > 0) {
						XmlSchemaSimpleType simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator(), type);
						el.setType(simpleType);
					}					
				} else {
					XmlSchemaComplexType elType = new XmlSchemaComplexType(targetSchema);
					el.setType(elType);
					//The array is an Item element whose minOccurs and maxOccurs carry the cardinality
					XmlSchemaSequence sequence=new XmlSchemaSequence();
					elType.setParticle(sequence);
					el = createElementWithName("Item");
					sequence.getItems().add(el);					
					el.setMinOccurs(minOccurs);
					el.setMaxOccurs(maxOccurs);
					if (valuesList != null && valuesList.size() > 0) {
						XmlSchemaSimpleType simpleType = createEnumerationSimpleType(targetSchema, valuesList.iterator(), type);
						el.setType(simpleType);
					}
				}			
			}
		} else if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION) {
			Date minVal = def.getMinimum();
			Date maxVal = def.getMaximum();
			// Min/max facets are added only when the element type is xsd:time and at least one
			// bound is set. Otherwise the plain base is used, wrapped in the missing-attribute
			// extension when supported.
			if ((minVal != null || maxVal != null) && type.equals(Constants.XSD_TIME)){
				XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(targetSchema);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				simpleType.setContent(restriction);
				restriction.setBaseTypeName(type);
				if (minVal != null){
					// Bounds are written through Util.TIME_FORMATTER so the facet values are
					// strings in that formatter's layout.
					restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(Util.TIME_FORMATTER.format(minVal), false));
				}
				if (maxVal != null){
					restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(Util.TIME_FORMATTER.format(maxVal), false));
				}					
				if (specialValues.isMissingValuesSupported()){
					String helperTypeName = Util.getHelperTypeName(def.getPromptName());
					simpleType.setName(helperTypeName);
					helperTypes.add(simpleType);
					rootPromptItemElement.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Simple));
				} else {				
					rootPromptItemElement.setType(simpleType);
				}
			} else {				
				if (specialValues.isMissingValuesSupported()){
					rootPromptItemElement.setType(createMissingForType(targetSchema, type, ContentType.Simple));						
				} else {
					rootPromptItemElement.setSchemaTypeName(type);
				}
			}
		} else {				
			//Here we have to decide if we need to set minOccurs and/or maxOccurs on the array's element			
			Long minOccurs = null;
			if (def.getMinimumValueCount() <= ZERO_LONG){
				minOccurs = ZERO_LONG;
			} else {
				minOccurs = Long.valueOf(def.getMinimumValueCount());
			}
			Long maxOccurs = null;
			if (def.getMaximumValueCount() < ZERO_LONG || def.getMaximumValueCount() == Integer.MAX_VALUE){
				maxOccurs = Long.MAX_VALUE;
			} else {
				maxOccurs = Long.valueOf(def.getMaximumValueCount());
			}					
			Date minVal = def.getMinimum();
			Date maxVal = def.getMaximum();
			XmlSchemaComplexType elType = null;
			if (specialValues.isMissingValuesSupported()){
				String helperTypeName = Util.getHelperTypeName(def.getPromptName());
				el.setType(createMissingForType(targetSchema, new QName(targetSchema.getTargetNamespace(), helperTypeName), ContentType.Complex));
				elType = createComplexType(targetSchema, helperTypeName);
				helperTypes.add(elType);
			} else {
				elType = createComplexType(targetSchema);
				el.setType(elType);
			}
			XmlSchemaSequence sequence=new XmlSchemaSequence();
			elType.setParticle(sequence);
			el = createElementWithName("Item");
			sequence.getItems().add(el);					
			el.setMinOccurs(minOccurs);
			el.setMaxOccurs(maxOccurs);				
			// Same condition as single selection, but the facets receive the Date objects directly
			// rather than formatted strings.
			if ((minVal != null || maxVal != null) && type.equals(Constants.XSD_TIME)){
				XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(targetSchema);
				el.setType(simpleType);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				simpleType.setContent(restriction);
				restriction.setBaseTypeName(type);
				if (minVal != null){
					restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(minVal, false));
				}
				if (maxVal != null){
					restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(maxVal, false));
				}								
			} else {				
				el.setSchemaTypeName(type);
			}
		}		
	}
	
	
	/**
	 * Types an integer-range prompt as an anonymous complex type with a LowerBound element
	 * followed by UpperBound, both based on xsd:int, and records INTEGERRANGE. Missing values and
	 * helperTypes are not used for ranges.
	 */
	public void getElForIntegerRangeDef(final ParameterMetadata parameterMetadata, XmlSchemaElement root, IntegerRangeDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) {
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_INTEGERRANGE);
		
		Integer[] defaultValue = null;
		if (def.isDefaultValueSet()) {
			if (def.getDefaultValue() != null) {
				Object o = def.getDefaultValue();
				// A default counts only when it is an Integer[] with at least two entries. Index 0
				// feeds LowerBound and index 1 UpperBound, so {1, 10} gives defaults "1" and "10".
				if (o instanceof Integer[]) {
					defaultValue = (Integer[]) o;
				}
			}
		}	
		XmlSchemaComplexType complexType = createComplexType(targetSchema);
		root.setType(complexType);		
		
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		complexType.setParticle(sequence);
		
		XmlSchemaElement el = createElementWithName("LowerBound");
		sequence.getItems().add(el);
		if (defaultValue != null) {
			el.setDefaultValue(String.valueOf(defaultValue[0].intValue()));
		}

		// A minimum of zero or more becomes a minInclusive facet on LowerBound only. For example,
		// minimum 5 requires LowerBound >= 5, and a negative minimum leaves plain xsd:int.
		if (def.getMinimum() >= ZERO_LONG) {
			XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(targetSchema);
			el.setType(simpleType);
			XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
			simpleType.setContent(restriction);
			restriction.setBaseTypeName(Constants.XSD_INT);
			restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(def.getMinimum(), false));
		} else {
			el.setSchemaTypeName(Constants.XSD_INT);
		}
		el = createElementWithName("UpperBound");
		sequence.getItems().add(el);
		if (defaultValue != null) {
			el.setDefaultValue(String.valueOf(defaultValue[1].intValue()));
		}

		// Likewise, a maximum of zero or more becomes maxInclusive on UpperBound alone. Nothing
		// forces LowerBound to stay at or below UpperBound.
		if (def.getMaximum() >= ZERO_LONG) {
			XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(targetSchema);
			el.setType(simpleType);
			XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
			simpleType.setContent(restriction);
			restriction.setBaseTypeName(Constants.XSD_INT);
			restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(def.getMaximum(), false));
		} else {
			el.setSchemaTypeName(Constants.XSD_INT);
		}
	}
	
	/**
	 * Same LowerBound/UpperBound structure as the integer range, with xsd:double bases, Double[]
	 * defaults and DOUBLERANGE as the internal type.
	 */
	public void getElForDoubleRangeDef(final ParameterMetadata parameterMetadata, XmlSchemaElement root, DoubleRangeDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) {
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLERANGE);
		
		Double[] defaultValue = null;
		if (def.isDefaultValueSet()) {
			if (def.getDefaultValue() != null) {
				Object o = def.getDefaultValue();
				if (o instanceof Double[]) {
					defaultValue = (Double[]) o;
				}
			}
		}	
		
		XmlSchemaComplexType complexType = new XmlSchemaComplexType(targetSchema);
		root.setType(complexType);		
		
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		complexType.setParticle(sequence);
		
		XmlSchemaElement el = createElementWithName("LowerBound");
		sequence.getItems().add(el);
		if (defaultValue != null) {
			el.setDefaultValue(String.valueOf(defaultValue[0].doubleValue()));
		}
		// The limits are compared against zero as in the integer range: a minimum of 2.5 gives
		// LowerBound minInclusive 2.5, while -1.0 leaves plain xsd:double.
		if (def.getMinimum() >= ZERO_LONG) {
			XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(targetSchema);
			el.setType(simpleType);
			XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
			simpleType.setContent(restriction);
			restriction.setBaseTypeName(Constants.XSD_DOUBLE);
			restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(def.getMinimum(), false));
		} else {
			el.setSchemaTypeName(Constants.XSD_DOUBLE);
		}
		el = createElementWithName("UpperBound");
		sequence.getItems().add(el);
		if (defaultValue != null) {
			el.setDefaultValue(String.valueOf(defaultValue[1].doubleValue()));
		}
		if (def.getMaximum() >= ZERO_LONG) {
			XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(targetSchema);
			el.setType(simpleType);
			XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
			simpleType.setContent(restriction);
			restriction.setBaseTypeName(Constants.XSD_DOUBLE);
			restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(def.getMaximum(), false));
		} else {
			el.setSchemaTypeName(Constants.XSD_DOUBLE);
		}
	}

	
	/**
	 * Both bounds share one built-in type: xsd:dateTime for TIMESTAMP, with internal type
	 * DATERANGE, or xsd:string otherwise, with STRINGRANGE. No defaults, limits or helper types
	 * are applied.
	 */
	public void getElForDateRangeDef(final ParameterMetadata parameterMetadata, XmlSchemaElement root, DateRangeDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) {
		QName type = Constants.XSD_STRING;
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGRANGE);
		DateTypes dateType = def.getDateType();
		if (dateType.equals(DateTypes.TIMESTAMP)) {
			type = Constants.XSD_DATETIME;
			parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATERANGE);
		} 
		XmlSchemaComplexType complexType = new XmlSchemaComplexType(targetSchema);
		root.setType(complexType);		
		
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		complexType.setParticle(sequence);
		
		XmlSchemaElement el = createElementWithName("LowerBound");
		sequence.getItems().add(el);			
		el.setSchemaTypeName(type);
		
		el = createElementWithName("UpperBound");
		sequence.getItems().add(el);			
		el.setSchemaTypeName(type);
	}

	/**
	 * Types a string-range prompt with LowerBound and UpperBound, records STRINGRANGE, and applies
	 * the definition's length limits to both bounds.
	 */
	public void getElForStringRangeDef(final ParameterMetadata parameterMetadata, XmlSchemaElement root, StringRangeDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) {
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGRANGE);
		
		XmlSchemaComplexType complexType = new XmlSchemaComplexType(targetSchema);
		root.setType(complexType);		
		
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		complexType.setParticle(sequence);
		
		XmlSchemaElement el = createElementWithName("LowerBound");
		sequence.getItems().add(el);			
		
		int minLen = def.getMinimumLength();
		int maxLen = def.getMaximumLength();
		
		// Computed once so both bounds reference the same QName; when either length is positive, a
		// single named helper is queued and shared by the pair.
		String helperTypeName = Util.getHelperTypeName(def.getPromptName());
		XmlSchemaSimpleType helperType = null;
		// As with text prompts, lengths of zero or less mean no limit. Min 0 with max 20 gives a
		// helper with maxLength 20 only.
		if (minLen <= 0 && maxLen <= 0){
			el.setSchemaTypeName(Constants.XSD_STRING);
		} else {
			//Need to create a helper with their own name
			el.setSchemaTypeName(new QName(targetSchema.getTargetNamespace(), helperTypeName));
			helperType = createSimpleType(targetSchema, helperTypeName);
			XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
			helperType.setContent(restriction);
			restriction.setBaseTypeName(Constants.XSD_STRING);
			if (minLen > 0){
				restriction.getFacets().add(new XmlSchemaMinLengthFacet(minLen, false));
			}
			if (maxLen > 0){
				restriction.getFacets().add(new XmlSchemaMaxLengthFacet(maxLen, false));
			}
			helperTypes.add(helperType);
		}
		
		el = createElementWithName("UpperBound");
		sequence.getItems().add(el);
		if (helperType != null){
			el.setSchemaTypeName(new QName(targetSchema.getTargetNamespace(), helperTypeName));
		} else {
			el.setSchemaTypeName(Constants.XSD_STRING);
		}
	}
	
	/**
	 * File, data-source and library prompts are all sent as a plain xsd:string; only the recorded
	 * internal type differs.
	 */
	public void getElForFileSelectionDef(ParameterMetadata parameterMetadata, XmlSchemaElement root, FileSelectionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) {
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_FILELOCATION);
		root.setSchemaTypeName(Constants.XSD_STRING);
	}
	
	public void getElForDataSourceDef(ParameterMetadata parameterMetadata, XmlSchemaElement root, DataSourceDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) {
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATASOURCE);
		root.setSchemaTypeName(Constants.XSD_STRING);
	}
	
	
	public void getElForSASLibraryDef(ParameterMetadata parameterMetadata, XmlSchemaElement root, SASLibraryDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes) {
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATALIBRARY);
		root.setSchemaTypeName(Constants.XSD_STRING);
	}

	/**
	 * Data-source column prompts need a nested structure: the prompt element holds one
	 * DataSourceItem. That item holds exactly one Path and one ItemName, both strings with
	 * minOccurs and maxOccurs of 1.
	 */
	public void getElForDataSourceColumnDef(ParameterMetadata parameterMetadata, XmlSchemaElement root, DataSourceColumnDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes){
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATASOURCEITEM);
		XmlSchemaComplexType complexType = new XmlSchemaComplexType(targetSchema);
		root.setType(complexType);
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		complexType.setParticle(sequence);
		XmlSchemaElement el = createElementWithName("DataSourceItem");		
		sequence.getItems().add(el);		
		complexType = new XmlSchemaComplexType(targetSchema);
		el.setType(complexType);		
		sequence = new XmlSchemaSequence();
		complexType.setParticle(sequence);		
		el = createElementWithName("Path");
		sequence.getItems().add(el);
		el.setSchemaTypeName(Constants.XSD_STRING);
		el.setMinOccurs(1L);
		el.setMaxOccurs(1L);		
		el = createElementWithName("ItemName");
		sequence.getItems().add(el);
		el.setSchemaTypeName(Constants.XSD_STRING);
		el.setMinOccurs(1L);
		el.setMaxOccurs(1L);
	}
	
	/**
	 * OLAP member prompts follow the same two-level layout as data-source columns. An OlapMember
	 * child holds exactly one UniqueName and one Label, both strings.
	 */
	public void getElForOlapMemberDef(ParameterMetadata parameterMetadata, XmlSchemaElement root, OLAPMemberNameDefinitionInterface def, XmlSchema targetSchema, List<XmlSchemaType> helperTypes){
		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_OLAPMEMBERNAME);
		XmlSchemaComplexType complexType = new XmlSchemaComplexType(targetSchema);
		root.setType(complexType);
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		complexType.setParticle(sequence);
		XmlSchemaElement el = createElementWithName("OlapMember");
		sequence.getItems().add(el);
		complexType = new XmlSchemaComplexType(targetSchema);
		el.setType(complexType);
		sequence = new XmlSchemaSequence();
		complexType.setParticle(sequence);		
		el = createElementWithName("UniqueName");
		sequence.getItems().add(el);
		el.setSchemaTypeName(Constants.XSD_STRING);
		el.setMinOccurs(1L);
		el.setMaxOccurs(1L);	
		el = createElementWithName("Label");
		sequence.getItems().add(el);
		el.setSchemaTypeName(Constants.XSD_STRING);
		el.setMinOccurs(1L);
		el.setMaxOccurs(1L);
	}							
	
	/**
	 * Make a <complexType name="[SPNAME]Parameters">
	 */
	public XmlSchemaComplexType getInputParmsType(final String spName, final List<ParameterMetadata> parms, XmlSchema targetSchema) throws WSGenerationException {

		// Named spName plus "Parameters". createSchema adds this type to the schema and points its
		// parameters element at the QName from Util.getParametersElementName, so the two names
		// must agree.
		XmlSchemaComplexType inputParms = createComplexType(targetSchema, spName + "Parameters");
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		inputParms.setParticle(sequence);
		// One list collects helper types from every prompt and is added to the schema only after
		// the loop. Helper names from different prompts must therefore differ, and an exception
		// part way through adds none of them.
		List<XmlSchemaType> helperTypes = new ArrayList<XmlSchemaType>();
		for (ParameterMetadata parameterMetadata : parms) {
			PromptDefinitionInterface promptDef = parameterMetadata.getPromptDefinition();
			// Hidden and fixed prompts get no element, so clients cannot supply them at all.
			if (promptDef.isHidden() || promptDef.isFixed()) {
				continue;
			}
			XmlSchemaElement el = createElementWithName(promptDef.getPromptName());
			sequence.getItems().add(el);
			// Required prompts must appear exactly once, and optional ones may be left out. A
			// prompt element never repeats here, because array prompts repeat their inner Item
			// instead.
			if (promptDef.isRequired()) {
				el.setMinOccurs(1L);
			} else {
				el.setMinOccurs(0L);
			}
			el.setMaxOccurs(1L);
			// Order matters: the first interface the definition implements decides its handling,
			// and any definition that matches none is treated as a plain string prompt.
			if (promptDef instanceof TextDefinitionInterface) {
				TextDefinitionInterface def = (TextDefinitionInterface) promptDef;
				getElForTextDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof IntegerDefinitionInterface) {
				IntegerDefinitionInterface def = (IntegerDefinitionInterface) promptDef;
				getElForIntDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof DoubleDefinitionInterface) {
				DoubleDefinitionInterface def = (DoubleDefinitionInterface) promptDef;
				getElForDoubleDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof DateDefinitionInterface) {
				DateDefinitionInterface def = (DateDefinitionInterface) promptDef;
				getElForDateDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof IntegerRangeDefinitionInterface) {
				IntegerRangeDefinitionInterface def = (IntegerRangeDefinitionInterface) promptDef;
				getElForIntegerRangeDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof DoubleRangeDefinitionInterface) {
				DoubleRangeDefinitionInterface def = (DoubleRangeDefinitionInterface) promptDef;
				getElForDoubleRangeDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof DateRangeDefinitionInterface) {
				DateRangeDefinitionInterface def = (DateRangeDefinitionInterface) promptDef;
				getElForDateRangeDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof StringRangeDefinitionInterface) {
				StringRangeDefinitionInterface def = (StringRangeDefinitionInterface) promptDef;
				getElForStringRangeDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof FileSelectionInterface) {
				FileSelectionInterface def = (FileSelectionInterface) promptDef;
				getElForFileSelectionDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof DataSourceDefinitionInterface) {
				DataSourceDefinitionInterface def = (DataSourceDefinitionInterface) promptDef;
				getElForDataSourceDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof SASLibraryDefinitionInterface) {
				SASLibraryDefinitionInterface def = (SASLibraryDefinitionInterface) promptDef;
				getElForSASLibraryDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof DataSourceColumnDefinitionInterface) {
				DataSourceColumnDefinitionInterface def = (DataSourceColumnDefinitionInterface) promptDef;
				getElForDataSourceColumnDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else if (promptDef instanceof OLAPMemberNameDefinitionInterface) {
				OLAPMemberNameDefinitionInterface def = (OLAPMemberNameDefinitionInterface) promptDef;
				getElForOlapMemberDef(parameterMetadata, el, def, targetSchema, helperTypes);
			} else {//The default, catch all, text def				
				// Catch-all: the element is xsd:string, and only String or Color defaults are
				// copied onto it.
				parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRING);
				//Set the default value, if applicable
				if (promptDef.isDefaultValueSet()){
					if (promptDef.getDefaultValue() != null){
						Object o = promptDef.getDefaultValue();
						if (o instanceof String || o instanceof Color){
							String defaultValue = StringEscapeUtils.escapeXml(o.toString());
							// getRGB packs alpha into the top byte, so its hex form has eight
							// digits, and characters 2 to 8 keep just red, green and blue. Opaque
							// red 0xFFFF0000 prints "ffff0000", becomes "ff0000", and is written
							// as "cxff0000".
							if (o instanceof Color){
								Color color = (Color)o;
								defaultValue = "cx"+Integer.toHexString(color.getRGB()).substring(2, 8);								
							}
							if (promptDef.isFixed()){
								el.setFixedValue(defaultValue);
							} else {
								el.setDefaultValue(defaultValue);
							}
						}
					}
				}
				el.setSchemaTypeName(Constants.XSD_STRING);			
			}
		}
		// Named helpers are added after all parameter elements exist, so each extension base
		// referenced above resolves within the same schema.
		for (XmlSchemaType helperType : helperTypes) {
			targetSchema.getItems().add(helperType);
		}
		return inputParms;
	}

	/**
	 * Shared boxed zero, used for minOccurs and as the threshold for counts and range limits.
	 * Being a static field, it is initialized before any method above runs.
	 */
	private static final Long ZERO_LONG = Long.valueOf(0);

	/**
	 * Appends one element per stream to the given sequence. Each element wraps a Value child and
	 * carries a contentType attribute. XML streams get an open, type-referenced or
	 * element-referenced Value, and any other stream type is sent as base64 and flagged as an
	 * attachment. nsPrefixCount is a copy, so its increments here never reach the caller and each
	 * call starts from the value passed in.
	 */
	public void addStreamsToSequence(List<StreamMetadata> streams, SPMetadata storedProcessMetadata, int nsPrefixCount, boolean isInputStreams, XmlSchemaSequence sequence, XmlSchema targetSchema, XmlSchemaCollection schemaCollection) throws WSGenerationException {
		XmlSchemaElement el = null;
		XmlSchemaComplexType complexType = null;
		for (StreamMetadata streamMetadata : streams) {
			el = new XmlSchemaElement();
			sequence.getItems().add(el);
			el.setName(streamMetadata.getName());
			// Required streams keep the library default minOccurs; optional ones may be left out.
			if (!streamMetadata.isRequired()) {
				el.setMinOccurs(ZERO_LONG);
			}
			complexType = new XmlSchemaComplexType(targetSchema);
			el.setType(complexType);
			XmlSchemaSequence innerSequence = new XmlSchemaSequence();
			complexType.setParticle(innerSequence);
			el = new XmlSchemaElement();
			innerSequence.getItems().add(el);
			el.setName("Value");
			// The contentType attribute sits on the per-stream wrapper, next to its Value child,
			// not on Value itself.
			XmlSchemaAttribute contentTypeAttr = new XmlSchemaAttribute();
			contentTypeAttr.setName("contentType");
			contentTypeAttr.setSchemaTypeName(Constants.XSD_STRING);
			complexType.getAttributes().add(contentTypeAttr);			
			//Stream type 1 carries XML content
			if (streamMetadata.getType() == 1) {
				// Without a schema, Value accepts any element processed laxly: validated where a
				// declaration is known and accepted otherwise.
				if (!streamMetadata.isSchemaAvailable()) {
					//Use any here
					complexType = new XmlSchemaComplexType(targetSchema);
					el.setType(complexType);
					innerSequence = new XmlSchemaSequence();
					complexType.setParticle(innerSequence);
					XmlSchemaAny any = new XmlSchemaAny();
					any.setProcessContent(new XmlSchemaContentProcessing("lax"));
					innerSequence.getItems().add(any);
				} else {					
					QName reference = null;
					NamespacePrefixList prefixes = schemaCollection.getNamespaceContext();					
					// Usage 1 imports by namespace and location without reading the schema here.
					// The prefix is registered only when the namespace context is a NamespaceMap.
					if (streamMetadata.getSchemaUsage() == 1) {
						XmlSchemaImport auxImport = new XmlSchemaImport();						
						auxImport.setNamespace(streamMetadata.getSchemaReferenceNS());
						auxImport.setSourceURI(streamMetadata.getSchemaURI());
						auxImport.setSchemaLocation(streamMetadata.getSchemaURI());
						targetSchema.getItems().add(auxImport);
						if (prefixes instanceof NamespaceMap) {
							((NamespaceMap)prefixes).add(Util.getNamespacePrefixForStream(nsPrefixCount++, isInputStreams), streamMetadata.getSchemaReferenceNS());
						}
						reference = new QName(streamMetadata.getSchemaReferenceNS(), streamMetadata.getSchemaReferenceName());			
					} else {//This is a schema URL Reference
						// A schema already held in the collection under this URI is reused.
						// Otherwise it is fetched over the URL and read into the collection.
						XmlSchema[] auxSchemas = schemaCollection.getXmlSchema(streamMetadata.getSchemaURI());
						if ((auxSchemas == null) || (auxSchemas.length == 0)) {
							URL auxschemaURL = null;
							try {
								auxschemaURL = new URL(streamMetadata.getSchemaURI());
							} catch (MalformedURLException e1) {
								// Both failures name the stream in a localized message and carry
								// the cause, aborting the whole schema build.
								throw new WSGenerationException(MessageFormat.format(
										rb.getString("SchemaHelper.source.schema.url.malformed.ex.fmt.txt"),new Object[] { streamMetadata.getName() }), e1);
							}
							InputStream inputStream = null;
							try {
								inputStream = auxschemaURL.openStream();
							} catch (IOException e) {
								throw new WSGenerationException(MessageFormat.format(
										rb.getString("SchemaHelper.source.schema.retrieve.ex.fmt.txt"),new Object[] { streamMetadata.getName() }), e);							
							}
							StreamSource schemaStreamSource = new StreamSource(inputStream);
							// The system id is set to the URI so that the lookup by URI above can
							// find this schema when another stream names the same location.
							schemaStreamSource.setSystemId(streamMetadata.getSchemaURI());							
							XmlSchema auxSchema = schemaCollection.read(schemaStreamSource, null);
							IOUtils.closeQuietly(inputStream);
							// On a namespace mismatch, the read schema's own namespace is used for
							// the import, the prefix and the reference QName; only a warning is
							// logged.
							if (!auxSchema.getTargetNamespace().equals(streamMetadata.getSchemaReferenceNS())){
								LOGGER.warn(String.format("The schema that was read from '%s' had a target namespace of '%s' but the stored process '%s' refers to a target namespace of '%s'. Using the namespace from the read schema.", streamMetadata.getSchemaURI(), auxSchema.getTargetNamespace(), storedProcessMetadata.getPath(), streamMetadata.getSchemaReferenceNS()));								
							}							
							XmlSchemaImport auxImport = new XmlSchemaImport();
							auxImport.setSchema(auxSchema);
							auxImport.setNamespace(auxSchema.getTargetNamespace());							
							targetSchema.getItems().add(auxImport);
							if (prefixes instanceof NamespaceMap) {
								((NamespaceMap)prefixes).add(Util.getNamespacePrefixForStream(nsPrefixCount++, isInputStreams), auxSchema.getTargetNamespace());
							}
							reference = new QName(auxSchema.getTargetNamespace(), streamMetadata.getSchemaReferenceName());
						} else {
							// Only the first schema registered for the URI supplies the namespace,
							// and no further import is added for it.
							XmlSchema auxSchema = auxSchemas[0];
							reference = new QName(auxSchema.getTargetNamespace(), streamMetadata.getSchemaReferenceName());
						}						
					}
					//Reference type 1 refers to a type, anything else to an element
					if (streamMetadata.getSchemaReferenceType() == 1) {
						el.setSchemaTypeName(reference);
					} else {
						// A reference to a global element needs a wrapper: Value gets an anonymous
						// type whose sequence holds one element that refs the named global
						// element.
						complexType = new XmlSchemaComplexType(targetSchema);
						el.setType(complexType);
						innerSequence = new XmlSchemaSequence();
						complexType.setParticle(innerSequence);
						el = new XmlSchemaElement();
						innerSequence.getItems().add(el);
						el.setRefName(reference);
					}						
				}				
			} else {				
				// Non-XML content is carried as base64. The stream and the whole stored process
				// are marked as using attachments so later processing can handle them.
				el.setSchemaTypeName(Constants.XSD_BASE64);
				streamMetadata.setIsAttachment(true);
				storedProcessMetadata.setConsumesAttachments(true);
			}
		}		
	}
	
	/**
	 * Imports the package schema into the target at most once per collection and returns its
	 * target namespace either way. The schema is read from a DOM element, a DOM document or, for
	 * any other source, the raw Source.
	 */
	public String importPackageSchema(XmlSchema target, XmlSchemaCollection collection){		
		// A prefix already bound to the package namespace marks the schema as imported. The "p"
		// prefix registered below is what makes later calls skip the read.
		if (collection.getNamespaceContext().getPrefix(packageSchemaSource.getTargetNamespace()) == null){
			//Go get the schema and add it						
			Source schemaSource = packageSchemaSource.getSource();
			XmlSchema packageSchema = null;
			// A DOM node is read as an element or a document where possible, because those
			// overloads take the in-memory tree directly.
			if (schemaSource instanceof DOMSource){
				Node schemaNode = ((DOMSource)schemaSource).getNode();
				if (schemaNode instanceof Element){
					packageSchema = collection.read((Element)schemaNode);					
				} else if (schemaNode instanceof Document){
					packageSchema = collection.read((Document)schemaNode, null);
				} else {
					//Go raw
					packageSchema = collection.read(schemaSource, null);
				}				
			} else {
				packageSchema = collection.read(packageSchemaSource.getSource(), null);
			}
			XmlSchemaImport packageImport = new XmlSchemaImport();
			packageImport.setSchema(packageSchema);
			packageImport.setNamespace(packageSchemaSource.getTargetNamespace());			
			target.getItems().add(packageImport);
			
			NamespacePrefixList prefixes = collection.getNamespaceContext();
			if (prefixes instanceof NamespaceMap) {
				((NamespaceMap)prefixes).add("p", packageSchemaSource.getTargetNamespace());
			}			
		}		
		// The namespace is returned even when nothing was imported, so callers can always build a
		// QName for the Package element.
		return packageSchemaSource.getTargetNamespace();
	}
	
	/**
	 * Builds the named type listing the input streams, delegating each element to
	 * addStreamsToSequence with isInputStreams set to true.
	 */
	public XmlSchemaComplexType getStreamsType(String spName, String typeName, SPMetadata storedProcessMetadata, int nsPrefixCount, XmlSchema targetSchema, XmlSchemaCollection schemaCollection) throws WSGenerationException {
		XmlSchemaComplexType streams = new XmlSchemaComplexType(targetSchema);
		streams.setName(typeName);
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		streams.setParticle(sequence);
		addStreamsToSequence(storedProcessMetadata.getInputStreams(), storedProcessMetadata, nsPrefixCount, true, sequence, targetSchema, schemaCollection);				
		return streams;
	}

	/**
	 * Builds the global response element: an anonymous type holding a result element whose
	 * sequence may contain, in order, Parameters, a Package reference, Streams and Tables, each
	 * present only when the metadata calls for it. As a side effect it sets producesAttachments on
	 * meta for package output and for a base64 _WEBOUT stream.
	 */
	public XmlSchemaElement createResponse(String spName, SPMetadata meta, int nsPrefixCount, XmlSchema targetSchema, XmlSchemaCollection schemaCollection) throws WSGenerationException {
		XmlSchemaElement response = new XmlSchemaElement();
		response.setName(Util.getElementNameForResponse(spName));
		XmlSchemaComplexType complexType = new XmlSchemaComplexType(targetSchema);
		response.setType(complexType);
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		complexType.setParticle(sequence);
		XmlSchemaElement el = new XmlSchemaElement();
		sequence.getItems().add(el);
		el.setName(Util.getElementNameForResult(spName));
		complexType = new XmlSchemaComplexType(targetSchema);
		el.setType(complexType);
		XmlSchemaSequence resultsSequence = new XmlSchemaSequence();
		complexType.setParticle(resultsSequence);
		// Each output parameter becomes an element with simple content of its mapped type plus a
		// string description attribute. TYPE_INTEGER maps to xsd:int, TYPE_DOUBLE to xsd:double,
		// TYPE_TIMESTAMP to xsd:dateTime, and every other type to xsd:string.
		if (meta.getOutputParameters().size() > 0) {
			el = new XmlSchemaElement();
			resultsSequence.getItems().add(el);
			el.setName("Parameters");
			complexType = new XmlSchemaComplexType(targetSchema);
			el.setType(complexType);
			sequence = new XmlSchemaSequence();
			complexType.setParticle(sequence);
			for (OutputParameter outputParm : meta.getOutputParameters()) {
				QName outputType = null;
				if (outputParm.getType().equals(OutputParameter.TYPE_INTEGER)) {
					outputType = Constants.XSD_INT;
				} else if (outputParm.getType().equals(OutputParameter.TYPE_DOUBLE)) {
					outputType = Constants.XSD_DOUBLE;
				} else if (outputParm.getType().equals(OutputParameter.TYPE_TIMESTAMP)) {
					outputType = Constants.XSD_DATETIME;
				} else {
					outputType = Constants.XSD_STRING;
				}
				el = new XmlSchemaElement();
				sequence.getItems().add(el);
				el.setName(outputParm.getName());
				complexType = new XmlSchemaComplexType(targetSchema);
				el.setType(complexType);
				XmlSchemaSimpleContent simpleContent = new XmlSchemaSimpleContent();
				complexType.setContentModel(simpleContent);
				XmlSchemaSimpleContentExtension extension = new XmlSchemaSimpleContentExtension();
				simpleContent.setContent(extension);
				extension.setBaseTypeName(outputType);
				XmlSchemaAttribute descAttr = new XmlSchemaAttribute();
				extension.getAttributes().add(descAttr);
				descAttr.setName("description");
				descAttr.setSchemaTypeName(Constants.XSD_STRING);
			}
		}
		// Package output refers to the global Package element in the imported package namespace.
		// It is optional in the response and marks the process as producing attachments.
		if (meta.isPackageCapable()) {
			el = new XmlSchemaElement();
			resultsSequence.getItems().add(el);			
			String packageNamespace = importPackageSchema(targetSchema, schemaCollection);
			el.setRefName(new QName(packageNamespace, "Package"));
			el.setMinOccurs(ZERO_LONG);
			meta.setProducesAttachments(true);
		}
		List<StreamMetadata> streams = meta.getOutputStreams();
		// Streams appears when output streams are declared, or when the process is stream capable
		// but not package capable, which also adds _WEBOUT. For example, a package-capable process
		// with no output streams gets no Streams element.
		if (streams.size() > 0 || (meta.isStreamCapable() && !meta.isPackageCapable())) {
			el = new XmlSchemaElement();
			resultsSequence.getItems().add(el);
			el.setName("Streams");
			el.setMinOccurs(ZERO_LONG);
			complexType = new XmlSchemaComplexType(targetSchema);
			el.setType(complexType);
			XmlSchemaSequence streamsSequence = new XmlSchemaSequence();
			complexType.setParticle(streamsSequence);
			
			if (meta.isStreamCapable() && !meta.isPackageCapable()){
				el = new XmlSchemaElement();
				streamsSequence.getItems().add(el);
				el.setName("_WEBOUT");
				
				complexType = new XmlSchemaComplexType(targetSchema);
				el.setType(complexType);
								
				XmlSchemaAttribute contentTypeAttr = new XmlSchemaAttribute();
				contentTypeAttr.setName("contentType");
				contentTypeAttr.setSchemaTypeName(Constants.XSD_STRING);
				complexType.getAttributes().add(contentTypeAttr);
				
				sequence = new XmlSchemaSequence();
				complexType.setParticle(sequence);
				
				el = new XmlSchemaElement();
				sequence.getItems().add(el);
				el.setName("Value");
								
				// When the XMLA keyword is present, _WEBOUT carries lax any XML. Otherwise it is
				// base64 data and the process is marked as producing attachments.
				if (meta.isXMLAKeywordPresent()){
					complexType = new XmlSchemaComplexType(targetSchema);
					el.setType(complexType);
					sequence = new XmlSchemaSequence();
					complexType.setParticle(sequence);									

					XmlSchemaAny any = new XmlSchemaAny();
					sequence.getItems().add(any);
					any.setProcessContent(new XmlSchemaContentProcessing("lax"));
					
				} else {					
					el.setSchemaTypeName(Constants.XSD_BASE64);			
					meta.setProducesAttachments(true);
				}
			}
			// Declared output streams follow _WEBOUT in the same sequence, and isInputStreams is
			// false.
			addStreamsToSequence(streams, meta, nsPrefixCount, false, streamsSequence, targetSchema, schemaCollection);
		}
		// Each output table becomes an optional element holding a Value. Its type comes from
		// addClientTableValue under the name parameterName plus "TargetClientTable", or is lax any
		// when no table metadata is available.
		if (meta.getOutputTables().size() > 0) {
			el = createElementWithName("Tables");
			resultsSequence.getItems().add(el);
			complexType = createComplexType(targetSchema);
			el.setType(complexType);
			sequence = new XmlSchemaSequence();
			complexType.setParticle(sequence);			
			for (DataTable dataTable : meta.getOutputTables()) {			
				el = createElementWithName(dataTable.getParameterName());
				sequence.getItems().add(el);
				el.setMinOccurs(ZERO_LONG);
				complexType = createComplexType(targetSchema);
				el.setType(complexType);				
				XmlSchemaSequence dtSeq = new XmlSchemaSequence();
				complexType.setParticle(dtSeq);
				el = createElementWithName("Value");								
				String typeName = dataTable.getParameterName() + "TargetClientTable";
				addClientTableValue(el, targetSchema, dataTable, typeName, schemaCollection);
				dtSeq.getItems().add(el);
			}
		}
		return response;
	}
	
	/**
	 * Returns a new reference to the global ServerTable element, creating that element the first
	 * time it is needed in this schema. ServerTable holds optional Libname and Membername strings.
	 */
	public static XmlSchemaElement getServerTableRef(XmlSchema targetSchema) {
		QName serverTableQName = new QName(targetSchema.getTargetNamespace(), "ServerTable");
		XmlSchemaElement referredTable = targetSchema.getElementByName(serverTableQName);
		if (referredTable == null) {
			XmlSchemaElement serverTable = createElementWithName("ServerTable");
			XmlSchemaComplexType complexType = createComplexType(targetSchema);
			serverTable.setType(complexType);
			XmlSchemaSequence seq = new XmlSchemaSequence();
			complexType.setParticle(seq);

			XmlSchemaElement libname = createElementWithName("Libname");
			seq.getItems().add(libname);
			libname.setMinOccurs(ZERO_LONG);
			libname.setSchemaTypeName(Constants.XSD_STRING);
			
			XmlSchemaElement memberName = createElementWithName("Membername");
			seq.getItems().add(memberName);
			memberName.setMinOccurs(ZERO_LONG);
			memberName.setSchemaTypeName(Constants.XSD_STRING);
			
			targetSchema.getItems().add(serverTable);
			// Registering it in getElements as well as getItems is what lets getElementByName find
			// it on the next call, so the global is created only once per schema.
			targetSchema.getElements().add(serverTableQName, serverTable);
		}
		XmlSchemaElement refEl = new XmlSchemaElement();
		refEl.setRefName(serverTableQName);
		return refEl;
	}
	
	/**
	 * Same lazy pattern as getServerTableRef for ClientTable, whose children are optional
	 * Membername and XmlLibnameOptions strings.
	 */
	public static XmlSchemaElement getClientTableRef(XmlSchema targetSchema) {
		QName clientTableQName = new QName(targetSchema.getTargetNamespace(), "ClientTable");
		XmlSchemaElement referredTable = targetSchema.getElementByName(clientTableQName);
		if (referredTable == null) {
			XmlSchemaElement clientTable = createElementWithName("ClientTable");
			XmlSchemaComplexType complexType = createComplexType(targetSchema);
			clientTable.setType(complexType);
			XmlSchemaSequence seq = new XmlSchemaSequence();
			complexType.setParticle(seq);

			XmlSchemaElement memberName = createElementWithName("Membername");
			seq.getItems().add(memberName);
			memberName.setMinOccurs(ZERO_LONG);
			memberName.setSchemaTypeName(Constants.XSD_STRING);
			
			XmlSchemaElement xmlLibnameOptions = createElementWithName("XmlLibnameOptions");
			seq.getItems().add(xmlLibnameOptions);
			xmlLibnameOptions.setMinOccurs(ZERO_LONG);
			xmlLibnameOptions.setSchemaTypeName(Constants.XSD_STRING);
			
			targetSchema.getItems().add(clientTable);
			targetSchema.getElements().add(clientTableQName, clientTable);
		}
		XmlSchemaElement refEl = new XmlSchemaElement();
		refEl.setRefName(clientTableQName);
		return refEl;
	}

	/**
	 * Types parent from the table's template metadata. With columns and a table name, it adds a
	 * named type to the no-namespace schema: a TABLE element holding repeated rows named after the
	 * table, each with one element per column. Missing metadata or a failed lookup is logged and
	 * falls back to lax any content, so generation continues.
	 */
	public void addClientTableValue(XmlSchemaElement parent, XmlSchema targetSchema, DataTable dataTable, String typeName, XmlSchemaCollection collection) {
		PhysicalTableInterface physicalTable = null;
		try {
			physicalTable = dataTable.getTemplateTable();
		} catch (ServiceException e) {
			LOGGER.warn("Exception trying to obtain physical table for schema generation. WSDL will not contain specific schema for the table " + dataTable.getLabel(), e);
		}
		//Go get the physical table behind the DataTableObject 
		List<?> columns = null;
		String rowName = null;
		if (physicalTable != null) {
			try {
				columns = physicalTable.getColumns();
				rowName = physicalTable.getTableName();
			} catch (RemoteException e) {
				LOGGER.warn("Exception trying to obtain columns for physical table for schema generation. WSDL will not contain specific schema for the table " + dataTable.getLabel(), e);
			} catch (ServiceException e) {
				LOGGER.warn("Exception trying to obtain columns for physical table for schema generation. WSDL will not contain specific schema for the table " + dataTable.getLabel(), e);
			}
		}
		if (columns != null && rowName != null) {			
			// The typed table lives in the no-namespace schema, created and given the collection's
			// namespace context if the collection has none yet.
			XmlSchema emptyNsSchema = collection.schemaForNamespace("");
			if (emptyNsSchema == null) {
				emptyNsSchema = new XmlSchema(null, collection);
				emptyNsSchema.setNamespaceContext(collection.getNamespaceContext());
			}
			XmlSchemaComplexType complexType = createComplexType(emptyNsSchema, typeName);
			emptyNsSchema.getItems().add(complexType);
			XmlSchemaSequence seq = new XmlSchemaSequence();
			complexType.setParticle(seq);
			// Parent refers to the type by an unqualified QName, matching the no-namespace schema
			// that holds it.
			parent.setSchemaTypeName(new QName(typeName));			
			String tableName = "TABLE";
			XmlSchemaElement tableRoot = createElementWithName(tableName);
			seq.getItems().add(tableRoot);			
			complexType = createComplexType(emptyNsSchema);
			tableRoot.setType(complexType);
			seq = new XmlSchemaSequence();
			complexType.setParticle(seq);
			// Rows may occur any number of times, and their columns sit in an xsd:all, so each
			// column may appear at most once and in any order.
			XmlSchemaElement row = createElementWithName(rowName);
			seq.getItems().add(row);
			row.setMinOccurs(ZERO_LONG);
			row.setMaxOccurs(Long.MAX_VALUE);
			complexType = createComplexType(emptyNsSchema);
			row.setType(complexType);
			XmlSchemaAll all = new XmlSchemaAll();
			complexType.setParticle(all);					
			try {
				for (Object colObj : columns){
					if (colObj instanceof ColumnInterface){
						ColumnInterface column = (ColumnInterface)colObj;
						XmlSchemaElement columnEl = createElementWithName(column.getName());
						all.getItems().add(columnEl);
						XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(emptyNsSchema);
						columnEl.setType(simpleType);
						XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
						simpleType.setContent(restriction);					
						// Column length drives both branches: a numeric range for columns of type
						// "N", or a maximum string length for all others.
						int colLength = column.getColumnAttributes().getSasColumnLength();
						if ("N".equals(column.getColumnAttributes().getSasColumnType())){
							restriction.setBaseTypeName(Constants.XSD_DOUBLE);
							//Need to set max/min inclusive
							BigInteger maxInc = BigInteger.valueOf(2).pow((8*colLength) - 11);
							BigInteger minInc = maxInc.negate().add(BigInteger.ONE);
							restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(maxInc, false));
							restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(minInc, false));
						} else {
							restriction.setBaseTypeName(Constants.XSD_STRING);
							// Non-numeric columns may hold at most colLength characters; e.g.
							// length 20 allows "ABC" but not a 21-character string.
							restriction.getFacets().add(new XmlSchemaMaxLengthFacet(colLength, false));					
						}
					}
				}							
			} catch (RemoteException e) {
				LOGGER.warn("Error obtaining column attributes for table '"+dataTable.getLabel()+"'. No schema will be available for this table.", e);
			} catch (ServiceException e) {
				LOGGER.warn("Error obtaining column attributes for table '"+dataTable.getLabel()+"'. No schema will be available for this table.", e);
			}				
		} else {
			//Just a simple xsd:any
			XmlSchemaComplexType complexType = createComplexType(targetSchema);
			parent.setType(complexType);			
			XmlSchemaSequence seq = new XmlSchemaSequence();
			complexType.setParticle(seq);
			XmlSchemaAny any = new XmlSchemaAny();			
			seq.getItems().add(any);
			any.setProcessContent(new XmlSchemaContentProcessing("lax"));			
		}
	}
	
	/**
	 * Builds an inline ClientTable element for a source table, separate from the shared global
	 * made by getClientTableRef. It holds optional XmlLibnameOptions and a Value typed under the
	 * name parameterName plus "SourceClientTable".
	 */
	public XmlSchemaElement getSourceClientTable(DataTable dataTable, XmlSchema targetSchema, XmlSchemaCollection collection) {
		XmlSchemaElement clientTable = createElementWithName("ClientTable");
		XmlSchemaComplexType complexType = createComplexType(targetSchema);
		clientTable.setType(complexType);
		XmlSchemaSequence seq = new XmlSchemaSequence();
		complexType.setParticle(seq);

		XmlSchemaElement libnameOptions = createElementWithName("XmlLibnameOptions");
		seq.getItems().add(libnameOptions);
		libnameOptions.setMinOccurs(ZERO_LONG);
		libnameOptions.setSchemaTypeName(Constants.XSD_STRING);
		
		XmlSchemaElement value = createElementWithName("Value");
		String valueTypeName = dataTable.getParameterName()+"SourceClientTable";		
		addClientTableValue(value, targetSchema, dataTable, valueTypeName, collection);
		seq.getItems().add(value);
		
		return clientTable;
	}

	/**
	 * Returns the QName of the targetTable type, creating it on first use as a choice between
	 * references to the global ServerTable and ClientTable elements.
	 */
	public static QName getTargetTableType(XmlSchema targetSchema) {
		QName targetTableTypeQName = new QName(targetSchema.getTargetNamespace(), "targetTable");		
		XmlSchemaComplexType targetTablesType = (XmlSchemaComplexType)targetSchema.getTypeByName(targetTableTypeQName);
		
		if (targetTablesType == null) {			
			targetTablesType = createComplexType(targetSchema, "targetTable");			
			XmlSchemaChoice choice = new XmlSchemaChoice();
			targetTablesType.setParticle(choice);
			choice.getItems().add(getServerTableRef(targetSchema));
			choice.getItems().add(getClientTableRef(targetSchema));
			// addType registers the type so getTypeByName finds it on later calls, and adding it
			// to the items is what writes it out.
			targetSchema.addType(targetTablesType);
			targetSchema.getItems().add(targetTablesType);
		}
		return targetTableTypeQName;
	}

	/**
	 * One element per output table, in metadata order, each typed by the shared targetTable
	 * choice.
	 */
	public XmlSchemaComplexType getTargetTablesTypeForStoredProcess(String spName, String typeName, SPMetadata meta, XmlSchema targetSchema) {
		XmlSchemaComplexType targetTablesType = createComplexType(targetSchema, typeName);
		XmlSchemaSequence seq = new XmlSchemaSequence();
		targetTablesType.setParticle(seq);
		for (DataTable dataTable : meta.getOutputTables()) {
			XmlSchemaElement table = createElementWithName(dataTable.getParameterName());
			seq.getItems().add(table);
			table.setSchemaTypeName(getTargetTableType(targetSchema));
		}
		return targetTablesType;
	}
	
	/**
	 * One element per input table. Each holds a choice between the shared ServerTable reference
	 * and an inline ClientTable built for that table, so every source table gets its own typed
	 * Value.
	 */
	public XmlSchemaComplexType getSourceTablesTypeForStoredProcess(String spName, String typeName, SPMetadata meta, XmlSchema targetSchema, XmlSchemaCollection collection) {
		XmlSchemaComplexType sourceTablesType = createComplexType(targetSchema, typeName);
		XmlSchemaSequence seq = new XmlSchemaSequence();
		sourceTablesType.setParticle(seq);
		for (DataTable dataTable : meta.getInputTables()) {
			XmlSchemaElement sourceTable = createElementWithName(dataTable.getParameterName());
			seq.getItems().add(sourceTable);
			XmlSchemaComplexType complexType = createComplexType(targetSchema);
			sourceTable.setType(complexType);
			XmlSchemaChoice choice = new XmlSchemaChoice();
			complexType.setParticle(choice);
			choice.getItems().add(getServerTableRef(targetSchema));
			choice.getItems().add(getSourceClientTable(dataTable, targetSchema, collection));
		}
		return sourceTablesType;
	}
	
	/**
	 * For each stored process, adds a global element named after its operation whose sequence
	 * holds, only when non-empty, parameters, sourceTables, targetTables and streams, each
	 * pointing at a named type added alongside. It then adds the response element and returns the
	 * same schema object it was given.
	 */
	public XmlSchema createSchema(final List<SPMetadata> spList, XmlSchema targetSchema, XmlSchemaCollection schemaCollection) throws WSGenerationException {
		for (SPMetadata meta : spList) {
			String spName = meta.getOperationName();
			XmlSchemaElement node = createElementWithName(spName);
			targetSchema.getItems().add(node);

			XmlSchemaComplexType complexType = new XmlSchemaComplexType(targetSchema);
			node.setType(complexType);
			XmlSchemaSequence sequence = new XmlSchemaSequence();
			complexType.setParticle(sequence);
			// Each stored process starts its stream prefixes at zero, and the same starting value
			// goes to both input streams and the response; prefixes differ only by what Util
			// returns for the input flag.
			int nsPrefixCount = 0;
			
			if (meta.getInputParameters().size() > 0) {
				XmlSchemaElement inputParms = createElementWithName("parameters");
				// The element references the type through Util.getParametersElementName, while
				// getInputParmsType names the type spName plus "Parameters".
				inputParms.setSchemaTypeName(new QName(targetSchema.getTargetNamespace(), Util.getParametersElementName(spName)));
				sequence.getItems().add(inputParms);
				XmlSchemaComplexType inputParmsType = getInputParmsType(spName, meta.getInputParameters(), targetSchema);
				targetSchema.getItems().add(inputParmsType);
			}

			if (meta.getInputTables().size() > 0) {
				XmlSchemaElement sourceTables = createElementWithName("sourceTables");
				String sourceTablesTypeName = Util.getSourceTablesTypeName(spName);
				sourceTables.setSchemaTypeName(new QName(targetSchema.getTargetNamespace(), sourceTablesTypeName));
				sequence.getItems().add(sourceTables);
				targetSchema.getItems().add(getSourceTablesTypeForStoredProcess(spName, sourceTablesTypeName, meta, targetSchema, schemaCollection));
			}			
			
			if (meta.getOutputTables().size() > 0) {
				XmlSchemaElement targetTables = createElementWithName("targetTables");
				String targetTablesTypeName = Util.getTargetTablesTypeName(spName);
				targetTables.setSchemaTypeName(new QName(targetSchema.getTargetNamespace(), targetTablesTypeName));
				sequence.getItems().add(targetTables);								
				targetSchema.getItems().add(getTargetTablesTypeForStoredProcess(spName, targetTablesTypeName, meta, targetSchema));				
			}

			if (meta.getInputStreams().size() > 0) {
				XmlSchemaElement streams = createElementWithName("streams");
				String streamsTypeName = Util.getStreamsTypeName(spName);
				streams.setSchemaTypeName(new QName(targetSchema.getTargetNamespace(), streamsTypeName));
				sequence.getItems().add(streams);
				targetSchema.getItems().add(getStreamsType(spName, streamsTypeName, meta, nsPrefixCount, targetSchema, schemaCollection));				
			}						

			// The response is added after the request pieces, so any package import and
			// output-stream imports it creates join the schema last.
			targetSchema.getItems().add(createResponse(spName, meta, nsPrefixCount, targetSchema, schemaCollection));
		}
		return targetSchema;
	}

	/**
	 * Builds an import with only its namespace set; no schema location or schema object is
	 * attached.
	 */
	public XmlSchemaImport getImport(XmlSchema targetSchema, String ns) {
		XmlSchemaImport schemaImport = new XmlSchemaImport();
		schemaImport.setNamespace(ns);
		return schemaImport;
	}

	/**
	 * Reads the attachment schema from a resource resolved relative to SchemaHelper's package and
	 * adds it to the collection. A missing resource raises a localized WSGenerationException, and
	 * the stream is closed whether or not the read succeeds.
	 */
	public XmlSchema getSWASchema(XmlSchemaCollection schemaCollection) throws WSGenerationException {
		InputStream inputStream = SchemaHelper.class.getResourceAsStream("swaref_schema.xml");
		if (inputStream == null) {
			throw new WSGenerationException(MessageFormat.format(rb.getString("SchemaHelper.resource.not.found.ex.fmt.txt"), new Object[] { "swaref_schema.xml" }));
		}
		try {
			return schemaCollection.read(new StreamSource(inputStream), null);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}	
}
