package com.ralnoro.web.services.maker;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/**
 * The ParameterMetadata class provides metadata required for
 * maintaining metadata about a parameter prompt of the Stored
 * Process Web service.
 */
public class ParameterMetadata 
{
	/**
	 * The codes run from 0 to 19 with no gaps. 0 is also the default of an unset int field, so an
	 * instance whose type was never set reads as STRING.
	 */
	public static final int PARAMETER_INTERNAL_TYPE_STRING = 0;
	public static final int PARAMETER_INTERNAL_TYPE_STRINGARRAY = 1;
	public static final int PARAMETER_INTERNAL_TYPE_INT = 2;
	public static final int PARAMETER_INTERNAL_TYPE_INTARRAY = 3;
	public static final int PARAMETER_INTERNAL_TYPE_DOUBLE = 4;
	public static final int PARAMETER_INTERNAL_TYPE_DOUBLEARRAY = 5;
	public static final int PARAMETER_INTERNAL_TYPE_DATE = 6;
	public static final int PARAMETER_INTERNAL_TYPE_DATEARRAY = 7;
	public static final int PARAMETER_INTERNAL_TYPE_INTEGERRANGE = 8;
	public static final int PARAMETER_INTERNAL_TYPE_DOUBLERANGE = 9;
	public static final int PARAMETER_INTERNAL_TYPE_DATERANGE = 10;
	public static final int PARAMETER_INTERNAL_TYPE_STRINGRANGE = 11;
	public static final int PARAMETER_INTERNAL_TYPE_BOOLEAN = 12;
	public static final int PARAMETER_INTERNAL_TYPE_FILELOCATION = 13;
	public static final int PARAMETER_INTERNAL_TYPE_DATASOURCE = 14;
	public static final int PARAMETER_INTERNAL_TYPE_DATALIBRARY = 15;
	public static final int PARAMETER_INTERNAL_TYPE_DATASOURCEITEM = 16;
	public static final int PARAMETER_INTERNAL_TYPE_OLAPMEMBERNAME = 17;
	public static final int PARAMETER_INTERNAL_TYPE_TIME = 18;
    public static final int PARAMETER_INTERNAL_TYPE_TIMEARRAY = 19;
    
    private PromptDefinitionInterface _promptDefinition;
    /**
     * This holds one of the PARAMETER_INTERNAL_TYPE_* codes. setInternalType does not check that
     * the value is in range.
     */
    private int _internalType;
    /**
     * This stays false until setIsMissingValuesSupported is called.
     */
    private boolean _isMissingValuesSupported;    
    
    /**
     * Create a parameter metadata instance.
     */
    public ParameterMetadata()
    {    	
    }

    /**
     * Create a parameter metadata instance.
     * 
     * @param promptDefinition a prompt definition.
     */
    public ParameterMetadata(PromptDefinitionInterface promptDefinition)
    {
    	_promptDefinition = promptDefinition;
    }
    
    /**
     * Set a prompt definition.
     * 
     * @param promptDefinition a prompt definition
     */
    public void setPromptDefinition(PromptDefinitionInterface promptDefinition) 
    {
        _promptDefinition = promptDefinition;
    }    

    /**
     * Get a prompt definition.
     * 
     * @return a prompt definition
     */
    public PromptDefinitionInterface getPromptDefinition() 
    {
        return _promptDefinition;
    }    
    
    /**
     * Set internal type
     * 
     * @param internalType an internal parameter metadata type.
     */
    public void setInternalType(int internalType) 
    {
        this._internalType = internalType;
    }   
    
    /**
     * Get internal type
     * 
     * @return an internal type
     */
    public int getInternalType() 
    {
        return _internalType;
    }
        
    /**
     * Get internal type
     * 
     * @return an internal type in string form.
     */
    public String getInternalTypeAsString() 
    {
    	// Starting from "String" means STRING, and any code outside 0 to 19, comes out as
    	// "String". A new code added without its own branch below also comes out as "String".
    	String type = "String";
    	
    	if(_internalType == PARAMETER_INTERNAL_TYPE_STRINGARRAY)
    	{
    		type = "StringArray";  	
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_INT)
    	{
    		type = "Int";                	
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_INTARRAY)
    	{
    		type = "IntArray";               	
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_DOUBLE)
    	{
    		type = "Double";                	
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_DOUBLEARRAY)
    	{
    		type = "DoubleArray";                	
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_DATE)
    	{
    		type = "Date";                	
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_DATEARRAY)
    	{
    		type = "DateArray";                	
    	}    	
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_INTEGERRANGE)
    	{
    		// This gives "IntRange", while MakerConstants.XML_ELEMENT_TYPE_INTEGERRANGE is
    		// "IntegerRange".
    		type = "IntRange";                	
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_DOUBLERANGE)
    	{
    		type = "DoubleRange";   
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_DATERANGE)
    	{
    		type = "DateRange";                	
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_STRINGRANGE)
    	{
    		type = "StringRange";                
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_BOOLEAN)
    	{
    		type = "Boolean";                	
    	}           	
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_FILELOCATION)
    	{
    		type = "FileLocation";                	
    	}              	
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_DATASOURCE)
    	{
    		type = "DataSource";                	
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_DATALIBRARY)
    	{
    		type = "DataLibrary"; 
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_DATASOURCEITEM)
    	{
    		type = "DataSourceItem";                	
    	}  
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_OLAPMEMBERNAME)
    	{
    		type = "OlapMemberName"; 
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_TIME)
    	{
    		type = "Time";
    	}
    	else if(_internalType == PARAMETER_INTERNAL_TYPE_TIMEARRAY)
    	{
    		type = "TimeArray";
    	}
    	
    	return type;
    }

	/**
	 * Set whether the Stored Process created by the run time for this parameter
	 * prompt accepts missing values.
	 * 
	 * @param isMissingValuesSupported whether or not the Stored Process is set to accept missing values.
	 */
	public void setIsMissingValuesSupported(boolean isMissingValuesSupported)
	{
		this._isMissingValuesSupported = isMissingValuesSupported;
	}
	
	/**
	 * Get the missing values support flag for the Stored Process created by the run time for this parameter
	 * prompt flag.
	 * 
	 * @return a boolean indicating whether or not the Stored Process is set to accept missing values.
	 */	
	public boolean isMissingValuesSupported()
	{
		return _isMissingValuesSupported;
	}
}
