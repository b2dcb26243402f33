package com.pribetec.scanner2018.Database.Dao;

import com.pribetec.scanner2018.Entities.OakEvent;

import java.util.List;

public interface EventDao {

    void insert(OakEvent... events);

    void truncate();

    List<OakEvent> getAllByUserId(int userId);

    /**
     * By server id; null when there is none.
     */
    OakEvent getById(int id);
}
