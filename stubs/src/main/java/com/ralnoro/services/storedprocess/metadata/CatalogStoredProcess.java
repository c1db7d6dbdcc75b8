// Stand-in for the maker's stored process metadata object (the implementation of StoredProcessInterface and of its
// prompt group): one "storedprocess" entry of the metadata catalog (services.information.Catalog).
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.connection.Server;
import com.ralnoro.services.information.Catalog;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.prompt.OMRPromptGroupInterface;
import com.ralnoro.services.storedprocess.LocalStoredProcess;
import com.ralnoro.util.UsageVersion;
import java.util.ArrayList;
import java.util.List;

public class CatalogStoredProcess implements StoredProcessInterface, OMRPromptGroupInterface, PromptGroupInterface {
	private final String path, name, key;
	String description = "", version = "9.3";
	boolean stream, packageCapable;
	final List<String> keywords = new ArrayList<String>();
	final List<PromptDefinition> prompts = new ArrayList<PromptDefinition>();
	final List<OutputParameter> outputs = new ArrayList<OutputParameter>();
	final List<DataSourceOrTarget> items = new ArrayList<DataSourceOrTarget>();
	final StringBuilder program = new StringBuilder();

	public CatalogStoredProcess(String path, String key) {
		this.path = path;
		this.name = path.substring(path.lastIndexOf('/') + 1);
		this.key = key;
	}

	/** Sets one attribute from the catalog (see Catalog); false if the attribute is unknown. */
	public boolean set(String attribute, List<String> args, java.util.Map<String, String> options) {
		String a = attribute.toLowerCase();
		if (a.equals("description"))
			description = join(args);
		else if (a.equals("keywords"))
			for (String k : join(args).split(","))
				keywords.add(k.trim());
		else if (a.equals("webout"))
			stream = true;
		else if (a.equals("package"))
			packageCapable = true;
		else if (a.equals("version"))
			version = args.get(0);
		else if (a.equals("prompt"))
			prompts.add(PromptDefinition.create(args.get(0), args.get(1), options));
		else if (a.equals("output"))
			outputs.add(new OutputParameter(args.get(0), args.get(1), options.get("description")));
		else if ((a.equals("source") || a.equals("target")) && args.get(0).equals("table"))
			items.add(new DataTable(args.get(1), options.containsKey("label") ? options.get("label") : args.get(1), a.equals("source"),
					options.get("row"), options.get("columns")));
		else if (a.equals("source") || a.equals("target")) {
			boolean xml = args.size() > 2 && args.get(2).equalsIgnoreCase("xml");
			String desc = options.containsKey("description") ? options.get("description") : args.get(1);
			items.add(xml ? new XMLStream(args.get(1), desc, a.equals("source"), options.get("schema"), options.get("element"),
					options.get("namespace")) : new GenericStream(args.get(1), desc, a.equals("source")));
		} else
			return false;
		return true;
	}

	private static String join(List<String> args) {
		StringBuilder b = new StringBuilder();
		for (String s : args)
			b.append(b.length() > 0 ? " " : "").append(s);
		return b.toString();
	}

	/** Appends one line to the program text. */
	public void addProgramLine(String line) {
		program.append(line).append('\n');
	}

	/** The program text (run by services.storedprocess.LocalExecution). */
	public String getProgram() {
		return program.toString();
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getEntityKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public PathUrl getPathUrl() {
		return new PathUrl("SBIP://" + PathUrl.SERVER + path + "(StoredProcess)");
	}

	public UsageVersion getUsageVersion() {
		return new UsageVersion(version);
	}

	/** The logical stored process server that runs it. */
	public LogicalServerInterface getServer() {
		return new LogicalServerInterface() {
			public String getClassIdentifier() {
				return Server.CLSID_STOREDPROCESS;
			}
		};
	}

	public boolean isPackageCapable() {
		return packageCapable;
	}

	public boolean isStreamCapable() {
		return stream;
	}

	public Object getPrompt() {
		return this;
	}

	public PromptGroupInterface getPromptGroup() {
		return this;
	}

	public List<PromptDefinitionInterface> getPromptDefinitions(boolean includeNested) {
		return new ArrayList<PromptDefinitionInterface>(prompts);
	}

	/** The prompts with their checking (PromptDefinition.check). */
	public List<PromptDefinition> getPrompts() {
		return prompts;
	}

	public List<OutputParameter> getOutputParameters() {
		return new ArrayList<OutputParameter>(outputs);
	}

	public List<GenericStream> getStreams() {
		List<GenericStream> streams = new ArrayList<GenericStream>();
		for (DataSourceOrTarget item : items)
			if (item instanceof GenericStream)
				streams.add((GenericStream) item);
		return streams;
	}

	public List<DataSourceOrTarget> getDataSourcesAndTargets() {
		return new ArrayList<DataSourceOrTarget>(items);
	}

	public Object newServiceObject() {
		return new LocalStoredProcess(this);
	}

	/** Re-reads the catalog file. */
	public void refresh() {
		Catalog.reload();
	}
}
