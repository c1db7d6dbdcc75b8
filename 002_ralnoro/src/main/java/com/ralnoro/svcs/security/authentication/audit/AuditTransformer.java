/*
 * Builds an audit record from a map describing an authentication event, plus an optional session
 * header. transform reads fixed map keys through one small helper per field, and getAction and
 * getSuccessFlag both work from "actionPerformed". actionMap is static state shared by every
 * instance and is filled once when the class loads.
 */
package com.ralnoro.svcs.security.authentication.audit;

import com.ralnoro.svcs.audit.client.Audit;
import com.ralnoro.svcs.audit.client.AuditEntry;
import com.ralnoro.svcs.audit.client.AuditableAction;
import com.ralnoro.svcs.security.authentication.handler.support.IdentityAttributeHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.integration.annotation.Header;

public class AuditTransformer {
     
  
	
	/**
	 * Maps event names to audit action types; an event not listed here gives getAction a null
	 * action type.
	 */
	public static final Map<String, String> actionMap = new HashMap<String,String>();
	static
	{
		actionMap.put("TICKET_GRANTING_TICKET_CREATED", AuditableAction.LOGIN.toString());
		actionMap.put("AUTHENTICATION_FAILED", AuditableAction.LOGIN.toString());
		actionMap.put("TICKET_GRANTING_TICKET_DESTROYED", AuditableAction.LOGOUT.toString());
	}
	
	/**
	 * 
	 * Transforms the audit context map into an audit record.
	 * 
	 * @param auditContext
	 * @param sessionId bound from the SAS_SESSION_IDENTIFIER header, if present
	 */
	public Audit transform(Map<String, Object> auditContext, @Header(required=false, value="SAS_SESSION_IDENTIFIER") String sessionId) throws SecurityException, NoSuchMethodException {
		Audit audit = new Audit();
		audit.setTimestamp(getDate(auditContext));
		audit.setUserId(getUserid(auditContext));
		audit.setActionType(getAction(auditContext));
		audit.setSessionId(sessionId);
		audit.setActionSucceeded(getSuccessFlag(auditContext));
		
		// A missing address still produces an entry, with a null value.
		audit.getAuditEntries().add(new AuditEntry("client_ip_address",(String)auditContext.get("clientIpAddress")));
		audit.getAuditEntries().add(new AuditEntry("server_ip_address",(String)auditContext.get("serverIpAddress")));

		return audit;
	}
	
	private String getUserid(Map<String, Object> auditContext) {
		
		// A missing principal throws NullPointerException at the first replace call.
		String principal = (String) auditContext.get("principal");
		
		// clean up principal...
		principal = principal.replace("]","");		// get rid of ] characters
		// For example "X: jdoe]" becomes "jdoe"; with no ':' indexOf returns -1, so the whole
		// string is kept.
		principal = principal.substring( principal.indexOf( ":" ) + 1 ).trim();	// keep only the part after the first ':'
		// an encoded attribute string carries the separator "$$#$$"
		if ( principal.indexOf("$$#$$") > 0 ) {
			// A separator at position 0 is not treated as encoded; person wins over principal, and
			// if neither attribute exists the cleaned string is returned.
			Map<String,String> attrs = IdentityAttributeHelper.stringToAttributes( principal );

			// Determine which userId to use
			if ( attrs.containsKey( "person" ) )
			{
				principal = attrs.get( "person" );
			}
			else if ( attrs.containsKey( "principal" ) )
			{
				principal = attrs.get( "principal" );
			}

		}
		return principal;
	}

	private Date getDate(Map<String, Object> auditContext) {
		
		// A missing value fails on unboxing with NullPointerException.
		return new Date((Long)auditContext.get("whenActionWasPerformed.time"));
	}
	
	private String getAction(Map<String, Object> auditContext) {
		
		String actionPerformed = getActionPerformed(auditContext);
		return actionMap.get(actionPerformed);

	}
	
	private String getActionPerformed(Map<String, Object> auditContext)
	{
		return (String)auditContext.get("actionPerformed");
	}
	
	private boolean getSuccessFlag(Map<String, Object> auditContext) {
		
		String actionPerformed = getActionPerformed(auditContext);
		boolean flag = true;
		
		// For example "AUTHENTICATION_FAILED" gives false and "TICKET_GRANTING_TICKET_CREATED"
		// gives true; a missing actionPerformed throws NullPointerException here.
		if ( actionPerformed.endsWith("FAILED") || actionPerformed.endsWith("NOT_CREATED")) {
			flag = false;
		}

		return flag;
	}
}
