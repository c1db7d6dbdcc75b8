// Stand-in for the maker's table data source or target of a stored process, with its template table (columns).
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.PhysicalTableInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataTable implements DataSourceOrTarget {
	private final String parameterName, label, rowName;
	private final boolean source;
	private final List<ColumnInterface> columns = new ArrayList<ColumnInterface>();

	/** columns: "NAME:N:8,CITY:C:20" (name, type N or C, length), or null; rowName: the row element of the template. */
	public DataTable(String parameterName, String label, boolean source, String rowName, String columns) {
		this.parameterName = parameterName;
		this.label = label;
		this.source = source;
		this.rowName = rowName;
		if (columns != null)
			for (String c : columns.split(",")) {
				final String[] p = c.trim().split(":");
				columns(p);
			}
	}

	private void columns(final String[] p) {
		final ColumnInterface.Attributes attributes = new ColumnInterface.Attributes() {
			public String getSasColumnType() {
				return p.length > 1 ? p[1] : "C";
			}

			public int getSasColumnLength() {
				return p.length > 2 ? Integer.parseInt(p[2]) : 8;
			}
		};
		columns.add(new ColumnInterface() {
			public String getName() {
				return p[0];
			}

			public Attributes getColumnAttributes() {
				return attributes;
			}
		});
	}

	/** The name by which the request names the table. */
	public String getParameterName() {
		return parameterName;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSource() {
		return source;
	}

	/** The template table, or null when the catalog gives no columns. */
	public PhysicalTableInterface getTemplateTable() throws ServiceException {
		if (columns.isEmpty())
			return null;
		return new PhysicalTableInterface() {
			public List<ColumnInterface> getColumns() {
				return Collections.unmodifiableList(columns);
			}

			public String getTableName() {
				return rowName != null ? rowName : parameterName;
			}
		};
	}
}
