// Stand-in for the maker's audit back end: writes each audit record it receives (e.g. from a Spring Integration
// service activator) to the audit log, one line per record.
package com.ralnoro.svcs.audit.client;

public class AuditLogWriter {

	public void write(Audit audit) {
		audit.write();
	}
}
