// Stand-in for the maker's auditable actions.
package com.ralnoro.svcs.audit.client;

public enum AuditableAction {
	LOGIN, LOGOUT
}
