/*
 * Keeps user sessions in memory in two indexes: one from user id to that user's session list, and
 * one from ticket to its session. Every public method is synchronized on the instance so the two
 * maps change together. Saving adds the session to both indexes. Deleting by ticket finds the
 * session through the ticket index, removes it from the user's list, and drops the user's entry
 * once that list is empty.
 */
package com.ralnoro.svcs.security.authentication.users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryUserTicketDao implements UserTicketDao {

    /**
     * Value holder for one session; equality and hash cover all four fields, so a session can be
     * found and removed from a user's list by value.
     */
    private static final class User {
        String userid;
        String ticket;
        long creationTime;
        String person;

        public User(String userid, String ticket, long creationTime, String person) {
            this.userid = userid;
            this.ticket = ticket;
            this.creationTime = creationTime;
            this.person = person;
        }

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folding the long with its upper 32 bits lets both halves affect the int hash.
			result = prime * result + (int) (creationTime ^ (creationTime >>> 32));
			result = prime * result + ((person == null) ? 0 : person.hashCode());
			result = prime * result + ((ticket == null) ? 0 : ticket.hashCode());
			result = prime * result + ((userid == null) ? 0 : userid.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			User other = (User) obj;
			if (creationTime != other.creationTime)
				return false;
			if (person == null) {
				if (other.person != null)
					return false;
			} else if (!person.equals(other.person))
				return false;
			if (ticket == null) {
				if (other.ticket != null)
					return false;
			} else if (!ticket.equals(other.ticket))
				return false;
			if (userid == null) {
				if (other.userid != null)
					return false;
			} else if (!userid.equals(other.userid))
				return false;
			return true;
		}
        
        
    }

    // userid -> user list
    private final Map<String, List<User>> byUserid = new HashMap<String, List<User>>(32);
    // ticket -> user
    private final Map<String, User> byTicket = new HashMap<String, User>(32);

    @Override
    public synchronized void saveUser(String userid, String ticket, long creationTime, String person) {
        // The list is created on a user's first session, and later sessions append to it in save
        // order.
        List<User> sessions = byUserid.get(userid);
        if (null == sessions) {
            sessions = new ArrayList<User>();
            byUserid.put(userid, sessions);
        }

        User user = new User(userid, ticket, creationTime, person);

        sessions.add(user);
        byTicket.put(ticket, user);
    }

    @Override
    public synchronized List<Map<String, Object>> getUsers() {
        // The capacity is the number of users and is only a starting size; each session of each
        // user becomes its own map.
        List<Map<String, Object>> usersMap = new ArrayList<Map<String, Object>>(byUserid.size());
        for (List<User> userList : byUserid.values()) {
            for (User user : userList) {
                Map<String, Object> userMap = new HashMap<String, Object>(4);
                userMap.put("ticketId", user.ticket);
                userMap.put("userId", user.userid);
                userMap.put("creationTime", user.creationTime);
                userMap.put("person", user.person);
                usersMap.add(userMap);
            }
        }
        return usersMap;
    }

    @Override
    public synchronized void deleteUser(String ticket) {
        User user = byTicket.remove(ticket);
        if (null != user) {
            // remove only this session; drop the user once no sessions remain
            List<User> sessions = byUserid.get(user.userid);
            if (null != sessions) {
                // Removal uses the equality above, taking out the first entry equal in all four
                // fields.
                sessions.remove(user);
                if (sessions.isEmpty()) {
                    byUserid.remove(user.userid);
                }
            }
        }
    }

    @Override
    public synchronized boolean userExists(String userid) {
        // True only when the user has an entry with at least one session.
        return byUserid.containsKey(userid) && !byUserid.get(userid).isEmpty();
    }

    @Override
    public synchronized Collection<String> getTicketsForUser(String userid) {
        List<User> sessions = byUserid.get(userid);
        // A fresh list is returned, empty for an unknown user, so callers can change it without
        // touching the indexes.
        List<String> tickets = new ArrayList<String>(null == sessions ? 0 : sessions.size());
        if (null != sessions) {
            for (User user : sessions) {
                tickets.add(user.ticket);
            }
        }

        return tickets;
    }
}
