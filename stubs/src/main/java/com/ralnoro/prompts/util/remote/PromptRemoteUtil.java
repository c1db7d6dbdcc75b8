// Stand-in for the maker's prompt value builders: turn the texts of a request into the values of file, data
// source, library, column and OLAP member prompts. A path must be an absolute metadata path ("/...").
package com.ralnoro.prompts.util.remote;

import com.ralnoro.models.FileLocationInterface;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import java.util.Locale;

public final class PromptRemoteUtil {
	private PromptRemoteUtil() {
	}

	/** A file location: the path of a file. */
	public static FileLocationInterface constructFileLocationValue(String path, PromptDefinitionInterface def, Locale locale) {
		final String p = path(path, def);
		return new FileLocationInterface() {
			@Override
			public String toString() {
				return p;
			}
		};
	}

	/** The data sources (tables) at the given metadata paths. */
	public static Object constructDataSources(String[] paths, DataProviderInterface dp, PromptDefinitionInterface def, Locale locale)
			throws ServerConnectionException {
		open(dp, def);
		String[] out = new String[paths.length];
		for (int i = 0; i < paths.length; i++)
			out[i] = path(paths[i], def);
		return out;
	}

	/** The library at the given metadata path. */
	public static Object constructSASLibraryLocationValue(String path, DataProviderInterface dp, PromptDefinitionInterface def, Locale locale)
			throws ServerConnectionException {
		open(dp, def);
		return path(path, def);
	}

	/** One value per column: "table path.column name". */
	public static Object constructDataSourceColumnValues(String[] paths, String[] columns, DataProviderInterface dp,
			PromptDefinitionInterface def, Locale locale) throws ServerConnectionException {
		open(dp, def);
		if (paths.length != columns.length)
			throw new IllegalStateException("Each column of prompt " + def.getPromptName() + " needs a data source");
		String[] out = new String[paths.length];
		for (int i = 0; i < paths.length; i++)
			out[i] = path(paths[i], def) + "." + columns[i];
		return out;
	}

	/** One value per member: its unique name (the labels are for display only). */
	public static Object constructOLAPMemberNameValues(String[] uniqueNames, String[] labels, PromptDefinitionInterface def, Locale locale) {
		for (String n : uniqueNames)
			if (n == null || n.trim().isEmpty())
				throw new IllegalStateException("Empty OLAP member name for prompt " + def.getPromptName());
		return uniqueNames.clone();
	}

	private static void open(DataProviderInterface dp, PromptDefinitionInterface def) throws ServerConnectionException {
		if (dp == null || dp.isClosed())
			throw new ServerConnectionException("No open data provider for prompt " + def.getPromptName());
	}

	private static String path(String path, PromptDefinitionInterface def) {
		if (path == null || !path.trim().startsWith("/"))
			throw new IllegalStateException("'" + path + "' is not an absolute metadata path (prompt " + def.getPromptName() + ")");
		return path.trim();
	}
}
