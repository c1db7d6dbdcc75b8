/*
 * Stores user sessions in the SAS_USER_X_TICKET table, one row per ticket, through a JdbcTemplate
 * built from the given data source; every method is a single statement.
 */
package com.ralnoro.svcs.security.authentication.users;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class JdbcUserTicketDao implements UserTicketDao {

    private JdbcTemplate jdbcTemplate;

    public JdbcUserTicketDao(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public void saveUser(String userid, String ticket, long creationTime, String person) {
        // The bind values follow the column list, so the ticket comes before the user id, the
        // reverse of the parameter order.
        jdbcTemplate.update("insert into SAS_USER_X_TICKET (TICKET_ID, USER_ID, CREATION_DTTM, PERSON) values (?, ?, ?, ?)",
                            ticket, userid, creationTime, person);

    }

    @Override
    public List<Map<String, Object>> getUsers() {
        return jdbcTemplate.query("select * from SAS_USER_X_TICKET", new RowMapper<Map<String, Object>>() {

            public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
                Map<String, Object> map = new HashMap<String, Object>();
                // These keys match those produced by the in-memory store, so callers see the same
                // shape from both.
                map.put("ticketId", rs.getString("TICKET_ID"));
                map.put("userId", rs.getString("USER_ID"));
                map.put("creationTime", rs.getLong("CREATION_DTTM"));
                map.put("person", rs.getString("PERSON"));

                return map;
            }
        });
    }

    @Override
    public boolean userExists(String userid) {
        // A user counts as existing while at least one of their ticket rows remains.
        return jdbcTemplate.queryForInt("select count(*) from SAS_USER_X_TICKET where USER_ID = ?", userid) > 0;
    }

    @Override
    public Collection<String> getTicketsForUser(String userid) {
        return jdbcTemplate.queryForList("select TICKET_ID from SAS_USER_X_TICKET where USER_ID = ?", String.class, userid);
    }

    @Override
    public void deleteUser(String ticket) {
        // Only the row for this one ticket is removed; the user's other sessions stay.
        jdbcTemplate.update("delete from SAS_USER_X_TICKET where TICKET_ID = ?", ticket);
    }
}
