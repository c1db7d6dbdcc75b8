package com.ralnoro.svcs.security.authentication.users.concurrent;

import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.security.authentication.users.UserTicketDao;

import org.apache.log4j.Logger;

/**
 * Applies the concurrent logon policy of the logon settings to each new logon session: when
 * <code>Policy.DisableConcurrentUserLogins</code> is true, a user who already has a session is refused.
 */
public class ConcurrentUserHandler {

    private static final Logger logger = Logger.getLogger(ConcurrentUserHandler.class);

    public static final String LOGON_APPLICATION = "Logon Manager 9.4";

    public static final String DISABLE_CONCURRENT_LOGINS = "Policy.DisableConcurrentUserLogins";

    private UserTicketDao userTicketDao;

    private ConfigurationServiceInterface configurationService;

    public void setUserTicketDao(UserTicketDao userTicketDao) {
        this.userTicketDao = userTicketDao;
    }

    public void setConfigurationService(ConfigurationServiceInterface configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * @param userId the user id of a new ticket-granting ticket
     * @throws ConcurrentUserDeniedException if the user has a session and concurrent logons are disabled
     */
    public void handle(String userId) {
        if (!Boolean.parseBoolean(configurationService.getSettings(LOGON_APPLICATION).getProperty(DISABLE_CONCURRENT_LOGINS)))
            return;
        if (userTicketDao.userExists(userId)) {
            String message = "User " + userId + " already has " + userTicketDao.getTicketsForUser(userId).size()
                    + " logon session(s); concurrent logons are disabled";
            logger.info(message);
            throw new ConcurrentUserDeniedException(message);
        }
    }
}
