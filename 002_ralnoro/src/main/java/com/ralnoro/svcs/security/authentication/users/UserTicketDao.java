package com.ralnoro.svcs.security.authentication.users;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface needed for a class implementing a persistence mechanism for user sessions.
 */
public interface UserTicketDao {

    /**
     * Records a session for a user.
     * 
     * @param userid The user id.
     * @param ticket Ticket for the session.
     * @param creationTime Time the session was created
     * @param person The person of the session
     */
    void saveUser(String userid, String ticket, long creationTime, String person);

    /**
     * Gets a list of all users.
     * 
     * @return data for each of the active sessions for a user
     */
    List<Map<String, Object>> getUsers();

    /**
     * Removes a session for a user.
     * 
     * @param ticket ticket of the session
     */
    void deleteUser(String ticket);

    /**
     * Checks if the user has active sessions.
     */
    boolean userExists(String userid);

    /**
     * Gets a list of tickets for the user.
     */
    Collection<String> getTicketsForUser(String userid);
}
