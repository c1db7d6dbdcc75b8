// Stand-in for the maker's audit record; write() puts it on the audit log (log4j logger "com.ralnoro.audit", level
// INFO), one line per record with all its fields.
package com.ralnoro.svcs.audit.client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class Audit {

	private static final Logger AUDIT_LOG = Logger.getLogger("com.ralnoro.audit");

	private Date timestamp;
	private String userId;
	private String sessionId;
	private String objectType;
	private String actionType;
	private boolean actionSucceeded;
	private ActionExecutor actionExecutor;
	private List<AuditEntry> auditEntries = new ArrayList<AuditEntry>();

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public void setActionSucceeded(boolean actionSucceeded) {
		this.actionSucceeded = actionSucceeded;
	}

	public void setActionExecutor(ActionExecutor actionExecutor) {
		this.actionExecutor = actionExecutor;
	}

	public void setAuditEntries(List<AuditEntry> auditEntries) {
		this.auditEntries = auditEntries;
	}

	public List<AuditEntry> getAuditEntries() {
		return auditEntries;
	}

	/** Writes the record as one line to the audit log. */
	public void write() {
		AUDIT_LOG.info(toString());
	}

	@Override
	public String toString() {
		String time = timestamp == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(timestamp);
		String line = "AUDIT time=" + time + " user=" + userId + " session=" + sessionId + " objectType=" + objectType
				+ " action=" + actionType + " succeeded=" + actionSucceeded + " executor="
				+ (actionExecutor == null ? null : actionExecutor.getExecutorName()) + " entries=" + auditEntries;
		return line.replace("\r", "\\r").replace("\n", "\\n");
	}
}
