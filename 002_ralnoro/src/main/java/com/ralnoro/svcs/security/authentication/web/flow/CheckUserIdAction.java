package com.ralnoro.svcs.security.authentication.web.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A Simple Action to Check on Deny user ids.
 * It compares the uid in the request String to a controlled
 * list of ids that we do not allow login for
 *
 */
public class CheckUserIdAction {
    private boolean disableSystemLogins = false;
    private List<String> userIdsToDeny = new ArrayList<String>();

    public void setDisableSystemLogins(boolean disableSystemLogins) {
	this.disableSystemLogins = disableSystemLogins;
    }

    public void setUserIdsToDeny(List<String> userIdsToDeny) {
	this.userIdsToDeny = userIdsToDeny;
    }
    
    /**
     * Returns the flow event name. "error" only when system logins are disabled and the id is
     * listed exactly, case-sensitive; otherwise "success", including for ids not in the list.
     */
    public String checkUserId(String userId) {
	if (this.disableSystemLogins && userIdsToDeny.contains(userId)) {
	    return "error";
	}
	return "success";
    }
}
