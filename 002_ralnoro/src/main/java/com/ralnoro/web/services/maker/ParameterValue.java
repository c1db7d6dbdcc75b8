package com.ralnoro.web.services.maker;

import com.ralnoro.MissingValues;

/**
 * Provides internal behavior for the ParameterValue data class used for Web services.
 */
public class ParameterValue
{
	// the data value
    protected Object value;
    
    // a non-null value indicates the data value was not assigned to a value
    protected MissingValues missingValue;    
    
    protected ParameterMetadata parameterMetadata;
    
    /**
     * Get the missing value.
     *
	 * @return the missing value.
	 */
	public MissingValues getMissingValue() 
	{
        return this.missingValue;
    }
    
    /**
     * Sets the missing value.
     *
	 * @param missingValue  the missing value.
	 */
	public void setMissingValue(MissingValues missingValue)
	{
        this.missingValue = missingValue;
    }
            
    /**
     * Returns the assigned value, or the missing value if no value
     * was assigned.
     * 
     * @return the value or the missing value.
     */
    public Object getValue() 
    {
        // A stored value always wins, because setting a value does not clear missingValue. If both
        // are null this returns null.
        if(value == null)
        {
            return missingValue;
        }
        return value;
    }

    /**
     * set value
     * 
     * @param value the value to set.
     */
    public void setValue(Object value)
    {
        // Passing null makes getValue fall back to the missing value.
        this.value = value;
    }
    
	/**
	 * @return Returns the parameterMetadata.
	 */
	public ParameterMetadata getParameterMetadata()
	{
		return parameterMetadata;
	}

	/**
	 * @param parameterMetadata The parameterMetadata to set.
	 */
	public void setParameterMetadata(ParameterMetadata parameterMetadata)
	{
		this.parameterMetadata = parameterMetadata;
	}    
}
