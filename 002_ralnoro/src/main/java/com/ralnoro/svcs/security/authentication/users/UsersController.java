/*
 * Serves GET /users by returning the session store's list of per-session maps, each with ticketId,
 * userId, creationTime and person, as the response body; the store comes through its setter.
 */
package com.ralnoro.svcs.security.authentication.users;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class UsersController {

    UserTicketDao userTicketDao;

    public void setUserTicketDao(UserTicketDao userTicketDao) {
        this.userTicketDao = userTicketDao;
    }

    @RequestMapping(value = "/users", method = RequestMethod.GET)
    public @ResponseBody
    List<Map<String, Object>> getUsers() {
        return userTicketDao.getUsers();
    }
}
