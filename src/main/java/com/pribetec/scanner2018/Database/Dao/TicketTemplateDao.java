/*
 * Declares insert, delete-all and read operations on stored OakTicketTemplate rows, looked up by
 * event or by id list.
 */
package com.pribetec.scanner2018.Database.Dao;

import com.pribetec.scanner2018.Entities.OakTicketTemplate;

import java.util.List;

public interface TicketTemplateDao {

    void insert(OakTicketTemplate... templates);

    void truncate();

    List<OakTicketTemplate> getByEventId(int eventId);

    /**
     * By server ids.
     */
    List<OakTicketTemplate> getByTemplateIds(List<Integer> ids);
}
