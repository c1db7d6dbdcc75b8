// Stand-in for the maker's stored process service object (the implementation of StoredProcess2Interface): checks the
// prompt values against the catalog's prompt definitions and starts a LocalExecution of the program.
package com.ralnoro.services.storedprocess;

import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.storedprocess.metadata.CatalogStoredProcess;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalStoredProcess implements StoredProcess2Interface {
	final CatalogStoredProcess metadata;
	/** Checked values by name (prompt values and reserved "_" names). */
	final Map<String, Object> values = new LinkedHashMap<String, Object>();
	/** Source and target tables by name: an InputStream/OutputStream (client) or "LIB.MEMBER" (server library). */
	final Map<String, Object> inputTables = new LinkedHashMap<String, Object>(), outputTables = new LinkedHashMap<String, Object>();
	boolean sessionFreedOnDestroy;
	private LocalExecution execution;

	public LocalStoredProcess(CatalogStoredProcess metadata) {
		this.metadata = metadata;
	}

	public String getName() {
		return metadata.getName();
	}

	public PromptDefinitionInterface[] getParameters() {
		return metadata.getPrompts().toArray(new PromptDefinitionInterface[0]);
	}

	public boolean isPackageCapable() {
		return metadata.isPackageCapable();
	}

	PromptDefinition prompt(String name) {
		for (PromptDefinition p : metadata.getPrompts())
			if (p.getPromptName().equalsIgnoreCase(name))
				return p;
		return null;
	}

	public Map<String, Exception> setParameterValues(Map<String, Object> in) {
		Map<String, Exception> errors = new LinkedHashMap<String, Exception>();
		for (Map.Entry<String, Object> e : in.entrySet())
			try {
				setParameterValue(e.getKey(), e.getValue());
			} catch (InvalidPromptValueException ex) {
				errors.put(e.getKey(), ex);
			}
		return errors;
	}

	/** A prompt value (checked by its definition) or a reserved value whose name starts with "_". */
	public void setParameterValue(String name, Object value) throws InvalidPromptValueException {
		PromptDefinition p = prompt(name);
		if (p == null && !name.startsWith("_"))
			throw new InvalidPromptValueException(name, "Stored process " + getName() + " has no prompt " + name + ".");
		if (p != null && p.isFixed() && p.isDefaultValueSet())
			throw new InvalidPromptValueException(name, "Prompt " + name + " has a fixed value.");
		values.put(p == null ? name : p.getPromptName(), p == null ? value : p.check(value));
	}

	/** Fills in defaults; throws for a required prompt that still has no value. */
	public void validatePromptValues() throws InvalidPromptValueException {
		for (PromptDefinition p : metadata.getPrompts()) {
			if (values.get(p.getPromptName()) == null && p.isDefaultValueSet())
				values.put(p.getPromptName(), p.getDefaultValue());
			if (values.get(p.getPromptName()) == null && p.isRequired())
				throw new InvalidPromptValueException(p.getPromptName(), "Prompt " + p.getPromptName() + " requires a value.");
		}
	}

	public void setInputDataTable(String name, InputStream xml, String member, String xmlLibnameOptions) {
		inputTables.put(name, xml);
	}

	public void setInputDataTable(String name, String libname, String member) {
		inputTables.put(name, libname + "." + member);
	}

	public void setOutputDataTable(String name, OutputStream xml, String member, String xmlLibnameOptions) {
		outputTables.put(name, xml);
	}

	public void setOutputDataTable(String name, String libname, String member) {
		outputTables.put(name, libname + "." + member);
	}

	public void setSessionFreedOnDestroy(boolean free) {
		sessionFreedOnDestroy = free;
	}

	public synchronized Execution2Interface execute(boolean wait, Object options, boolean debug, Object listener) throws ExecutionException {
		if (execution != null)
			throw new ExecutionException("Stored process " + getName() + " was already started.");
		execution = new LocalExecution(this);
		execution.start();
		return execution;
	}

	/** Ends a run still going on and drops the values. */
	public synchronized void destroy() {
		if (execution != null)
			execution.destroy();
		values.clear();
	}
}
